package com.jieli.jl_bt_ota.constant;

import java.util.UUID;

/**
 * 蓝牙常量: the OTA service of the device and the engine's switches.
 */
public class BluetoothConstant {
    /** The device's OTA service, with a write (no response) and a notify characteristic. */
    public static final UUID UUID_SERVICE = UUID.fromString("6f7a0001-52b1-4b7e-9d3c-0a4e5b6c7d80");
    public static final UUID UUID_WRITE = UUID.fromString("6f7a0002-52b1-4b7e-9d3c-0a4e5b6c7d80");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("6f7a0003-52b1-4b7e-9d3c-0a4e5b6c7d80");
    /** The standard Client Characteristic Configuration descriptor. */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Send results are handed to their callbacks on the main thread. */
    public static boolean IS_CALLBACK_IN_MAIN = true;
    /** Logs each step of the BLE send queue. */
    public static boolean IS_LOG_BLE_SEND = false;
}
