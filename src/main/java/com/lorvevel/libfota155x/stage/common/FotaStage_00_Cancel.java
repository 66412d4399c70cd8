/*
 * Builds one cancel request carrying a TWS flag and a reason byte, and queues it. A zero response
 * status marks the packet Success, clears the global FOTA-started flag on RacePacket and reports
 * USER_CANCELLED, with stage None, to the app listeners.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_Cancel extends FotaStage {
    private byte mReason;
    private boolean mIsTws;
    public FotaStage_00_Cancel(LorvevelRaceOtaMgr otaMgr, boolean isTws, byte reason)
    {
        super(otaMgr);
        stageName = "00_Cancel";
        raceId = 7171;
        responseRaceId = 91;
        mIsTws = isTws;
        mReason = reason;
        stageEnum = FotaStageEnum.Cancel;
        // Waits at most 3000 ms for the response to this request.
        timeoutMs = 3000;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[3];
        payload[0] = 0x07;
        // The second byte is 0x03 for a TWS pair and 0x01 otherwise, the same role values the
        // Start stage sends.
        payload[1] = mIsTws ? (byte)0x03 : 0x01;
        payload[2] = mReason;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7171, payload);

        packetQueue.offer(packet);

        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength)
    {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);

        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            RacePacket.setIsFotaStarted(false);
            listenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.USER_CANCELLED);
        } else {
            // A non-zero status leaves the started flag and the listeners untouched and only marks
            // the packet NotSend.
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
