package com.lorvevel.liblogdump.offlinedump;

/**
 * Dump regions of the device; the ordinal is the region_type sent in region queries.
 */
public enum DumpTypeEnum {
    Mini_Dump,
    Exception_Log,
    Offline_Log
}
