package com.lorvevel.liblinker.constant;

import java.util.UUID;

public class UuidTable {
    /** The Serial Port Profile's service class UUID. */
    public static final UUID LORVEVEL_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final UUID SPEC_GATT_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** The RACE service over GATT and its Tx (phone writes) and Rx (device notifies) characteristics. */
    public static final UUID LORVEVEL_GATT_SERVICE_UUID = UUID.fromString("46ce1de3-e0d5-4ff3-8643-2d159769e946");
    public static final UUID LORVEVEL_GATT_TX_UUID = UUID.fromString("18b98d63-6c1d-4438-984b-0062fb752056");
    public static final UUID LORVEVEL_GATT_RX_UUID = UUID.fromString("b0721921-5d6a-4ba2-9cce-b1792fd6f50e");
}
