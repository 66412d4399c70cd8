/*
 * Immutable holder GattTask.createSetNotificationTask builds, keeping its own gatt reference
 * alongside the characteristic and the wanted notification state.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** SET_NOTIFICATION: the characteristic and whether notifications are turned on. */
public class NotificationParam {
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    /**
     * True to turn notifications on, false to turn them off, as passed in the factory's enable
     * argument.
     */
    private final boolean mTargetState;

    public NotificationParam(BluetoothGatt gatt, BluetoothGattCharacteristic targetCharacteristic, boolean targetState) {
        mGatt = gatt;
        mTargetCharacteristic = targetCharacteristic;
        mTargetState = targetState;
    }

    public final BluetoothGatt getGatt() {
        return mGatt;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final boolean getTargetState() {
        return mTargetState;
    }
}
