/*
 * Runs the same UI peak data save as PeqStageSaveUiPeakData, with isRelay set after the parent
 * constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiPeakDataRelay extends PeqStageSaveUiPeakData {
    public PeqStageSaveUiPeakDataRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        isRelay = true;
    }
}
