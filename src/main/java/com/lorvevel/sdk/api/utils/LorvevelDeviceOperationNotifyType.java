package com.lorvevel.sdk.api.utils;

/**
 * Data notifications of device operations (libmmi1562: race 0x2C86, the id in bytes 6-7).
 */
public enum LorvevelDeviceOperationNotifyType {
    NOTIFY_PAIRING_MODE_STATE(0x0001),
    NOTIFY_DEVICE_LINK_STATUS(0x0002);

    private final int value;

    LorvevelDeviceOperationNotifyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
