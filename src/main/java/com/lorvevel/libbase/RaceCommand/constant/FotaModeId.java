package com.lorvevel.libbase.RaceCommand.constant;

/**
 * How the earbuds take a FOTA image: in the foreground, in the background, or as they choose.
 */
public enum FotaModeId {
    Active(0),
    Background(1),
    Adaptive(2);

    private final int mValue;

    FotaModeId(int value) {
        mValue = value;
    }

    public final int getValue() {
        return mValue;
    }
}
