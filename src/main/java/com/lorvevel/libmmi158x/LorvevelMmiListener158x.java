/*
 * Callbacks for stage outcomes and for what the 158x device reports; seven of them take a role
 * byte first, and the key map and NV reload ones also take a success flag.
 */
package com.lorvevel.libmmi158x;

import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * What LorvevelMmiListenerMgr hands on from the 158x MMI stages and the device's notifications.
 */
public interface LorvevelMmiListener158x {
    /**
     * LorvevelMmiMgr158x has its listener manager report three outcomes: a stage whose reply
     * succeeded, a reply wait that ran out with no retry left, and a run stopped at a failed
     * stage.
     */
    void OnRespSuccess(String stageName);
    void onResponseTimeout();
    void onStopped(String stageName);
    void notifyA2dpCodecInfo(byte[] a2dpCodec);
    void notifyShareModeState(byte state);
    void notifyNvkeyInfo(byte partition, byte nvKeyIdHigh, short nvKeyId, byte[] nvKeyData);
    void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV fieldTrialRelatedNV);
    void notifyFwInfo(byte role, String fwVersion, String ver);
    void notifyGetKeyMap(byte role, boolean success, List<LorvevelGestureInfo> keyList);
    void notifySetKeyMap(byte role, boolean success);
    void notifyReloadNv(byte role, boolean success);
    void notifyResumeDsp(byte role, byte status);
    void notifySuspendDsp(byte role, byte status);
    void notifyDynamicLRStatus(byte status);
    void notifyAudioFeatureCapability(byte[] capability);
    void notifyUpdateDeviceData(int type, Object data);
    void notifyUpdateDeviceStatus(int type, int status);
}
