package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * A firmware update control (one per chip family): transfers a .bin file to the device, applies
 * it, reports status and progress, and reads the versions.
 */
public interface LorvevelFOTAControl {

    interface LorvevelFOTAStatusListener {

        void onFotaStatusChanged(FotaStatus status);

        void onFotaProgressChanged(int progress);
    }

    boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener);

    boolean stopDataTransfer();

    boolean applyNewFirmware(int delayTime);

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    FotaStatus getOTAStatus();

    int getCurrentProgress();

    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target);

    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target);

    LorvevelDevice getDevice();

    void preTransferInit();

    void postTransferCleanup();

    void destroy();
}
