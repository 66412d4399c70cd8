/*
 * The bearer a LinkParam names: SppLinkParam passes SPP, GattLinkParam GATT_LE.
 */
package com.lorvevel.liblinker.constant;

public enum LinkTypeEnum {
    SPP,
    GATT_LE,
    UNKNOWN
}
