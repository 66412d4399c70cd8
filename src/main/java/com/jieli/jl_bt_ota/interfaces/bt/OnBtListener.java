/*
 * Receives each device's connection changes and the raw bytes it sends.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接与数据监听
 */
public interface OnBtListener {
    void onConnection(BluetoothDevice device, int status);

    void onReceivedData(BluetoothDevice device, byte[] data);
}
