/*
 * Records one linked device's change of link status. Address and name are fixed at construction as
 * raw byte arrays, and the getters return those same arrays.
 */
package com.lorvevel.sdk.api.message;

/**
 * A linked device: its old and new link status, address and name.
 */
public class LorvevelLinkDeviceStatus {
    private byte oldStatus;
    private byte newStatus;
    private byte[] address;
    private byte[] name;

    public LorvevelLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.address = address;
        this.name = name;
    }

    public byte getOldStatus() {
        return oldStatus;
    }

    public byte getNewStatus() {
        return newStatus;
    }

    public byte[] getAddress() {
        return address;
    }

    public byte[] getName() {
        return name;
    }

    /**
     * The two status bytes are the only values that can change after construction, so an entry can
     * be updated in place without being rebuilt.
     */
    public void setOldStatus(byte oldStatus) {
        this.oldStatus = oldStatus;
    }

    public void setNewStatus(byte newStatus) {
        this.newStatus = newStatus;
    }
}
