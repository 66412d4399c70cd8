/*
 * Receives the ANC events: ANC on and gain state, adaptive EQ status and index, wind and
 * environment detection, ear canal compensation, full adaptive ANC data, device data and status
 * updates, response timeouts and stops. All methods are abstract, so an implementer supplies each
 * one, even for events it ignores.
 */
package com.lorvevel.libanc;

import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;

/**
 * Callbacks of LorvevelAncMgr, dispatched through LorvevelAncListenerMgr.
 */
public interface LorvevelAncListener {
    void OnAncTurnOn(byte state);

    /**
     * The listener manager passes the stage name it received in notifyAppListenersSuccess here.
     */
    void OnRespSuccess(String successStageName);

    void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte result);

    void notifyAdaptiveEqDetectionStatus(byte state, byte result);

    void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartnerEnum, byte index);

    void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartnerEnum, byte status);

    void notifyAdaptiveEqStatus(byte enabled, byte mode);

    void notifyAdaptiveEqSuspendUpdateStatus(byte state, byte result);

    void notifyAncStatus(byte filter, short gain);

    void notifyAncUserTriggerResult(AncUserTriggerSettings coef);

    void notifyAncUserTriggerState(String state);

    void notifyEarCanalCompensationStatus(byte enable, byte status, byte errorCode);

    void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info);

    void notifyEnvironmentDetectionStatus(byte state, byte result);

    /**
     * The data array is the same one every other registered listener receives.
     */
    void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum agentPartnerEnum, byte tag, byte[] data);

    void notifyFullAdaptiveAncReport(byte status, byte[] data);

    void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo result);

    void notifySetAncPassThruGain(short filter);

    void notifyUpdateDeviceData(int updateDeviceDataId, Object value);

    void notifyUpdateDeviceStatus(int updateDeviceStatusId, int value);

    void notifyWindDetectionStatus(byte state, byte result);

    void notifyWindInfo(byte role, byte[] windLevelBuf);

    void onResponseTimeout();

    /**
     * The listener manager forwards its onStopped stage name here as message.
     */
    void onStopped(String message);
}
