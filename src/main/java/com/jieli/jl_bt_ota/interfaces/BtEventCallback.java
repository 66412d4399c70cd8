package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙事件回调: the OTA engine's events for its user, who overrides what it needs.
 */
public abstract class BtEventCallback {
    /**
     * @param status 0 and 2 disconnected, 1 and 4 connected, 3 connecting
     */
    public void onConnection(BluetoothDevice device, int status) {
    }
}
