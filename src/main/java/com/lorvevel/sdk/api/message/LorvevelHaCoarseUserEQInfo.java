/*
 * Wraps one coarse user EQ setting, stored at construction and returned as the same object by
 * getCoarseUserEQ.
 */
package com.lorvevel.sdk.api.message;

/**
 * The coarse hearing aid user EQ.
 */
public class LorvevelHaCoarseUserEQInfo {
    private LorvevelHaCoarseUserEQSetting coarseUserEQ;

    public LorvevelHaCoarseUserEQInfo(LorvevelHaCoarseUserEQSetting coarseUserEQ) {
        this.coarseUserEQ = coarseUserEQ;
    }

    public LorvevelHaCoarseUserEQSetting getCoarseUserEQ() {
        return coarseUserEQ;
    }
}
