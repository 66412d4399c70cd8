package com.lorvevel.libfota155x.constant;

/** Why an update stopped; listeners receive the ordinal. */
public enum FotaErrorEnum {
    UNKNOWN,
    EXCEPTION,
    BATTERY_LOW,
    INTERRUPTED,
    USER_CANCELLED,
    ABNORMALLY_DISCONNECTED,
    COMMIT_FAIL,
    RHO_FAIL,
    FOTA_BIN_FILE_SIZE_TOO_LARGE,
    WRONG_PARTITION_ADDR,
    RESPONSE_TIMEOUT,
    COMMAND_FAIL
}
