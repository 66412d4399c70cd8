/*
 * Callbacks for a stage's outcome, named by the stage where one applies, and for device states and
 * settings, each passed as raw bytes, a short level or an int timer value.
 */
package com.lorvevel.libmmi1568;

/**
 * What LorvevelMmiListenerMgr hands on from the 1568 MMI stages and the device's notifications.
 */
public interface LorvevelMmiListener1568 {
    void OnRespSuccess(String stageName);
    void onResponseTimeout();
    void onStopped(String stageName);
    void notifyTouchOnOff(byte state);
    void notifyIrOnOff(byte state);
    void notifyLeAudioState(byte state);
    void notifyShareModeState(byte state);
    void notifySetShareModeStatus(byte status);
    void notifySetAutoPowerOffStatus(byte status);
    void notifyAutoPowerOffStatus(byte state, int timerValue);
    void notifySidetoneState(byte state);
    void notifySidetoneLevel(short level);
    void notifyAdvancedPassthroughOnOff(byte state);
    void notifyReadAncNv(byte[] resp);
    void notifyGameChatMixRatio(byte ratio);
    void notifyGameMicVolume(byte volume);
    /**
     * The type tells what the data or status stands for; data is an untyped Object, so the
     * receiver casts it according to the type.
     */
    void notifyUpdateDeviceData(int type, Object data);
    void notifyUpdateDeviceStatus(int type, int status);
}
