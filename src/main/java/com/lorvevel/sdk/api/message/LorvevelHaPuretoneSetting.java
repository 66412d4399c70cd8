/*
 * Immutable pure tone setting holding an on/off flag, a frequency and a level for each side, set
 * by the constructor and read through getters.
 */
package com.lorvevel.sdk.api.message;

/**
 * Pure tone of each side: on or off, frequency and level in dBFS.
 */
public class LorvevelHaPuretoneSetting {
    private boolean leftOnOff;
    private int leftFreq;
    /**
     * Stored as given; no check keeps the level within any dBFS range or the frequency positive.
     */
    private int leftdbFS;
    private boolean rightOnOff;
    private int rightFreq;
    private int rightdBFS;

    /**
     * Left and right values are independent, and a side that is off still keeps its stored
     * frequency and level.
     */
    public LorvevelHaPuretoneSetting(boolean leftOnOff, int leftFreq, int leftdbFS, boolean rightOnOff, int rightFreq, int rightdBFS) {
        this.leftOnOff = leftOnOff;
        this.leftFreq = leftFreq;
        this.leftdbFS = leftdbFS;
        this.rightOnOff = rightOnOff;
        this.rightFreq = rightFreq;
        this.rightdBFS = rightdBFS;
    }

    public boolean getLeftOnOff() {
        return leftOnOff;
    }

    public int getLeftFreq() {
        return leftFreq;
    }

    public int getLeftdbFS() {
        return leftdbFS;
    }

    public boolean getRightOnOff() {
        return rightOnOff;
    }

    public int getRightFreq() {
        return rightFreq;
    }

    public int getRightdBFS() {
        return rightdBFS;
    }
}
