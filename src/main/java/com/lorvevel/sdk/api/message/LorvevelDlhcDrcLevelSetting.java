package com.lorvevel.sdk.api.message;

/**
 * Downlink hearing compensation DRC level index of each side, and the highest index.
 */
public class LorvevelDlhcDrcLevelSetting {
    private byte leftIndex;
    private byte rightIndex;
    private int maxCount;

    public LorvevelDlhcDrcLevelSetting(byte leftIndex, byte rightIndex) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }

    public byte getLeftIndex() {
        return leftIndex;
    }

    public byte getRightIndex() {
        return rightIndex;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
}
