package com.lorvevel.sdk.api.ota;

/**
 * What a firmware update is to do: the package type, one device or both of a pair, the .bin
 * files of the left and right device, the mode and the lowest battery level it may start at.
 */
public class FotaSettings {

    public enum FotaTargetEnum {
        Single,
        Dual
    }

    public enum FotaTypeEnum {
        Typical,
        SpecialUpgrade
    }

    public enum FotaModeEnum {
        Active,
        Background,
        Adaptive
    }

    private final FotaTypeEnum fotaType;
    private final FotaTargetEnum fotaTarget;
    private final String leftBinFilePath;
    private final String rightBinFilePath;
    private FotaModeEnum fotaMode = FotaModeEnum.Active;
    private int batteryLevelThrd;
    private int partialReadFlashLengthKB = 512;

    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String leftBinFilePath, String rightBinFilePath) {
        this.fotaType = fotaType;
        this.fotaTarget = fotaTarget;
        this.leftBinFilePath = leftBinFilePath;
        this.rightBinFilePath = rightBinFilePath;
    }

    public FotaTypeEnum getFotaType() {
        return fotaType;
    }

    public FotaTargetEnum getFotaTarget() {
        return fotaTarget;
    }

    public String getLeftBinFilePath() {
        return leftBinFilePath;
    }

    public String getRightBinFilePath() {
        return rightBinFilePath;
    }

    public FotaModeEnum getFotaMode() {
        return fotaMode;
    }

    public void setFotaMode(FotaModeEnum fotaMode) {
        this.fotaMode = fotaMode;
    }

    /**
     * A background or adaptive update runs while the device is in use.
     */
    public boolean isBackgroundFOTA() {
        return fotaMode != FotaModeEnum.Active;
    }

    public int getBatteryLevelThrd() {
        return batteryLevelThrd;
    }

    public void setBatteryLevelThrd(int batteryLevelThrd) {
        this.batteryLevelThrd = batteryLevelThrd;
    }

    /**
     * How much of the flash the update reads back at a time, in KB (the FOTA manager's default).
     */
    public int getPartialReadFlashLengthKB() {
        return partialReadFlashLengthKB;
    }

    @Override
    public String toString() {
        return "FotaSettings{type=" + fotaType + ", target=" + fotaTarget + ", mode=" + fotaMode
                + ", left=" + leftBinFilePath + ", right=" + rightBinFilePath
                + ", batteryLevelThrd=" + batteryLevelThrd + "}";
    }
}
