/*
 * Immutable holder of a descriptor write: the characteristic, the UUID of the descriptor under it,
 * and the bytes to write.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/** WRITE_DESCRIPTOR: the characteristic, its descriptor's UUID and the value written. */
public class WriteDescriptorParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    /**
     * A descriptor UUID such as UuidTable.SPEC_GATT_DESCRIPTOR_UUID, the Client Characteristic
     * Configuration descriptor.
     */
    private final UUID mTargetUuid;
    private final byte[] mTargetValue;

    public WriteDescriptorParam(BluetoothGattCharacteristic targetCharacteristic, UUID targetUuid, byte[] targetValue) {
        mTargetCharacteristic = targetCharacteristic;
        mTargetUuid = targetUuid;
        // The value array is kept by reference, not copied.
        mTargetValue = targetValue;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final UUID getTargetUuid() {
        return mTargetUuid;
    }

    public final byte[] getTargetValue() {
        return mTargetValue;
    }
}
