/*
 * Immutable pair of coarse user EQ payloads with one on/off flag per side, set in the constructor
 * and read through getters.
 */
package com.lorvevel.sdk.api.message;

/**
 * The coarse user EQ of each side, on or off.
 */
public class LorvevelHaCoarseUserEQSetting {
    private boolean leftOnOff;
    private LorvevelHaCoarseUserEQPayload leftBand;
    private boolean rightOnOff;
    private LorvevelHaCoarseUserEQPayload rightBand;

    /**
     * An off flag does not clear its band: a side may be off while still holding a payload, and
     * nothing here rejects a null payload.
     */
    public LorvevelHaCoarseUserEQSetting(boolean leftOnOff, LorvevelHaCoarseUserEQPayload leftBand, boolean rightOnOff, LorvevelHaCoarseUserEQPayload rightBand) {
        this.leftOnOff = leftOnOff;
        this.leftBand = leftBand;
        this.rightOnOff = rightOnOff;
        this.rightBand = rightBand;
    }

    public boolean getLeftOnOff() {
        return leftOnOff;
    }

    public LorvevelHaCoarseUserEQPayload getLeftBand() {
        return leftBand;
    }

    public boolean getRightOnOff() {
        return rightOnOff;
    }

    public LorvevelHaCoarseUserEQPayload getRightBand() {
        return rightBand;
    }
}
