/*
 * Sends a flash set-protect-bit command (race id 1794) whose one-byte payload is 0, and completes
 * on the first zero-status reply. The packet kept under stageName is marked answered at that
 * point, so a repeated success returns false. A nonzero status leaves the stage waiting without
 * setting errorOccurred.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFlashSetProtectBit;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_Unlock extends FotaStage {
    public FotaStage_01_Unlock(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 1794;
        stageName = "01_Unlock";
    }

    @Override
    public final void genRacePackets() {
        byte data[] = { 0x00 };
        RaceCmdFlashSetProtectBit packet = new RaceCmdFlashSetProtectBit(data);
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
