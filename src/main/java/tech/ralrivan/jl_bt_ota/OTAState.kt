/*
 * States reported to JLOtaPlugin over a connection and upgrade run.
 */
package tech.ralrivan.jl_bt_ota

enum class OTAState {
    IDLE, CONNECTING, CONNECTED, DISCONNECTED, OTA_START, OTA_STOP, OTA_PROGRESS, OTA_ERROR, OTA_CANCEL
}
