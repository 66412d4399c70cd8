/*
 * Declares the manager services the FOTA stages call: the host and flow lock, the image streams
 * and partition geometry for agent and partner, the state and versions that earlier stages record,
 * and notify methods for errors, battery and transmit interval. Agent values and their
 * Partner-suffixed twins come as getter and setter pairs. One stage can store a queried value
 * through a setter, and a later stage can read it through the interface.
 */
package com.lorvevel.libfota1568.fota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.liblinker.host.AbstractHost;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What the FOTA stages ask of the manager that runs them: the host, the image, what earlier
 * stages found out, and where to report.
 */
public interface ILorvevelFotaMgr {
    boolean checkAgentIsRight();

    void enableLongPacketMode(boolean isLongPacketMode);

    int getBatteryThrd();

    SKIP_TYPE getClientSkipType();

    int getFlowLockerTimeout();

    FotaDualSettings getFotaDualSettings();

    InputStream getFotaInputStream();

    InputStream getFotaInputStreamPartner();

    int getFotaPartitionLength();

    int getFotaPartitionLengthPartner();

    int getFotaPartitionStartAddress();

    int getFotaPartitionStartAddressPartner();

    FotaSingleSettings getFotaSingleSettings();

    byte getFotaStorageType();

    AbstractHost getHost();

    int getLongPacketCmdCount();

    ReentrantLock getUnfairFlowLocker();

    boolean isAdaptiveBGFOTA();

    boolean isLongPacketMode();

    void notifyAppListenerError(String info);

    void notifyBatteryStatus(byte role, int soc);

    /**
     * Takes a LorvevelFotaErrorEnum, whose readable text FotaErrorMsg.findErrorMsg gives;
     * notifyAppListenerError takes free text instead.
     */
    void notifyErrorCode(LorvevelFotaErrorEnum error);

    void notifyTransmitInterval(byte role, short pktLen);

    void setAgentClientFotaState(byte[] agentState, byte[] partnerState);

    void setAgentIsRight(boolean isAgentRight);

    void setAgentVersion(byte[] agentVersion);

    void setClientSkipType(SKIP_TYPE skipType);

    void setClientVersion(byte[] clientVersion);

    void setFlashOperationAllowed(boolean flashOperationAllowed);

    void setFotaPartitionLength(int fotaPartitionLength);

    void setFotaPartitionLengthPartner(int fotaPartitionLengthPartner);

    void setFotaPartitionStartAddress(int fotaPartitionStartAddress);

    void setFotaPartitionStartAddressPartner(int fotaPartitionStartAddressPartner);

    void setFotaStorageType(byte fotaStorageType);

    void setHistoryState(byte[] historyState);

    void setPartitionId(byte partitionId);

    void setProgressRoleIndex(AgentPartnerEnum progressRoleIndex);

    void startLongPacketTimer();

    boolean startRspTimer();

    void stopLongPacketTimer();
}
