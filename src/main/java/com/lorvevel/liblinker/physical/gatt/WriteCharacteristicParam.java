/*
 * Immutable holder GattTask.createWriteCharacteristicTask builds for a WRITE_CHARACTERISTIC task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/** WRITE_CHARACTERISTIC: the characteristic and the bytes written to it. */
public class WriteCharacteristicParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    /**
     * Shares the caller's array: getTargetData returns that same array, so a change made by either
     * side after construction is seen by both.
     */
    private final byte[] mTargetData;

    public WriteCharacteristicParam(BluetoothGattCharacteristic targetCharacteristic, byte[] targetData) {
        mTargetCharacteristic = targetCharacteristic;
        mTargetData = targetData;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final byte[] getTargetData() {
        return mTargetData;
    }
}
