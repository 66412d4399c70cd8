/*
 * Callbacks that GattListenerMgr passes on to every registered listener, covering connection
 * changes, characteristic notifications, service discovery, MTU and RSSI results, task failures
 * and timeouts, readiness and reconnection.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattListener {
    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean state, int status);

    void onGattConnected(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onGattFailed(BluetoothGatt gatt, String task, int error);

    void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onGattServicesDiscovered(BluetoothGatt gatt, int status);

    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onGattTaskTimeout(BluetoothGatt gatt, String task, int error);

    void onGattTxRxInitialized(BluetoothGatt gatt);

    void onGattWaitingReady();

    void onGattReadyToReconnect(String address);
}
