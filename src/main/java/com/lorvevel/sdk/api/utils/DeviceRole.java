package com.lorvevel.sdk.api.utils;

/**
 * A device's role: a single device (MASTER, or SLAVE under another), or the agent (TWS_MASTER) and
 * partner (TWS_SLAVE) of a pair.
 */
public enum DeviceRole {
    MASTER,
    SLAVE,
    TWS_MASTER,
    TWS_SLAVE
}
