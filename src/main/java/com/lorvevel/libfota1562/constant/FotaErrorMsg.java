/*
 * Maps an update error to the text handed to listeners, through one static switch that keeps no
 * state.
 */
package com.lorvevel.libfota1562.constant;

/** The text told to listeners for each error. */
public class FotaErrorMsg {
    public static String findErrorMsg(FotaErrorEnum errorEnum) {
        switch (errorEnum) {
            case EXCEPTION: return "Exception";
            case BATTERY_LOW: return "Battery level is lower than the threshold";
            case INTERRUPTED: return "FOTA interrupted";
            case USER_CANCELLED: return "Cancelled by user";
            case DEVICE_CANCELLED_FOTA_FAIL: return "The device cancelled the FOTA";
            case ABNORMALLY_DISCONNECTED: return "Abnormally disconnected";
            case PARTNER_NOT_FOUND: return "Partner not found";
            case FILESYSTEM_SIZE_FAIL: return "File system image is larger than its partition";
            case ERROR_SHA256: return "SHA-256 mismatch";
            case RESPONSE_TIMEOUT: return "No response in time";
            case COMMAND_FAIL: return "Command failed";
            // Eight of the nineteen values have no case of their own and land here: RHO_FAIL,
            // UNEXPECTED_RHO, COMMIT_FAIL, UNKNOWN and four of the device-cancel reasons. A null
            // argument throws NullPointerException at the switch.
            default: return "Unknown Error";
        }
    }
}
