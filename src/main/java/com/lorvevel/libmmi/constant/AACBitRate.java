package com.lorvevel.libmmi.constant;

/**
 * The AAC bit rate held in the AAC settings NV key (bits per second), with a name for display.
 */
public enum AACBitRate {
    BR_128K(128000L, "128 kbps"),
    BR_192K(192000L, "192 kbps"),
    BR_256K(256000L, "256 kbps"),
    BR_320K(320000L, "320 kbps"),
    UNKNOWN(-1L, "Unknown");

    private final long mValue;
    private final String mName;

    AACBitRate(long value, String name) {
        mValue = value;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static AACBitRate getAACBitRate(long value) {
        for (AACBitRate rate : values()) {
            if (rate.mValue == value) {
                return rate;
            }
        }
        return UNKNOWN;
    }
}
