/*
 * Suspend-DSP stage that wraps command 0x0E01 in relay command 0x0D01. Both constructors call
 * configure after super, so these ids replace whatever the parent set.
 */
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
        configure();
        // Set after configure, which does not touch suspendId, so the given id is kept.
        suspendId = id;
    }

    void configure() {
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        // Same relay command as the resume relay, wrapping 0x0E01 instead of 0x0E02.
        mRelayRaceId = 0x0E01;
        mRelayRaceRespType = 0x5B;

        mIsRelay = true;
    }

    @Override
    public void enqueuePacket(RacePacket packet) {
        // Queues only the relay wrapper and stores it under TAG, replacing any earlier entry with
        // that key.
        RacePacket relayPacket = genRelayPacket(packet);

        mCmdPacketQueue.offer(relayPacket);
        mCmdPacketMap.put(TAG, relayPacket);
    }
}
