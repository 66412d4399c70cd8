/*
 * User EQ for both sides: the payloads are fixed at construction, while the two on/off flags can
 * be changed later through setters.
 */
package com.lorvevel.sdk.api.message;

/**
 * The user EQ of each side, on or off.
 */
public class LorvevelHaUserEQSetting {
    private boolean leftOnOff;
    private LorvevelHaUserEQPayload leftBand;
    private boolean rightOnOff;
    private LorvevelHaUserEQPayload rightBand;

    /**
     * The payloads may be null, because nothing here checks them.
     */
    public LorvevelHaUserEQSetting(boolean leftOnOff, LorvevelHaUserEQPayload leftBand, boolean rightOnOff, LorvevelHaUserEQPayload rightBand) {
        this.leftOnOff = leftOnOff;
        this.leftBand = leftBand;
        this.rightOnOff = rightOnOff;
        this.rightBand = rightBand;
    }

    public boolean getLeftOnOff() {
        return leftOnOff;
    }

    public LorvevelHaUserEQPayload getLeftBand() {
        return leftBand;
    }

    public boolean getRightOnOff() {
        return rightOnOff;
    }

    public LorvevelHaUserEQPayload getRightBand() {
        return rightBand;
    }

    /**
     * Toggling a side only flips its flag; the stored payload is unchanged, so turning the side
     * back on returns the same payload.
     */
    public void setLeftOnOff(boolean leftOnOff) {
        this.leftOnOff = leftOnOff;
    }

    public void setRightOnOff(boolean rightOnOff) {
        this.rightOnOff = rightOnOff;
    }
}
