package com.lorvevel.libpeq;

import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;

/**
 * Callbacks of LorvevelPeqMgr, dispatched through LorvevelPeqListenerMgr.
 */
public interface LorvevelPeqListener {
    /** The flow of the action ran its last stage. */
    void OnActionCompleted(LorvevelPeqMgr.Action action);

    void OnActionError(LorvevelPeqMgr.Action action);

    /** The backup PEQ subset was read into MgrPeqData. */
    void OnLoadBackupPeqSubContent();

    /** The UI data read from the device; null when it could not be parsed. */
    void OnLoadPeqUiData(PeqUiDataStru uiData);

    void OnLoadPeqUiExtData(PeqUiExtDataStru extData);

    /** A stage got no reply; the argument names it. */
    void OnResponseTimeout(String stageName);
}
