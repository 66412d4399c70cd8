/*
 * Runs the same reclaim-nvkey stage as PeqStageReclaimNvkey with the given option, but sets
 * isRelay after the parent constructor runs.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageReclaimNvkeyRelay extends PeqStageReclaimNvkey {
    public PeqStageReclaimNvkeyRelay(LorvevelPeqMgr mgr, Option option) {
        super(mgr,option);
        isRelay = true;
    }
}
