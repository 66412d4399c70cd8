/*
 * Immutable holder that GattTask.createConnectTask builds for a CONNECT task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;

/** CONNECT: the device and the transport passed to connectGatt. */
public class ConnectParam {
    private final BluetoothDevice mTargetBtDevice;
    /**
     * An int such as a GattLinkParam.TransportEnum value; it is stored as given, with no range
     * check.
     */
    private final int mTargetTransport;

    public ConnectParam(BluetoothDevice targetBtDevice, int targetTransport) {
        mTargetBtDevice = targetBtDevice;
        mTargetTransport = targetTransport;
    }

    public final BluetoothDevice getTargetBtDevice() {
        return mTargetBtDevice;
    }

    public final int getTargetTransport() {
        return mTargetTransport;
    }
}
