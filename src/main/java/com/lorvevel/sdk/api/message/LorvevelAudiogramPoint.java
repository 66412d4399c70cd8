package com.lorvevel.sdk.api.message;

/**
 * One point of an audiogram: the hearing level at a frequency.
 */
public class LorvevelAudiogramPoint {
    private int level;
    private int freq;

    public LorvevelAudiogramPoint(int level, int freq) {
        this.level = level;
        this.freq = freq;
    }

    public int getLevel() {
        return level;
    }

    public int getFreq() {
        return freq;
    }
}
