package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_SwitchPowerMode;

public class FotaStage_SwitchPowerModeRelay extends FotaStage_SwitchPowerMode {
    public FotaStage_SwitchPowerModeRelay(Lorvevel1562FotaMgr fotaMgr, byte powerMode) {
        super(fotaMgr,powerMode);
        // Set after super() so this stage's own stageName, not the parent's, is the key used in
        // packetMap.
        stageName = "SwitchPowerModeRelay";
        raceId = 3329;
        raceRespType = 93;
        relayRaceId = 525;
        relayRaceRespType = 91;
        this.powerMode = powerMode;
        isRelay = true;
    }

    @Override
    protected void onPacketReceived(RacePacket rxPacket) {
        // The command goes to the partner device wrapped in a relay packet
        RacePacket tempPacket = createWrappedRelayPacket(rxPacket);
        packetQueue.offer(tempPacket);
        // Keyed by stageName, so each received packet replaces the previous map entry while the queue
        // keeps them all.
        packetMap.put(stageName,tempPacket);
    }
}
