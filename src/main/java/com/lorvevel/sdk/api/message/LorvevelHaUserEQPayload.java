package com.lorvevel.sdk.api.message;

import java.util.HashMap;

/**
 * One side of the user EQ: overall gain and gains by frequency.
 */
public class LorvevelHaUserEQPayload {
    private int overall;
    private HashMap<Integer, Integer> bands;

    public LorvevelHaUserEQPayload(int overall, HashMap<Integer, Integer> bands) {
        this.overall = overall;
        this.bands = bands;
    }

    public int getOverall() {
        return overall;
    }

    public HashMap<Integer, Integer> getBands() {
        return bands;
    }
}
