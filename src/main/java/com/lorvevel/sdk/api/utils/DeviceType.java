package com.lorvevel.sdk.api.utils;

/**
 * The kind of device: the common control maps the device's type id and version to EARBUDS or
 * HEADSET; a chip name naming a speaker or a dongle overrides it.
 */
public enum DeviceType {
    UNKNOWN,
    HEADSET,
    EARBUDS,
    SPEAKER,
    DONGLE;

    public String getName() {
        return name();
    }
}
