/*
 * Gives each OTA failure an int code and turns codes into BaseError values, supplying an English
 * default message when none is given. Both shorter buildError overloads end in the three-argument
 * one, with sub code 0.
 */
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * OTA错误码 and the errors built from them.
 */
public class OTAError {
    public static final int ERR_INVALID_PARAMETER = 0x1001;
    public static final int ERR_DEVICE_NOT_CONNECTED = 0x2001;
    public static final int ERR_DEVICE_DISCONNECTED = 0x2002;
    public static final int ERR_OTA_IN_PROGRESS = 0x3001;
    public static final int ERR_DEVICE_RESPONSE = 0x3002;
    public static final int ERR_UPGRADE_FAILED = 0x3003;
    public static final int ERR_READ_DATA_OVER_LIMIT = 0x4004;
    public static final int ERR_AUTH_FAILED = 0x5001;
    public static final int ERR_FILE_NOT_FOUND = 0x5004;
    public static final int ERR_FILE_NO_DATA = 0x5005;
    public static final int ERR_READ_FILE = 0x5006;

    public static BaseError buildError(int code) {
        // Uses the table's text, for example: buildError(ERR_FILE_NO_DATA) gives
        // BaseError{code=20485, subCode=0, message='No firmware file or data.'}.
        return buildError(code, 0, getMessage(code));
    }

    /**
     * Passing null as the message gives the same result as buildError(code).
     */
    public static BaseError buildError(int code, String message) {
        return buildError(code, 0, message);
    }

    public static BaseError buildError(int code, int subCode, String message) {
        // Only a null message is replaced by the default; an empty string is kept as it is.
        return new BaseError(code, subCode, message == null ? getMessage(code) : message);
    }

    private static String getMessage(int code) {
        switch (code) {
            case ERR_INVALID_PARAMETER:
                return "Invalid parameter.";
            case ERR_DEVICE_NOT_CONNECTED:
                return "Device is not connected.";
            case ERR_DEVICE_DISCONNECTED:
                return "Device disconnected during the upgrade.";
            case ERR_OTA_IN_PROGRESS:
                return "OTA is in progress.";
            case ERR_DEVICE_RESPONSE:
                return "Device refused the command.";
            case ERR_UPGRADE_FAILED:
                return "Device reported a failed upgrade.";
            case ERR_READ_DATA_OVER_LIMIT:
                return "Requested data lies outside the firmware.";
            case ERR_AUTH_FAILED:
                return "Device authentication failed.";
            case ERR_FILE_NOT_FOUND:
                return "Firmware file not found.";
            case ERR_FILE_NO_DATA:
                return "No firmware file or data.";
            case ERR_READ_FILE:
                return "Failed to read the firmware file.";
            // Any code missing from the table, such as 0, gets this text.
            default:
                return "Unknown error.";
        }
    }
}
