package com.lorvevel.libpeq.model;

/**
 * One EQ group of the PEQ subset: its category id, coefficient NV key, and, for a custom group,
 * its offset (0 to 3) from the first custom coefficient key.
 */
public class AudioPathRecord {
    public int catID;
    public int eqCoefNvID;
    public boolean isCustom;
    public int offset;

    public final int getCategoryId() {
        return catID;
    }
}
