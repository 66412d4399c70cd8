/*
 * Listener contract the BLE helper uses to report connection states, connect failures, incoming
 * notification data and MTU changes.
 */
package tech.ralrivan.jl_bt_ota

import android.bluetooth.BluetoothDevice

interface BleEventCallback {
    fun onBleConnection(device: BluetoothDevice, status: Int)
    fun onBleConnectFailed(status: Int)
    fun onDataReceived(device: BluetoothDevice, data: ByteArray?)
    fun onBleMtuChanged(device: BluetoothDevice, mtu: Int, status: Int)
}
