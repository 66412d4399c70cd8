/*
 * Callbacks that LorvevelMmiListenerMgr delivers to each registered listener. In notifyFwVersion
 * and notifyFwInfo the role byte is an AgentPartnerEnum id. In notifySetDeviceName,
 * notifySetVaIndex and notifyReloadNv the boolean is true only when the device's status byte was
 * 0.
 */
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * What LorvevelMmiListenerMgr hands on from the 1562 MMI stages, the run's progress and the device's
 * own notifications.
 */
public interface LorvevelMmiListener {
    /**
     * Progress of a run: a stage's reply succeeded, a reply timed out, or the run stopped at the
     * named stage.
     */
    void OnRespSuccess(String stageName);
    void onResponseTimeout();
    void onStopped(String stageName);

    void OnAncTurnOn(byte status);
    void OnAncTurnOff(byte status);
    void OnPassThrough(byte status);
    void notifyAncStatus(byte filter, short gain);
    void notifyGetPassThruGain(short gain);
    void notifySetAncPassThruGain(short gain);
    void notifyReadAncNv(byte[] nv);
    void notifyLeakageDetectionStatus(byte leakageType, byte isDetecting, byte[] para, AgentPartnerEnum agentPartnerEnum);

    void OnBattery(byte role, byte level);
    /**
     * True when the device is left with game mode on. MmiStageSetGameMode passes success ==
     * enable, so a failed request to turn it on reports false.
     */
    void OnGameModeStateChanged(boolean enabled);
    /**
     * The raw state byte from the 0x1102 reply, 0 for off and 1 for on.
     */
    void notifyGameModeState(byte state);
    void notifyAgentIsRight(boolean isRight);
    void notifyPartnerIsExisting(boolean isExisting);
    void notifyDeviceType(boolean isTws);
    void notifyFwVersion(byte role, String ver);
    void notifyFwInfo(byte role, String fwInfo, String fwVersion);
    void notifyDeviceName(byte role, boolean status, boolean isDefault, String deviceName);
    void notifySetDeviceName(byte role, boolean status);
    void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gestureList);
    void notifySetKeyMap(byte role, boolean status);
    void notifyGetVaIndex(byte role, boolean isExist, byte index);
    void notifySetVaIndex(byte role, boolean status);
    void notifyReloadNv(byte role, boolean status);
    void notifyIrOnOff(byte state);
    void notifyTouchOnOff(byte state);
    void notifyShareModeState(byte state);
    /**
     * Gets the device's raw result byte, not a boolean like the other set results.
     */
    void notifySetShareModeStatus(byte result);
    void notifyPairingModeState(byte state);
    void notifyLinkHistory(int count, List<byte[]> linkHistoryList);
    void notifyLinkDeviceStatus(byte index, byte role, byte[] address, byte[] extra);
    void notifyA2dpInfo(A2dpInfo a2dpInfo);
    void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo);
    void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV fieldTrialRelatedNV);
    void notifyCustomResp(byte[] response);
    /**
     * The data is typed Object, so implementations must cast it themselves.
     */
    void notifyUpdateDeviceData(int type, Object data);
    void notifyUpdateDeviceStatus(int type, int status);
}
