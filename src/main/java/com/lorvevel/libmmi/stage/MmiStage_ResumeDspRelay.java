package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_ResumeDspRelay extends MmiStage_ResumeDsp {
    public MmiStage_ResumeDspRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        raceId = 0x0D01;
        raceType = 0x5D;

        // The 0x0D01 command is sent wrapped in relay command 0x0E02.
        relayRaceId = 0x0E02;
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
