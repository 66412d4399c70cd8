/*
 * Queues a single reset command built from respType, id 0x1101 and a two-byte payload, and stores
 * it under simpleName; relayEnabled is turned off in the constructor.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageReset extends DumpStage {
    public StageReset(LorvevelDumpMgr mgr) {
        super(mgr);
        this.simpleName = "StageReset";
        this.raceId = 0x1101;
        this.respType = 0x5C;
        this.relayEnabled = false;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(this.respType, 0x1101, new byte[]{0x19, 0});
        this.cmdQueue.offer(p);

        packetMap.put(this.simpleName, p);
    }

}
