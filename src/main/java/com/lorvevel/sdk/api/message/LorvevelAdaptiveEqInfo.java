package com.lorvevel.sdk.api.message;

/**
 * The adaptive EQ index of the right and the left earbud (-1 for a side not reported).
 */
public class LorvevelAdaptiveEqInfo {
    private int rightIndex;
    private int leftIndex;

    public LorvevelAdaptiveEqInfo(int rightIndex, int leftIndex) {
        this.rightIndex = rightIndex;
        this.leftIndex = leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public int getLeftIndex() {
        return leftIndex;
    }
}
