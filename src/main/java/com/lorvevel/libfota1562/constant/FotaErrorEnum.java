package com.lorvevel.libfota1562.constant;

/** Why an update stopped; listeners receive the ordinal. */
public enum FotaErrorEnum {
    UNKNOWN,
    EXCEPTION,
    BATTERY_LOW,
    INTERRUPTED,
    USER_CANCELLED,
    DEVICE_CANCELLED_FOTA_FAIL,
    ABNORMALLY_DISCONNECTED,
    PARTNER_NOT_FOUND,
    FILESYSTEM_SIZE_FAIL,
    ERROR_SHA256,
    RESPONSE_TIMEOUT,
    COMMAND_FAIL
}
