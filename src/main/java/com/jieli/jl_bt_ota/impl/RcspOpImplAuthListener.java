/*
 * Routes authentication results from RcspAuth into the owning RcspOpImpl. On success it marks the
 * device authenticated in the device status manager and then hands off to the success handler. On
 * failure it clears that flag, reports an OTA error built from code 20481 plus the reported code
 * and message, and then signals that initialization failed. The init-result callback only logs.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * 认证监听器
 */
class RcspOpImplAuthListener implements RcspAuth.OnRcspAuthListener {
    public final RcspOpImpl rcspOpImpl;

    public RcspOpImplAuthListener(RcspOpImpl rcspOpImpl) {
        this.rcspOpImpl = rcspOpImpl;
    }

    @Override
    public void onAuthSuccess(BluetoothDevice bluetoothDevice) {
        RcspOpImpl.getDeviceStatusManager(this.rcspOpImpl).updateDeviceIsAuth(bluetoothDevice, true);
        RcspOpImpl.handleAuthSuccess(this.rcspOpImpl, bluetoothDevice);
    }

    @Override
    public void onAuthFailed(BluetoothDevice bluetoothDevice, int i, String str) {
        RcspOpImpl.getDeviceStatusManager(this.rcspOpImpl).updateDeviceIsAuth(bluetoothDevice, false);
        RcspOpImpl.getRcspCallbackManager(this.rcspOpImpl).onRcspError(bluetoothDevice, OTAError.buildError(20481, i, str));
        // The error is reported before the failed init result, so listeners get the cause first.
        RcspOpImpl.getRcspCallbackManager(this.rcspOpImpl).onRcspInit(bluetoothDevice, false);
    }

    @Override
    public void onInitResult(boolean z) {
        JL_Log.d(RcspOpImpl.getTag(this.rcspOpImpl), "onInitResult", "" + z);
    }
}
