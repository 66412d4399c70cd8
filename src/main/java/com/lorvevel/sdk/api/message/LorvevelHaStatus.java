package com.lorvevel.sdk.api.message;

/**
 * A status of the left and the right side.
 */
public class LorvevelHaStatus {
    private int leftStatus;
    private int rightStatus;

    public LorvevelHaStatus(int leftStatus, int rightStatus) {
        this.leftStatus = leftStatus;
        this.rightStatus = rightStatus;
    }

    public int getLeftStatus() {
        return leftStatus;
    }

    public int getRightStatus() {
        return rightStatus;
    }
}
