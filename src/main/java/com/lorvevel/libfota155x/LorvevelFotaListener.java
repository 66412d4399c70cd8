/*
 * Declares the callbacks a client implements to follow an update: status and state changes, errors
 * given as stage and error codes, progress counts, firmware versions, battery levels, the model
 * name, the agent's channel and the actions now open to a single device or a pair.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;

/** What the manager and its stages report. */
public interface LorvevelFotaListener {
    void notifyBatterLevelLow();

    void notifyCompleted(String msg);

    void notifyError(int stageCode, int errorCode, String data);

    void notifyInterrupted(String info);

    void notifyPartnerTransferComplete();

    void notifyStateEnum(byte stateId, String stateName, int param);

    void notifyStatus(String status);

    void onAgentChannelReceived(boolean isRightSide);

    void onAvailableDualActionUpdated(FotaDualActionEnum type);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum type);

    void onBatteryStatusReceived(byte role, int level);

    void onModelNameReceived(String modelName);

    /**
     * Progress comes as two counter pairs, completed of total stages and completed of total tasks,
     * plus one extra value.
     */
    void onProgressUpdated(String stageName, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount, int extra);

    void onRhoNotification(int state);

    void onVersionReceived(byte role, String version);
}
