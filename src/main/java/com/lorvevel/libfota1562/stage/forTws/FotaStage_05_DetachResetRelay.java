/*
 * Queues one relayed reset command, id 7173, with no payload and sets gIsDoingCommit. With
 * expectsResponse false, enqueuePacket skips packetMap, so this stage keeps no response lookup
 * entry.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_05_DetachResetRelay extends FotaStage {

    public FotaStage_05_DetachResetRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);

        stageName = "05_DetachResetRelay";
        raceId = 3329;
        raceRespType = 91;
        relayRaceId = 7173;
        relayRaceRespType = 91;
        expectsResponse  = false;
    }

    public final void enqueuePacket(RacePacket packet) {
        packet = wrapPacket(packet);
        packetQueue.offer(packet);      // ready to send (action will be under the hood)
    }

    @Override
    public final void genRacePackets() {

        // parameter-free command

        RacePacket packet_to_remote = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7173);

        // The flag is set right after queueing, and nothing in this stage clears it.
        enqueuePacket(packet_to_remote);

        FotaStage.gIsDoingCommit = true;
    }
}
