package com.jieli.jl_bt_ota.impl.bt;

import android.content.Context;

/**
 * 经典蓝牙(BR/EDR)配置: between the adapter base and the BLE layer; turns the adapter's on and off
 * into onBluetoothStateChanged for the layers above.
 */
class BluetoothBreProfiles extends BluetoothBase {

    public BluetoothBreProfiles(Context context) {
        super(context);
    }

    @Override
    public void notifyAdapterStatus(boolean z) {
        super.notifyAdapterStatus(z);
        onBluetoothStateChanged(z);
    }

    public void onBluetoothStateChanged(boolean isOpen) {
    }
}
