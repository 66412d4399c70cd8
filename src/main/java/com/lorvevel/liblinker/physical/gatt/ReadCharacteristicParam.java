/*
 * Immutable holder GattTask.createReadCharacteristicTask builds for a READ_CHARACTERISTIC task; it
 * keeps the characteristic reference as given, with no null check.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/** READ_CHARACTERISTIC: the characteristic read. */
public class ReadCharacteristicParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;

    public ReadCharacteristicParam(BluetoothGattCharacteristic targetCharacteristic) {
        mTargetCharacteristic = targetCharacteristic;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }
}
