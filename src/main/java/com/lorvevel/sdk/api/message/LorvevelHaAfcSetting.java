/*
 * Immutable pair of AFC switches, one per side; the constructor takes the left value first, and
 * two getters read them.
 */
package com.lorvevel.sdk.api.message;

/**
 * Hearing aid AFC on or off on each side.
 */
public class LorvevelHaAfcSetting {
    private boolean leftAfcOnOff;
    private boolean rightAfcOnOff;

    public LorvevelHaAfcSetting(boolean leftAfcOnOff, boolean rightAfcOnOff) {
        this.leftAfcOnOff = leftAfcOnOff;
        this.rightAfcOnOff = rightAfcOnOff;
    }

    public boolean getLeftAfcOnOff() {
        return leftAfcOnOff;
    }

    public boolean getRightAfcOnOff() {
        return rightAfcOnOff;
    }
}
