/*
 * Runs the same PEQ subset update as PeqStageUpdatePeqSubset, with isRelay set after the parent
 * constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageUpdatePeqSubsetRelay extends PeqStageUpdatePeqSubset{
    public PeqStageUpdatePeqSubsetRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        isRelay = true;
    }
}
