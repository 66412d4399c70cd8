/*
 * Holds the settings of one OTA run as plain mutable fields, with getters and setters that check
 * nothing. createDefault returns PREFER_BLE priority, every flag false, and no firmware path or
 * data.
 */
package com.jieli.jl_bt_ota.model;

/**
 * OTA配置
 */
public class BluetoothOTAConfigure {
    public static final int PREFER_BLE = 0;
    public static final int PREFER_SPP = 1;
    /**
     * Defaults to PREFER_BLE; setPriority stores any int, so values other than the two constants
     * are kept as given.
     */
    private int priority = PREFER_BLE;
    private boolean useReconnect;
    private boolean useJLServer;
    private boolean needChangeMtu;
    private boolean useAuthDevice;
    private String firmwareFilePath;
    /**
     * Holds the caller's array itself, not a copy, so changes the caller makes after
     * setFirmwareFileData show through here.
     */
    private byte[] firmwareFileData;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    /**
     * @return 0 BLE, 1 SPP
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isUseReconnect() {
        return useReconnect;
    }

    public void setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
    }

    public boolean isUseJLServer() {
        return useJLServer;
    }

    public void setUseJLServer(boolean useJLServer) {
        this.useJLServer = useJLServer;
    }

    public boolean isNeedChangeMtu() {
        return needChangeMtu;
    }

    public void setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
    }

    public boolean isUseAuthDevice() {
        return useAuthDevice;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public void setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
    }

    /**
     * The firmware in memory, used when no file is at the path; null when none is given.
     */
    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }

    @Override
    public String toString() {
        // Leaves out useJLServer, needChangeMtu and the firmware bytes, so a printed configure
        // does not show them.
        return "BluetoothOTAConfigure{priority=" + priority + ", useReconnect=" + useReconnect
                + ", useAuthDevice=" + useAuthDevice + ", firmwareFilePath='" + firmwareFilePath + "'}";
    }
}
