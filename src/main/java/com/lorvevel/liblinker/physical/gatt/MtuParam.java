/*
 * Immutable holder GattTask.createSetMtuTask builds; the MTU is stored unchecked.
 */
package com.lorvevel.liblinker.physical.gatt;

/** SET_MTU: the MTU requested. */
public class MtuParam {
    private final int mTargetMTU;

    public MtuParam(int targetMTU) {
        mTargetMTU = targetMTU;
    }

    public final int getTargetMTU() {
        return mTargetMTU;
    }
}
