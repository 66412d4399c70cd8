/*
 * Immutable pair of an on/off flag and an adjustment value; the value is kept even when the switch
 * is off, and its range is not checked.
 */
package com.lorvevel.sdk.api.message;

/**
 * MPO adjustment on or off and its value.
 */
public class LorvevelHaMpoAdjustmentSetting {
    private boolean onOff;
    private int adjustmentValue;

    public LorvevelHaMpoAdjustmentSetting(boolean onOff, int adjustmentValue) {
        this.onOff = onOff;
        this.adjustmentValue = adjustmentValue;
    }

    public boolean getOnOff() {
        return onOff;
    }

    public int getAdjustmentValue() {
        return adjustmentValue;
    }
}
