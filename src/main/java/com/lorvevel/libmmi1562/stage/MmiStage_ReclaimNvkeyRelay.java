/*
 * Relay mode makes genRacePackets wrap the request, and the stage then expects 0x0D01 of type
 * 0x5D, keeping 0x0A03 and 0x5B as its relay race id and type.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libmmi1562.LorvevelMmiMgr;

/**
 * MmiStage_ReclaimNvkey for the partner, through the relay.
 */
public class MmiStage_ReclaimNvkeyRelay extends MmiStage_ReclaimNvkey {
    public MmiStage_ReclaimNvkeyRelay(LorvevelMmiMgr mgr, short length) {
        super(mgr, length);
        mExpectedCmdId = 0x0D01;
        mExpectedType = (byte) 0x5D;
        mRelayRaceId = 0x0A03;
        mRelayRaceType = (byte) 0x5B;
        mRelayMode = true;
    }
}
