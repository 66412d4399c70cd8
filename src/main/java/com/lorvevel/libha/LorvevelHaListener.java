package com.lorvevel.libha;

/**
 * Callbacks of LorvevelHaMgr, dispatched through LorvevelHaListenerMgr.
 */
public interface LorvevelHaListener {
    /**
     * A stage got a successful response; the argument is the stage's simple name.
     */
    void OnRespSuccess(String stageName);

    void notifyUpdateDeviceStatus(int statusId, int statusValue);

    void notifyUpdateDeviceData(int notifyId, Object notifyData);

    void onResponseTimeout();

    /**
     * The flow stopped on a failed stage; the argument names that stage.
     */
    void onStopped(String reason);
}
