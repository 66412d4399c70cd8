package com.lorvevel.liblogdump.twomicdump;

import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.onlinedump.StageOnlineDump;

/**
 * Starts (payload 1) or stops (0) the 2-mic dump. The samples arrive as notifications with the
 * same race id.
 */
public class StageTwoMicDump extends StageOnlineDump {
    public StageTwoMicDump(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x0E0B;
    }
}
