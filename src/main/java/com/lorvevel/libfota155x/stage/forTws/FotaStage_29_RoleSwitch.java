package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

/**
 * Switch role between tws agent and partner
 *
 */
public class FotaStage_29_RoleSwitch  extends FotaStage {
	/**
	 * initialization: Event, CMD and Resp
	 */
	public FotaStage_29_RoleSwitch(LorvevelRaceOtaMgr mgr) {
		super(mgr);

		stageName = "29_RoleSwitch";
		raceId = 0x0CD7;
		responseRaceId = 0x5D;

		stageEnum = FotaStageEnum.RoleSwitch;

		// The 15-second value is reused as the timer length once the response arrives.
		timeoutMs = 15000; // wait up to 15 sec for the disconnect
	}

	@Override
	public final void genRacePackets() {
		// Build packet and put into queue
		RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);
		packetQueue.offer(racePacket);

		// Register the command under the stage name
		packetMap.put(stageName, racePacket);
	}

	/**
	 * This always returns false. When a disconnect is awaited, the response timer is restarted and
	 * RHO_FAIL is set beforehand.
	 */
	@Override
	public final boolean isRespStatusSuccess() {
		// Start wait for disconnect
		if (waitingDisconnect) {
			logger.d(stageName, "wait for Disconnected event with timeout 15 sec");
			otaMgr.startRspTimer(timeoutMs);

			errorEnum = FotaErrorEnum.RHO_FAIL;
		}
		// Link-Loss will cause race command timeout
		return false;
	}

	/**
	 * Flag an RHO failure when the switch fails, and
	 * mark cmd as Resp-Status-Success, offer the next cmd to send via mark
	 */
	@Override
	 public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePayload, byte status, int payloadLength) {
		logger.d(stageName, "resp status: " + status);

	    // A nonzero status flags failure, but the command is still marked Success below so the
	    // stage moves on.
	    if (status != 0) {
	    	hasError = true;
	    	errorEnum = FotaErrorEnum.RHO_FAIL;
	    }

		// Mark this cmd as Resp-Status-Success, offer the next cmd to send
		RacePacket cmd = packetMap.get(stageName);
		// A repeated response leaves the command unchanged.
		if (cmd.getPacketStatusEnum() == PacketStatusEnum.Success)
			return;
		cmd.setPacketStatusEnum(PacketStatusEnum.Success);
	}
}
