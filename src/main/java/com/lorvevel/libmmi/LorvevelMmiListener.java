/*
 * Callbacks for MMI work on an earbud pair. Some report how a run of stages ends, some return the
 * results of reading or writing device settings, and some pass on events the device reports by
 * itself. LorvevelMmiMgr reaches these methods through LorvevelMmiListenerMgr; in the shown code,
 * the device status update arrives through its Handler. Many methods take a role byte or flag that
 * says which earbud a result came from.
 */
package com.lorvevel.libmmi;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * What LorvevelMmiListenerMgr hands on: the parsed answers of the MMI stages, the progress of a run
 * and the device's own notifications.
 */
public interface LorvevelMmiListener {
    /**
     * Gets the simple name of a stage that ended with a success status.
     */
    void OnRespSuccess(String stageName);
    /**
     * Carries no stage name, unlike onStopped; it fires each time a response timer expires,
     * including when the stage will be retried.
     */
    void onResponseTimeout();
    /**
     * The run stopped at this stage and its queued stages were dropped.
     */
    void onStopped(String stageName);

    void OnAncTurnOn(byte status);
    void OnAncTurnOff(byte status);
    void OnPassThrough(byte status);
    void notifyAncStatus(byte filter, short gain);
    /**
     * An overload that also carries the ANC mode, alongside the two-argument form.
     */
    void notifyAncStatus(byte filter, short gain, byte mode);
    void notifyGetPassThruGain(short gain);
    void notifySetAncPassThruGain(short gain);
    void notifySetAncPassThruPureGainOnly(short gain);
    void notifyReadAncNv(byte[] ancData);
    void notifyLeakageDetectionStatus(byte pageId, byte status, byte[] payload, AgentPartnerEnum agentPartner);

    void OnBattery(byte role, byte level);
    void OnFindMeState(byte state);
    void notifyAgentIsRight(boolean isRight);
    void notifyPartnerIsExisting(boolean partnerIsExisting);
    /**
     * Reports, after a role handover, whether a partner exists and the agent's channel.
     */
    void notifyRhoDone(boolean partnerIsExisting, int agentChannel);
    void notifyFwVersion(byte role, String fwVersion);
    void notifyFwInfo(byte role, String fwLeft, String fwRight);
    void notifySdkVersion(String sdkVersion);
    void notifyDeviceName(byte role, boolean getSuccess, boolean isRight, String deviceName);
    void notifySetDeviceName(byte role, boolean success);
    void notifyDeviceAddr(byte role, boolean isRight, String address);
    void notifyGetKeyMap(byte role, boolean success, List<LorvevelGestureInfo> keyList);
    void notifySetKeyMap(byte role, boolean success);
    void notifyGetVaIndex(byte role, boolean success, byte vaIndex);
    void notifySetVaIndex(byte role, boolean success);
    void notifyReloadNv(byte role, boolean success);
    void notifyGetVpIndex(byte vpIndex);
    void notifySetVpIndex(boolean success);
    void notifyQueryVpLanguage(List<String> languageList);
    void notifyGameModeState(byte state);
    void onGameModeStateChanged(boolean isGameModeEnabled);
    void notifyIrOnOff(byte state);
    void notifyTouchOnOff(byte state);
    void notifyA2dpInfo(A2dpInfo a2dpInfo);
    void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo);
    void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV fieldTrialRelatedNV);
    void notifySetAudioPath(byte audioPath);
    void onAudioPathChanged(byte audioPath);
    void notifyCustomResp(byte[] data);
    /**
     * The type selects what the Object holds, so a listener must cast it by type.
     */
    void notifyUpdateDeviceData(int type, Object data);
    /**
     * From LorvevelMmiMgr's device-status notification: the type is the 16-bit module id and the
     * status is the report's status byte. It is delivered on the manager's Handler.
     */
    void notifyUpdateDeviceStatus(int type, int status);
}
