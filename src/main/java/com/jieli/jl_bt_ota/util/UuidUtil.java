package com.jieli.jl_bt_ota.util;

import java.util.UUID;

/**
 * UUID工具
 */
public class UuidUtil {

    /**
     * The 16-bit part of a UUID ("0x2902"), or the whole UUID when it is not on the Bluetooth base.
     */
    public static String read16BitUUID(UUID uuid) {
        if (uuid == null) return null;
        String text = uuid.toString();
        if (text.startsWith("0000") && text.endsWith("-0000-1000-8000-00805f9b34fb")) {
            return "0x" + text.substring(4, 8);
        }
        return text;
    }

    public static boolean equalUUID(UUID a, UUID b) {
        return a != null && a.equals(b);
    }
}
