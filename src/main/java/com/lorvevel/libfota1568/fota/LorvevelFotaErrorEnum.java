package com.lorvevel.libfota1568.fota;

/**
 * Why an update stopped. The SDK maps these to its FOTA status by ordinal, so the order is kept.
 */
public enum LorvevelFotaErrorEnum {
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
    Device_Cancelled_FOTA_FAIL,
    Device_Cancelled_FOTA_TIMEOUT,
    Device_Cancelled_PartnerLoss,
    Device_Cancelled_FOTA_NOT_ALLOWED,
    FotaCanceled_ByDevice_UnKnownReason
}
