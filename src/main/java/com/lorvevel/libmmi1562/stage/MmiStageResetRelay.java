/*
 * Sends the reset command 0x1C05 to the partner by wrapping it in a relay command, then waits for
 * the relay reply with id 0x0D01 and type 0x5D.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

/**
 * <p>
 * Execute the MMI stage of processing the Reset on the partner via relay
 */
public class MmiStageResetRelay extends MmiStage {



    public MmiStageResetRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        this.mStageName = "ResetRelay";

        this.mExpectedCmdId = 0x0D01;

        this.mExpectedType = 0x5D;
        this.mRelayRaceId = 0x1C05;
        this.mRelayRaceType = 0x5B;
        this.mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        // Unlike the direct reset, the inner packet is a command that needs a response, and the
        // wrapper is what gets queued and stored under "ResetRelay".
        RacePacket p = this.wrapInRelay(
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1C05)
        );

        this.mCmdPacketQueue.offer(p);
        this.mPktMap.put(this.mStageName, p);
    }


}
