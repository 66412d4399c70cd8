package com.lorvevel.libmmi.constant;

/**
 * The AAC object type held in the AAC settings NV key, with a name for display.
 */
public enum AACType {
    MPEG2_AAC_LC((short) 0x80, "MPEG-2 AAC LC"),
    MPEG4_AAC_LC((short) 0x40, "MPEG-4 AAC LC"),
    MPEG4_AAC_LTP((short) 0x20, "MPEG-4 AAC LTP"),
    MPEG4_AAC_SCALABLE((short) 0x10, "MPEG-4 AAC scalable"),
    UNKNOWN((short) -1, "Unknown");

    private final short mValue;
    private final String mName;

    AACType(short value, String name) {
        mValue = value;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static AACType getAACType(short value) {
        for (AACType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
