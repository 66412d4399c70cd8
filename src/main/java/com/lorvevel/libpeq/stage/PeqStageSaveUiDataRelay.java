/*
 * Runs the same UI data save as PeqStageSaveUiData, with isRelay set after the parent constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiDataRelay extends PeqStageSaveUiData {
    public PeqStageSaveUiDataRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        isRelay = true;
    }
}
