package com.lorvevel.libpeq.model;

/**
 * One PEQ band as the UI sets it: type (0 high pass, 1 low pass, 2 peak, 3 low shelf, 4 high
 * shelf), centre frequency (Hz), bandwidth (Hz), gain (dB) and an enable flag (1 on). Q is
 * frequency / bandwidth.
 */
public class PeqBandInfo {
    private byte mBandType;
    private float mFreq;
    private float mBw;
    private float mGain;
    private byte mEnable;

    public PeqBandInfo(byte bandType, float freq, float bw, float gain, byte enable) {
        mBandType = bandType;
        mFreq = freq;
        mBw = bw;
        mGain = gain;
        mEnable = enable;
    }

    public final byte getBandType() {
        return mBandType;
    }

    public final float getFreq() {
        return mFreq;
    }

    public final float getBw() {
        return mBw;
    }

    public final float getGain() {
        return mGain;
    }

    /** 0 for a band without bandwidth. */
    public final double getQ() {
        return mBw == 0 ? 0 : (double) mFreq / mBw;
    }

    public final boolean isEnable() {
        return mEnable == 1;
    }
}
