/*
 * Queues a single relayed command with no payload that expects no reply. The inner packet carries
 * relayRaceId, is wrapped by wrapWithRelay, and is then queued and stored in packetMap under
 * "StageReset".
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageReset1562Relay extends DumpStage {
    public StageReset1562Relay(LorvevelDumpMgr mgr) {
        super(mgr);
        this.simpleName = "StageReset";
        this.raceId = 0xd01;
        this.respType = 0x5d;
        relayRaceId = 0x1C05;
        relayRespType = 0x5c;
        relayEnabled = true;
    }

    @Override
    public final void genRacePackets() {
        // TYPE_CMD_NO_RESP is used, and this class overrides no response parser.
        RacePacket packet =
                new RacePacket(RacePacket.TYPE_CMD_NO_RESP, relayRaceId);
        packet = wrapWithRelay(packet);

        cmdQueue.offer(packet);
        packetMap.put(simpleName, packet);
    }
}
