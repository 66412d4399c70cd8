/*
 * Fans out Bluetooth assistant events, such as adapter, discovery, connection, A2DP and HFP
 * status, to every registered OnBtAssistantCallback. Each public on* method captures its arguments
 * in a lambda and hands it to dispatch. dispatch then calls the matching private notify* helper
 * once per listener, on the main thread, in registration order. When no listener is registered,
 * nothing is called.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;

/**
 * 蓝牙助手监听分发管理工具
 */
public class BtAssistantCallbackManager extends BaseCallbackHelper<OnBtAssistantCallback> {

    /**
     * The device and status are captured by the lambda, so a dispatch posted from a background
     * thread still delivers the values passed at call time.
     */
    public void onA2dpStatus(BluetoothDevice device, int status) {
        dispatch(callback -> notifyA2dpStatus(device, status, callback));
    }

    /**
     * The same two flags reach every listener, for classic Bluetooth or BLE alike.
     */
    public void onAdapterStatus(boolean bEnabled, boolean classicBluetooth) {
        dispatch(callback -> notifyAdapterStatus(bEnabled, classicBluetooth, callback));
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        dispatch(callback -> notifyBtDeviceConnection(device, status, callback));
    }

    /**
     * Called once per scan result, so listeners receive each discovered device separately with its
     * parsed scan data.
     */
    public void onDiscovery(BluetoothDevice device, BleScanMessage message) {
        dispatch(callback -> notifyDiscovery(device, message, callback));
    }

    public void onDiscoveryStatus(boolean classicBluetooth, boolean bStart) {
        dispatch(callback -> notifyDiscoveryStatus(classicBluetooth, bStart, callback));
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
        dispatch(callback -> notifyHfpStatus(device, status, callback));
    }

    /**
     * Each notify* helper takes the listener last and only forwards to the same-named method. This
     * keeps each lambda a one-line adapter for ICallbackHandler.
     */
    private static void notifyA2dpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onA2dpStatus(device, status);
    }

    private static void notifyAdapterStatus(boolean bEnabled, boolean classicBluetooth, OnBtAssistantCallback callback) {
        callback.onAdapterStatus(bEnabled, classicBluetooth);
    }

    private static void notifyBtDeviceConnection(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onBtDeviceConnection(device, status);
    }

    private static void notifyDiscovery(BluetoothDevice device, BleScanMessage message, OnBtAssistantCallback callback) {
        callback.onDiscovery(device, message);
    }

    private static void notifyDiscoveryStatus(boolean classicBluetooth, boolean bStart, OnBtAssistantCallback callback) {
        callback.onDiscoveryStatus(classicBluetooth, bStart);
    }

    private static void notifyHfpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onHfpStatus(device, status);
    }
}
