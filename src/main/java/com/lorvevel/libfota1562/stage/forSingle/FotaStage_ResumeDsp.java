/*
 * Builds one resume-DSP command for this stage and registers it for response matching under the
 * stage name. The command is also kept in cmd, so getCmd returns the last one built, or null until
 * genRacePackets has run.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdResumeDsp;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_ResumeDsp extends FotaStage {
    public RacePacket cmd;

    public FotaStage_ResumeDsp(Lorvevel1562FotaMgr mgr) {
        super(mgr);

        stageName = "ResumeDsp";
        raceId = 3586;
        raceRespType = 91;
    }

    public final void enqueuePacket(RacePacket packet) {
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);  // register response check
    }

    @Override
    public final void genRacePackets() {
        cmd = new RaceCmdResumeDsp();
        enqueuePacket(cmd);
    }

    public final RacePacket getCmd(){ return cmd; }
}
