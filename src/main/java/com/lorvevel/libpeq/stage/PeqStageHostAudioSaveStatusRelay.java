/*
 * Runs the same save-status exchange as its parent, but sent as a relay command under its own log
 * tag.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageHostAudioSaveStatusRelay extends PeqStageHostAudioSaveStatus {
    public PeqStageHostAudioSaveStatusRelay(LorvevelPeqMgr mgr) {
        super(mgr);

        tag = "PeqStageHostAudioSaveStatusRelay"; // for log
        isRelay = true;
    }
}
