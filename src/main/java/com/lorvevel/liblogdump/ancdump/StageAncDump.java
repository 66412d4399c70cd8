package com.lorvevel.liblogdump.ancdump;

import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.onlinedump.StageOnlineDump;

/**
 * Starts or stops the ANC dump: payload 10, on (1) or off (0), group. The dump data arrives as
 * notifications with the same race id.
 */
public class StageAncDump extends StageOnlineDump {
    public StageAncDump(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x0E0A;
        this.payload = new byte[3];
    }
}
