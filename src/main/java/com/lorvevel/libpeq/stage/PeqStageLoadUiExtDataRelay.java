package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageLoadUiExtDataRelay extends PeqStageLoadUiExtData {
    public PeqStageLoadUiExtDataRelay(LorvevelPeqMgr mgr, byte[] queryId) {
        super(mgr, queryId);
        tag = "PeqStageLoadUiExtDataRelay";
        isRelay = true;
    }

    /**
     * load ui ext data, optionally without reporting it to the callback
     *
     * @param mgr
     * @param queryId
     * @param isNeedCallback whether the loaded data is reported to the callback
     */
    public PeqStageLoadUiExtDataRelay(LorvevelPeqMgr mgr, byte[] queryId, boolean isNeedCallback) {
        super(mgr, queryId, isNeedCallback);
        tag = "PeqStageLoadUiExtDataRelay";
        isRelay = true;
    }
}
