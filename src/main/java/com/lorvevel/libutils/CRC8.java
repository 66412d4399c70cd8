package com.lorvevel.libutils;

/**
 * CRC-8 with polynomial 0x07 (x^8 + x^2 + x + 1), starting from the given initial value.
 */
public class CRC8 {
    private int mCrc;

    public CRC8(byte init) {
        mCrc = init & 0xFF;
    }

    public final void update(byte[] data) {
        for (byte b : data) {
            mCrc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                mCrc = (mCrc & 0x80) != 0 ? ((mCrc << 1) ^ 0x07) & 0xFF : (mCrc << 1) & 0xFF;
            }
        }
    }

    public final long getValue() {
        return mCrc;
    }
}
