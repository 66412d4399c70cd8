/*
 * Builds one suspend-DSP command on each genRacePackets call, queues it and registers it under the
 * stage name for response matching.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdSuspendDsp;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_SuspendDsp extends FotaStage {

    public FotaStage_SuspendDsp(Lorvevel1562FotaMgr mgr) {
        super(mgr);

        stageName = "SuspendDsp";
        raceId = 3585;
        raceRespType = 91;
    }

    /**
     * Because the map is keyed by stage name, a second call replaces the map entry while the queue
     * keeps both packets.
     */
    public final void enqueuePacket(RacePacket packet) {
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);  // register response check
    }

    @Override
    public final void genRacePackets() {
        RacePacket cmd = new RaceCmdSuspendDsp();
        enqueuePacket(cmd);
    }
}
