/*
 * Runs the same coefficient save as PeqStageSaveCoef, with isRelay set after the parent
 * constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveCoefRelay extends PeqStageSaveCoef {
    public PeqStageSaveCoefRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        isRelay = true;
    }
}
