/*
 * Reports adapter, discovery and device connection changes, and A2DP and HFP profile states, to
 * one listener; the classicBluetooth flag marks adapter and discovery events that concern classic
 * Bluetooth.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.BleScanMessage;

/**
 * 蓝牙助手回调
 */
public interface OnBtAssistantCallback {
    void onA2dpStatus(BluetoothDevice device, int status);

    void onAdapterStatus(boolean bEnabled, boolean classicBluetooth);

    void onBtDeviceConnection(BluetoothDevice device, int status);

    void onDiscovery(BluetoothDevice device, BleScanMessage message);

    void onDiscoveryStatus(boolean classicBluetooth, boolean bStart);

    void onHfpStatus(BluetoothDevice device, int status);
}
