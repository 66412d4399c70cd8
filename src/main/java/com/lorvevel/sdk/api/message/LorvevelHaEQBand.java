/*
 * Immutable frequency and gain pair using boxed Integers, so either can be null, and unboxing a
 * null one throws NullPointerException.
 */
package com.lorvevel.sdk.api.message;

/**
 * One EQ band: frequency and gain.
 */
public class LorvevelHaEQBand {
    private Integer freq;
    private Integer gain;

    public LorvevelHaEQBand(Integer freq, Integer gain) {
        this.freq = freq;
        this.gain = gain;
    }

    public Integer getFreq() {
        return freq;
    }

    public Integer getGain() {
        return gain;
    }
}
