/*
 * Turns the connection status codes the Bluetooth stack reports into readable names for logs and
 * error messages.
 */
package com.jieli.jl_bt_ota.constant;

/**
 * GATT状态码: the connection statuses the stack reports, and their names.
 */
public class GattError {
    /**
     * Zero is success; the other codes here name why a link failed or was closed.
     */
    public static final int GATT_SUCCESS = 0;
    public static final int GATT_CONN_TIMEOUT = 0x08;
    public static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    public static final int GATT_CONN_FAIL_ESTABLISH = 0x3E;
    /** The stack's generic error; the framework keeps its own constant hidden. */
    public static final int GATT_ERROR = 0x85;
    public static final int GATT_FAILURE = 0x101;

    /**
     * Known codes map to fixed names. Any other value falls to the default, so 0x22 gives "UNKNOWN
     * (34)", with the code printed in decimal.
     */
    public static String parseConnectionError(int error) {
        switch (error) {
            case GATT_SUCCESS:
                return "SUCCESS";
            case GATT_CONN_TIMEOUT:
                return "GATT CONN TIMEOUT";
            case GATT_CONN_TERMINATE_PEER_USER:
                return "GATT CONN TERMINATE PEER USER";
            case GATT_CONN_TERMINATE_LOCAL_HOST:
                return "GATT CONN TERMINATE LOCAL HOST";
            case GATT_CONN_FAIL_ESTABLISH:
                return "GATT CONN FAIL ESTABLISH";
            case GATT_ERROR:
                return "GATT ERROR";
            case GATT_FAILURE:
                return "GATT FAILURE";
            default:
                return "UNKNOWN (" + error + ")";
        }
    }
}
