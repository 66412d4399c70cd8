/*
 * Reports whether bytes sent to one characteristic of a device's service went through, with those
 * bytes.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Ble发送数据结果回调
 */
public interface OnBleSendDataCallback {
    void onResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean result, byte[] data);
}
