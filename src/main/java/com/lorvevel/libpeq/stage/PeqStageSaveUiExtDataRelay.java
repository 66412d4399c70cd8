/*
 * Runs the same extended UI data save as PeqStageSaveUiExtData, but sets its own log tag and
 * isRelay after the parent constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiExtDataRelay extends PeqStageSaveUiExtData {
    public PeqStageSaveUiExtDataRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = "PeqStageSaveUiExtDataRelay";
        isRelay = true;
    }
}
