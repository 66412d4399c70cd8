package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

/** Tells the device to drop the new image and reset (0x1C05); no answer is awaited. */
public class FotaStage_05_DetachReset extends FotaStage {

    public FotaStage_05_DetachReset(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "05_DetachReset";
        raceId = 7173;
        raceRespType = 91;
        expectsResponse = false;
    }

    @Override
    public final void genRacePackets() {
        packetQueue.offer(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7173));
        FotaStage.gIsDoingCommit = true;
    }
}
