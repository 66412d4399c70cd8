/*
 * Resume-DSP stage that sends the parent's command inside relay command 0x0D01. It expects inner
 * response type 0x5B and outer type 0x5D.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_ResumeDspRelay extends MmiStage_ResumeDsp {
    public MmiStage_ResumeDspRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        // The 0x0E02 command is sent wrapped in relay command 0x0D01.
        mRelayRaceId = 0x0E02;
        mRelayRaceRespType = 0x5B;

        mIsRelay = true;
    }

    @Override
    public void enqueuePacket(RacePacket packet) {
        // The map entry under TAG holds the wrapped packet, not the inner one, so response
        // handling looks up the relay packet.
        RacePacket relayPacket = genRelayPacket(packet);

        mCmdPacketQueue.offer(relayPacket);
        mCmdPacketMap.put(TAG, relayPacket);
    }
}
