/*
 * Builds the one request that starts a FOTA session and handles its reply. genRacePackets takes
 * the mode from the dual (TWS) or single settings, sets the shared RacePacket started flag and
 * queues the packet. It also stores the packet in packetMap under stageName so that
 * parsePayloadAndCheckCompeted can find it.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;

public class FotaStage_00_Start extends FotaStage {
    private boolean mIsTws;

    public FotaStage_00_Start(ILorvevelFotaMgr fotaMgr, boolean isTws) {
        super(fotaMgr);
        this.raceId = 0x1C08;
        this.mIsTws = isTws;
        this.expectedRaceType = 0x005D; // 93
        this.stageName = "FotaStage_00_Start";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = FOTA Start");

        byte fotaMode;
        int classify;
        if(mIsTws)
        {
            fotaMode = (byte) fotaMgr.getFotaDualSettings().fotaMode.getValue();
            // The payload is [classify, fotaMode], with 3 for TWS and 1 otherwise; for example,
            // TWS with mode value 2 sends {3, 2}.
            classify = 3;
        }
        else
        {
            fotaMode = (byte) fotaMgr.getFotaSingleSettings().fotaMode.getValue();
            classify = 1;
        }
        byte[] payload = {(byte)classify, fotaMode};
        // 7176 is the same id as the 0x1C08 set as raceId in the constructor.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7176, payload);
        RacePacket.setIsFotaStarted(true);

        packetQueue.offer(packet);
        packetMap.put(this.stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int type) {
        RacePacket packet = this.packetMap.get(this.stageName);
        // A reply that arrives after success is ignored and does not finish the stage again.
        if (packet.isRespStatusSuccess()) {
            return false;
        }

        if (statusCode == 0x00) {
            packet.setIsRespStatusSuccess();
        }
        else
        {
            // A non-zero status clears the started flag, but the method still returns true, so the
            // stage ends.
            RacePacket.setIsFotaStarted(false);
        }

        return true;
    }
}
