/*
 * Receives a BLE link's connection and device-switch events together with the GATT client events
 * forwarded to it; every method is abstract, so an implementer supplies each one.
 */
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Ble事件监听
 */
public interface OnBtBleListener {
    void onBleConnection(BluetoothDevice device, int status);

    void onSwitchBleDevice(BluetoothDevice device);

    /**
     * This overload carries no value, so the bytes have to be taken from the characteristic; the
     * next one receives them as a separate array, as the Android 13 stack delivers them.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * The same split holds for reads: one form with the value handed over separately, one without;
     * status is the GATT status of the read.
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * The status comes before the value here, the reverse of onCharacteristicRead's order, as in
     * the platform callback.
     */
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onConnectionUpdatedCallback(BluetoothGatt gatt, int interval, int latency, int timeout, int status);

    void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
