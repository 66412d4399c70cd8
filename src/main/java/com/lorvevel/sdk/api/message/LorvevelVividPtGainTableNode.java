/*
 * Describes one gain setting as three integer indexes: an overall gain and a balance index for
 * each side. All three are fixed at construction.
 */
package com.lorvevel.sdk.api.message;

/**
 * A vivid pass-through gain: overall, left balance and right balance index.
 */
public class LorvevelVividPtGainTableNode {
    private int overallGainIndex;
    private int leftBalanceGainIndex;
    private int rightBalanceGainIndex;

    /**
     * The arguments are ordered overall, then left, then right. They are stored as passed, without
     * any range applied.
     */
    public LorvevelVividPtGainTableNode(int overallGainIndex, int leftBalanceGainIndex, int rightBalanceGainIndex) {
        this.overallGainIndex = overallGainIndex;
        this.leftBalanceGainIndex = leftBalanceGainIndex;
        this.rightBalanceGainIndex = rightBalanceGainIndex;
    }

    public int getOverallGainIndex() {
        return overallGainIndex;
    }

    public int getLeftBalanceGainIndex() {
        return leftBalanceGainIndex;
    }

    public int getRightBalanceGainIndex() {
        return rightBalanceGainIndex;
    }
}
