/*
 * Sends a single reset command (id 0x1C05) to the agent directly, with relay mode off.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

/**
 * <p>
 * Execute the MMI stage of processing the Reset
 */
public class MmiStageReset extends MmiStage {

    public MmiStageReset(LorvevelMmiMgr mgr) {
        super(mgr);
        this.mStageName = "Reset";

        this.mExpectedCmdId = 0x1C05;

        this.mExpectedType = 0x5B;
        this.mRelayMode = false;
    }

    @Override
    public final void genRacePackets() {
        // The packet is built as a command that needs no response and has no arguments, and it is
        // stored under the stage name "Reset".
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NO_RESP, 0x1C05);

        this.mCmdPacketQueue.offer(p);
        this.mPktMap.put(this.mStageName, p);
    }

}
