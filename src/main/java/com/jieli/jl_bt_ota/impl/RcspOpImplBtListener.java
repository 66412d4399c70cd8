/*
 * Passes each Bluetooth connection-state change and each received data packet, with its device and
 * unchanged, to the matching static handler on the owning RcspOpImpl.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;

/**
 * 蓝牙监听器
 */
class RcspOpImplBtListener implements OnBtListener {
    /**
     * Owning instance that every callback is routed to.
     */
    public final RcspOpImpl rcspOpImpl;

    public RcspOpImplBtListener(RcspOpImpl rcspOpImpl) {
        this.rcspOpImpl = rcspOpImpl;
    }

    @Override // com.jieli.jl_bt_ota.interfaces.bt.OnBtListener
    public void onConnection(BluetoothDevice bluetoothDevice, int i) {
        RcspOpImpl.handleConnection(this.rcspOpImpl, bluetoothDevice, i);
    }

    @Override // com.jieli.jl_bt_ota.interfaces.bt.OnBtListener
    public void onReceivedData(BluetoothDevice bluetoothDevice, byte[] bArr) {
        RcspOpImpl.handleReceivedData(this.rcspOpImpl, bluetoothDevice, bArr);
    }
}
