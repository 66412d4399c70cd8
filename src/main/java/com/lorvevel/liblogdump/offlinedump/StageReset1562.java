/*
 * Queues a reset command with id 0x1c05 and no payload, using respType as the packet type; it
 * shares the map key "StageReset" with StageReset and turns relayEnabled off.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageReset1562 extends DumpStage {
    public StageReset1562(LorvevelDumpMgr mgr) {
        super(mgr);
        this.simpleName = "StageReset";
        this.raceId = 0x1c05;
        this.respType = 0x5C;
        this.relayEnabled = false;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(this.respType, 0x1c05);
        this.cmdQueue.offer(p);

        packetMap.put(this.simpleName, p);
    }

}
