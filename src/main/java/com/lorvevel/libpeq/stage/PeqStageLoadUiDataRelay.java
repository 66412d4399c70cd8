/*
 * Loads UI data the same way as its parent, but marks the command as relayed.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageLoadUiDataRelay extends PeqStageLoadUiData {
    public PeqStageLoadUiDataRelay(LorvevelPeqMgr mgr, byte[] queryId) {
        super(mgr, queryId);

        isRelay = true;
    }
}
