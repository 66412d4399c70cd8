package com.lorvevel.sdk.api.utils;

/**
 * The state of a firmware update as the FOTA controls report it. The failures come first, in the
 * order of libfota1568's LorvevelFotaErrorEnum, so that getEnum maps a failure's ordinal to them.
 */
public enum FotaStatus {
    EXCEPTION,
    USER_CANCELED,
    INTERRUPTED,
    ABNORMALLY_DISCONNECTED,
    BATTERY_LEVEL_LOW,
    FOTA_BIN_FILE_SIZE_TOO_LARGE,
    CMD_RETRY_FAIL,
    PING_FAIL,
    RHO_FAIL,
    UNEXPECTED_RHO,
    COMMIT_FAIL,
    DEVICE_CANCELLED,
    DEVICE_CANCELLED_FOTA_FAIL,
    DEVICE_CANCELLED_FOTA_TIMEOUT,
    DEVICE_CANCELLED_PARTNER_LOSS,
    DEVICE_CANCELLED_FOTA_NOT_ALLOWED,
    CANCELED_BY_DEVICE_UNKNOWN_REASON,
    STATUS_UNKNOWN,
    STATUS_STARTED,
    STATUS_READY_TO_UPDATE_FILESYSTEM,
    STATUS_REBOOT,
    STATUS_AUTO_REBOOT,
    STATUS_SUCCEED,
    FOTA_START_FAIL,
    FOTA_BIN_FILE_NOT_FOUND;

    /**
     * The failure of the given error ordinal; EXCEPTION for one outside the failures.
     */
    public static FotaStatus getEnum(int errorOrdinal) {
        if (errorOrdinal < 0 || errorOrdinal > CANCELED_BY_DEVICE_UNKNOWN_REASON.ordinal()) {
            return EXCEPTION;
        }
        return values()[errorOrdinal];
    }
}
