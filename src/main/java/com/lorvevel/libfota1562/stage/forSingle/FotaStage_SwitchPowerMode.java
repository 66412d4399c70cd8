package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

/** Switches the device's power mode (0x020D, one byte); the Relay twin does it for the partner. */
public class FotaStage_SwitchPowerMode extends FotaStage {
    protected byte powerMode;

    public FotaStage_SwitchPowerMode(Lorvevel1562FotaMgr fotaMgr, byte powerMode) {
        super(fotaMgr);
        stageName = "SwitchPowerMode";
        raceId = 525;
        raceRespType = 91;
        this.powerMode = powerMode;
    }

    @Override
    public final void genRacePackets() {
        onPacketReceived(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 525, new byte[]{powerMode}));
    }

    /** Queues the built packet and tracks it under the stage name. */
    protected void onPacketReceived(RacePacket rxPacket) {
        packetQueue.offer(rxPacket);
        packetMap.put(stageName, rxPacket);
    }
}
