package com.lorvevel.sdk.api.utils;

/**
 * The chip family LorvevelConnector derives from the chip name the device reports; the _V3 types
 * follow from the NVDM version, the _DUAL types from a dual-chip name.
 */
public enum ChipType {
    UNKNOWN,
    AB155x,
    AB1562,
    AB1562E,
    AB1565_DUAL,
    AB1565_DUAL_V3,
    AB1568,
    AB1568_V3,
    AB1568_DUAL,
    AB1568_DUAL_V3,
    AB157x,
    AB157x_DUAL,
    AB158x,
    AB158x_DUAL,
    AB159x;

    public String getName() {
        return name();
    }
}
