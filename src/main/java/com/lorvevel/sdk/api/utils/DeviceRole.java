package com.lorvevel.sdk.api.utils;

/**
 * A device's role: a single device, or the agent (TWS_MASTER) and partner (TWS_SLAVE) of a pair.
 */
public enum DeviceRole {
    MASTER,
    TWS_MASTER,
    TWS_SLAVE
}
