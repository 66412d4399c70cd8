/*
 * Holds one sealing value per earbud. Both are 0 after the no-argument constructor until their
 * setters run, and the values are stored as given, without any range applied.
 */
package com.lorvevel.sdk.api.message;

/**
 * The sealing of the left and right earbud.
 */
public class LorvevelSealingInfo {
    private int leftSealing;
    private int rightSealing;

    public LorvevelSealingInfo() {
    }

    public int getLeftSealing() {
        return leftSealing;
    }

    public int getRightSealing() {
        return rightSealing;
    }

    public void setLeftSealing(int leftSealing) {
        this.leftSealing = leftSealing;
    }

    public void setRightSealing(int rightSealing) {
        this.rightSealing = rightSealing;
    }
}
