package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * 升级回调: one run ends in exactly one of onStopOTA, onCancelOTA and onError.
 */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String addr, boolean isNewReconnectWay);

    /**
     * @param progress percent, 0 to 100
     */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
