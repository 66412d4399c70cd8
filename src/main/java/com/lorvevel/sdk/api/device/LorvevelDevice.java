package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;

import java.util.Objects;

/**
 * A device the SDK connects to: its address and protocol, and what the controls learn of it.
 * Two devices are equal when they have the same address and protocol (LorvevelSDK keys
 * instances by device).
 */
public class LorvevelDevice {

    private String targetAddr;
    private String relatedDeviceMAC;
    private String deviceMAC;
    private ConnectionProtocol preferredProtocol = ConnectionProtocol.PROTOCOL_SPP;
    private String deviceName;
    private String deviceVid;
    private String devicePid;
    private String deviceMid;
    private String firmwareVer;
    private int batteryInfo = -1;
    private AudioChannel channel = AudioChannel.NONE;
    private DeviceRole role;
    private boolean connectable;

    public String getTargetAddr() {
        return targetAddr;
    }

    public void setTargetAddr(String targetAddr) {
        this.targetAddr = targetAddr;
    }

    public String getRelatedDeviceMAC() {
        return relatedDeviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public ConnectionProtocol getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(ConnectionProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public int getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceVid(String deviceVid) {
        this.deviceVid = deviceVid;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public void setDeviceMid(String deviceMid) {
        this.deviceMid = deviceMid;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LorvevelDevice)) {
            return false;
        }
        LorvevelDevice other = (LorvevelDevice) o;
        return Objects.equals(targetAddr, other.targetAddr) && preferredProtocol == other.preferredProtocol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetAddr, preferredProtocol);
    }
}
