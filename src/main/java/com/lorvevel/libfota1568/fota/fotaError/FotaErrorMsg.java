/*
 * Maps each LorvevelFotaErrorEnum value to a short message for display.
 */
package com.lorvevel.libfota1568.fota.fotaError;

import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;

/**
 * Readable text for each FOTA error.
 */
public class FotaErrorMsg {
    public static String findErrorMsg(LorvevelFotaErrorEnum error) {
        // A null error throws NullPointerException at the switch.
        switch (error) {
            case USER_CANCELED:
                return "Cancelled by the user";
            case INTERRUPTED:
                return "Interrupted";
            case ABNORMALLY_DISCONNECTED:
                return "Disconnected during the update";
            case BATTERY_LEVEL_LOW:
                return "Battery level too low";
            case FOTA_BIN_FILE_SIZE_TOO_LARGE:
                return "Firmware file larger than the FOTA partition";
            case CMD_RETRY_FAIL:
                return "No response after retries";
            case PING_FAIL:
                return "No response to ping";
            case RHO_FAIL:
                return "Role handover failed";
            case UNEXPECTED_RHO:
                return "Unexpected role handover";
            case COMMIT_FAIL:
                return "Commit failed";
            case DEVICE_CANCELLED:
            case Device_Cancelled_FOTA_FAIL:
            case Device_Cancelled_FOTA_TIMEOUT:
            case Device_Cancelled_PartnerLoss:
            case Device_Cancelled_FOTA_NOT_ALLOWED:
            case FotaCanceled_ByDevice_UnKnownReason:
                // The six device-cancel values share one message with the constant's name
                // appended: Device_Cancelled_PartnerLoss gives "Cancelled by the device:
                // Device_Cancelled_PartnerLoss".
                return "Cancelled by the device: " + error;
            // EXCEPTION has no case of its own and lands here, as does any value without a case.
            default:
                return "Exception";
        }
    }
}
