/*
 * Receives SPP link status changes and incoming data bytes from SppHelper.
 */
package tech.ralrivan.jl_bt_ota

import android.bluetooth.BluetoothDevice

interface SppEventCallback {
    fun onSppConnection(device: BluetoothDevice, status: Int)
    fun onSppDataReceived(device: BluetoothDevice, data: ByteArray)
}
