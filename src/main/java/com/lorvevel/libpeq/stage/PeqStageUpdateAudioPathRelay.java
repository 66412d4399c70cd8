/*
 * Runs the same audio path update as PeqStageUpdateAudioPath, with isRelay set after the parent
 * constructor.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageUpdateAudioPathRelay extends PeqStageUpdateAudioPath {
    public PeqStageUpdateAudioPathRelay(LorvevelPeqMgr mgr) {
        super(mgr);
        isRelay = true;
    }
}
