/*
 * Queues one command of type TYPE_CMD_NO_RESP with id 0x1E07 and keeps it in packetMap under tag;
 * its response handler is empty, so this stage makes no status or listener update.
 */
package com.lorvevel.liblogdump.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;

public class StageAssert extends DumpStage {
    public String tag = "StageAssert";

    public StageAssert(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x1E07;
        this.respType = 0x5C;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NO_RESP, this.raceId);
        this.cmdQueue.offer(p);

        this.packetMap.put(this.tag, p);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int avieId, byte[] payload, byte status, int raceStatus) {

    }
}
