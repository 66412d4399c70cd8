package com.lorvevel.libfota155x.constant;

/**
 * Why an update stopped; listeners receive the ordinal, which the SDK maps to its FotaStatus failure
 * by position: the first seventeen follow that order, the rest map to EXCEPTION.
 */
public enum FotaErrorEnum {
    EXCEPTION,
    USER_CANCELLED,
    INTERRUPTED,
    ABNORMALLY_DISCONNECTED,
    BATTERY_LOW,
    FOTA_BIN_FILE_SIZE_TOO_LARGE,
    COMMAND_FAIL,
    RESPONSE_TIMEOUT,
    RHO_FAIL,
    UNEXPECTED_RHO,
    COMMIT_FAIL,
    DEVICE_CANCELLED,
    DEVICE_CANCELLED_FOTA_FAIL,
    DEVICE_CANCELLED_FOTA_TIMEOUT,
    DEVICE_CANCELLED_PARTNER_LOSS,
    DEVICE_CANCELLED_FOTA_NOT_ALLOWED,
    DEVICE_CANCELLED_UNKNOWN_REASON,
    UNKNOWN,
    WRONG_PARTITION_ADDR
}
