/*
 * Maps an error to the text listeners are told. Only some errors have their own text. The
 * DEVICE_CANCELLED errors, UNEXPECTED_RHO and UNKNOWN all fall to the default text.
 */
package com.lorvevel.libfota155x.constant;

/** The text told to listeners for each error. */
public class FotaErrorMsg {
    public static String findErrorMsg(FotaErrorEnum errorEnum) {
        switch (errorEnum) {
            case EXCEPTION: return "Exception";
            case BATTERY_LOW: return "Battery level is lower than the threshold";
            case INTERRUPTED: return "FOTA interrupted";
            case USER_CANCELLED: return "Cancelled by user";
            case ABNORMALLY_DISCONNECTED: return "Abnormally disconnected";
            case COMMIT_FAIL: return "Commit failed";
            case RHO_FAIL: return "Role switch failed";
            case FOTA_BIN_FILE_SIZE_TOO_LARGE: return "FOTA bin file is larger than the partition";
            case WRONG_PARTITION_ADDR: return "Wrong partition address";
            case RESPONSE_TIMEOUT: return "No response in time";
            case COMMAND_FAIL: return "Command failed";
            // A null errorEnum never gets here, because switching on a null enum throws
            // NullPointerException.
            default: return "Unknown Error";
        }
    }
}
