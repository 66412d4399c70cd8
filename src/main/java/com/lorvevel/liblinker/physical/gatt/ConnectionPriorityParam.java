/*
 * Immutable holder that GattTask.createSetConnectionPriorityTask builds from its priority
 * argument, stored without any range check.
 */
package com.lorvevel.liblinker.physical.gatt;

/** SET_CONNECTION_PRIORITY: a BluetoothGatt.CONNECTION_PRIORITY_* value. */
public class ConnectionPriorityParam {
    private final int mTargetConnectionPriority;

    public ConnectionPriorityParam(int targetConnectionPriority) {
        mTargetConnectionPriority = targetConnectionPriority;
    }

    public final int getTargetConnectionPriority() {
        return mTargetConnectionPriority;
    }
}
