/*
 * Holds one mix-mode setting: a master on/off flag plus a DRC flag, an MFA flag and a gain for
 * each of the left and right sides. The constructor sets every field, and the class has no
 * setters, so an instance stays fixed after construction.
 */
package com.lorvevel.libha.model;

public class HaMixModeParameter {
    private boolean onOff;
    private boolean leftDrcOnOff;
    private boolean leftMfaOnOff;
    private int leftGain;
    private boolean rightDrcOnOff;
    private boolean rightMfaOnOff;
    private int rightGain;

    /**
     * Takes the master flag first, then left DRC, MFA and gain, then the same three for the right
     * side. Swapped adjacent booleans still compile, so callers must keep this order.
     */
    public HaMixModeParameter(boolean onOff, boolean leftDrcOnOff, boolean leftMfaOnOff, int leftGain, boolean rightDrcOnOff, boolean rightMfaOnOff, int rightGain) {
        this.onOff = onOff;
        this.leftDrcOnOff = leftDrcOnOff;
        this.leftMfaOnOff = leftMfaOnOff;
        this.leftGain = leftGain;
        this.rightDrcOnOff = rightDrcOnOff;
        this.rightMfaOnOff = rightMfaOnOff;
        this.rightGain = rightGain;
    }

    public final boolean getLeftDrcOnOff() {
        return leftDrcOnOff;
    }

    public final int getLeftGain() {
        return leftGain;
    }

    public final boolean getLeftMfaOnOff() {
        return leftMfaOnOff;
    }

    public final boolean getOnOff() {
        return onOff;
    }

    public final boolean getRightDrcOnOff() {
        return rightDrcOnOff;
    }

    public final int getRightGain() {
        return rightGain;
    }

    public final boolean getRightMfaOnOff() {
        return rightMfaOnOff;
    }
}
