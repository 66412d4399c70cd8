/*
 * Lets the app layer follow an update: free-text status, completion, errors and interruptions; the
 * agent's side; battery, version and state for each role; the next available single or dual
 * action; transmit interval and role handover. A role is passed as a raw byte.
 */
package com.lorvevel.libfota1568.fota;

import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;

/**
 * Status, versions, battery and states of an update, for the app layer.
 */
public interface OnLorvevelFotaStatusClientAppListener {
    void notifyStatus(String status);

    void notifyCompleted(String info);

    void notifyError(String error);

    void notifyBatterLevelLow();

    void notifyInterrupted(String details);

    void notifyClientExistence(boolean isClientExisting);

    void notifyStateEnum(byte role, String stateStr, int state);

    void onSingleFotaInfoUpdated(SingleFotaInfo info);

    void onDualFotaInfoUpdated(DualFotaInfo info);

    void onAvailableSingleActionUpdated(SingleActionEnum action);

    void onAvailableDualActionUpdated(DualActionEnum action);

    void onAgentChannelReceived(boolean isRightSide);

    void onBatteryStatusReceived(byte role, int level);

    void onVersionReceived(byte role, String version);

    void onFotaComplete();

    void onTransmitIntervalUpdated(byte role, short interval);

    void onRHO();

    /**
     * Reports stage and task progress each as completed and total counts, so the app can work out
     * either fraction.
     */
    void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount);
}
