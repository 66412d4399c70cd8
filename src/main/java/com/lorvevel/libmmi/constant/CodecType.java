/*
 * Maps the codec byte of an A2DP info reply to a named constant, with UNKNOWN as the fallback for
 * any byte not listed.
 */
package com.lorvevel.libmmi.constant;

/**
 * The A2DP codec type byte of an A2DP info reply, with a name for display.
 */
public enum CodecType {
    SBC((byte) 0x00, "SBC"),
    MPEG12((byte) 0x01, "MPEG-1,2 Audio"),
    AAC((byte) 0x02, "AAC"),
    ATRAC((byte) 0x04, "ATRAC"),
    /**
     * (byte) 0xFF is -1 as a Java byte, so a lookup must be passed the raw signed byte from the
     * reply.
     */
    VENDOR((byte) 0xFF, "Vendor specific"),
    UNKNOWN((byte) 0xFE, "Unknown");

    private final byte mValue;
    private final String mName;

    CodecType(byte value, String name) {
        mValue = value;
        mName = name;
    }

    public byte getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    /**
     * Scans the constants in declaration order, skipping UNKNOWN, so 0x02 gives AAC and 0x03, with
     * no match, gives UNKNOWN.
     */
    public static CodecType getCodecType(byte value) {
        for (CodecType type : values()) {
            if (type != UNKNOWN && type.mValue == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
