package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

/**
 * Send the commit command to the Lorvevel BT device.
 */
public class FotaStage_29_TwsCommit extends FotaStage {
	/**
	 * initialization
	 */
	public FotaStage_29_TwsCommit(LorvevelRaceOtaMgr mgr) {
		super(mgr);

		stageName = "29_TwsCommit";
		raceId = 0x1C11;
		responseRaceId = 0x5B;
		stageEnum = FotaStageEnum.TwsCommit;

		timeoutMs = 15000;  // timeout 15 sec to wait for the disconnect event.
	}

	@Override
	public final void genRacePackets() {
		RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);
		packetQueue.offer(racePacket);

		// Register the command under the stage name
		packetMap.put(stageName, racePacket);
	}

	/**
	 * This always returns false. When a disconnect is awaited, the timer is restarted and
	 * COMMIT_FAIL is set beforehand.
	 */
	@Override
	public final boolean isRespStatusSuccess() {
		// Start wait for disconnect
		if (waitingDisconnect) {
			logger.d(stageName, "wait for Disconnected event with timeout 15 sec");

			otaMgr.startRspTimer(timeoutMs);
			errorEnum = FotaErrorEnum.COMMIT_FAIL;
		}

		// Link-Loss will cause race command timeout
		return false;
	}

	/**
	 * Notify listener when cmd-success and mark cmd as Resp-Status-Success, offer the next cmd to send via mark
	 */
	@Override
	public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePayload, byte status, int payloadLength) {
		logger.d(stageName, "resp status: " + status);

    	RacePacket cmd = packetMap.get(stageName);
	    // On success, listeners get FotaComplete. On failure, the command stays NotSend and
	    // COMMIT_FAIL is recorded.
	    if (status == 0) {
	    	cmd.setPacketStatusEnum(PacketStatusEnum.Success);
			listenerMgr.notifyDualAction(FotaDualActionEnum.FotaComplete);
	    } else {
	    	cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
	    	errorEnum = FotaErrorEnum.COMMIT_FAIL;
	    }
	}
}
