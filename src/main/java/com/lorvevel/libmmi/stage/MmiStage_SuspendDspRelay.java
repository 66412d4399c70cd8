package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_SuspendDspRelay extends MmiStage_SuspendDsp {

    public MmiStage_SuspendDspRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        configure();
    }

    public MmiStage_SuspendDspRelay(LorvevelMmiMgr mgr, int id) {
        super(mgr);
        // Runs after super(mgr) so the relay IDs override whatever the base constructor set.
        configure();
        // Set after configure(), which leaves suspendId alone.
        suspendId = id;
    }

    @Override
    void configure() {
        raceId = 0x0D01;
        raceType = 0x5D;

        // Same inner command as the resume relay, wrapped in 0x0E01 instead of 0x0E02.
        relayRaceId = 0x0E01;
        relayRaceType = 0x5B;

        isRelay = true;
    }

    @Override
    protected void sendRelayPacket(RacePacket packet) {
        RacePacket relayPacket = createRelayPacket(packet);

        cmdPacketQueue.offer(relayPacket);
        cmdPacketMap.put(TAG, relayPacket);
    }
}
