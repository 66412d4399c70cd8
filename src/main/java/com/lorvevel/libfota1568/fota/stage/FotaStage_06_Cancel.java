/*
 * Builds and sends one cancel command (race id 7171) that carries a role byte and a reason given
 * by the caller, and treats the first zero-status reply as completion. On that reply it clears the
 * shared started flag on RacePacket, marks the stored packet as answered, and reports
 * USER_CANCELED to the manager. It allows 3000 ms for the reply.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;

public class FotaStage_06_Cancel extends FotaStage {
    private boolean mIsTws;
    private byte mReason;

    public FotaStage_06_Cancel(ILorvevelFotaMgr fotaMgr, boolean isTws, byte reason) {
        super(fotaMgr);
        raceId = 7171;
        mIsTws = isTws;
        mReason = reason;
        timeoutMs = 3000;
        stageName = "FotaStage_06_Cancel";
    }
    @Override
    public final void genRacePackets(){
        logger.d("","fota_step = FOTA Cancel");
        // The payload is three bytes: a fixed first byte 7, the role, and the reason. For example,
        // a TWS cancel with reason 2 gives {7, 3, 2}.
        byte[] data = new byte[3];
        data[0] = 7;
        // role: 3 for TWS, 1 for single
        data[1] = mIsTws ? (byte) 3 : (byte) 1;
        data[2] = mReason;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7171, data);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }
    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (status == (byte) 0x00) {
            final RacePacket packet = packetMap.get(stageName);
            if (!packet.isRespStatusSuccess()) {
                isCompleted = true;
                RacePacket.setIsFotaStarted(false);
                // Marking the packet as answered makes a repeated success reply return false, so
                // USER_CANCELED is notified only once.
                packet.setIsRespStatusSuccess();
                fotaMgr.notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);
            }
        }
        return isCompleted;
    }
}
