package com.lorvevel.sdk.api.message;

/**
 * One side of the coarse user EQ: overall gain and bands.
 */
public class LorvevelHaCoarseUserEQPayload {
    private int overall;
    private LorvevelHaEQBand[] bands;

    public LorvevelHaCoarseUserEQPayload(int overall, LorvevelHaEQBand[] bands) {
        this.overall = overall;
        this.bands = bands;
    }

    public int getOverall() {
        return overall;
    }

    public LorvevelHaEQBand[] getBands() {
        return bands;
    }
}
