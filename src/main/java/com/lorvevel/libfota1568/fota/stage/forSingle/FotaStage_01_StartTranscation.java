/*
 * Sends a start-transaction command (race id 7178) and completes on the first zero-status reply.
 * The queued packet is also stored under stageName so that the reply handler can find it, and
 * marking it answered makes any repeated success return false. A nonzero status counts as neither
 * completion nor error here, so the stage keeps waiting.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStartTransaction;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_StartTranscation extends FotaStage {
    public FotaStage_01_StartTranscation(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 7178;
        stageName = "01_StartTranscation";
    }

    @Override
    public final void genRacePackets() {
        RaceCmdStartTransaction packet = new RaceCmdStartTransaction();
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (status == (byte) 0x00) {
            RacePacket packet = packetMap.get(stageName);
            if (!packet.isRespStatusSuccess()) {
                isCompleted = true;
                packet.setIsRespStatusSuccess();
            }
        }
        return isCompleted;
    }

}
