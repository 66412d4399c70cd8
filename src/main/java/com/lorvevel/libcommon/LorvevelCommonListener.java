package com.lorvevel.libcommon;

/**
 * Results of LorvevelCommonMgr's reads, registered by name through addListener.
 */
public interface LorvevelCommonListener {
    /** A command was answered with status 0; message names it. */
    void OnRespSuccess(String message);

    /** An available relay destination the device reported: its type and id. */
    void onNotifyAvailableDstId(byte typeID, byte typeVersion);

    void onNotifyReadChipName(boolean success, String chipName);

    /** The connected earbud's role byte (0x40 for the agent). */
    void onNotifyReadDeviceRole(boolean success, byte deviceRole);

    void onNotifyReadDeviceType(byte typeID, byte typeVersion);

    void onNotifyReadNvdmVersion(boolean success, byte nvkeyStatus);

    /** The device did not answer a command in time. */
    void onResponseTimeout();

    /** A command failed while the manager stops on failures; the rest were dropped. */
    void onStopped(String message);
}
