/*
 * Callbacks an app registers through the manager's addListener under a tag. The manager reports
 * through its listener manager, which holds them.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;

/** What the manager and its stages report. */
public interface Lorvevel1562FotaListener {
    void onSingleFotaInfoUpdated(FotaSingleInfo info);

    void onDualFotaInfoUpdated(FotaDualInfo info);

    void onAvailableDualActionUpdated(FotaDualActionEnum action);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum action);

    void notifyError(int stage, int errorCode, String message);

    void notifyCompleted(String msg);

    void notifyInterrupted(String msg);

    void onProgressUpdated(String tag, int currentFile, int totalFile, int currentSize, int totalSize);

    void notifyStatus(String msg);

    void onFileSystemVersionReceived(AgentPartnerEnum role, String version);

    void onFileSystemTypeReceived(boolean isCrcAes256FileSystem);

    /**
     * The role comes as a raw byte here, while the version callback takes an AgentPartnerEnum.
     */
    void onBatteryStatusReceived(byte role, int batteryLevel);
}
