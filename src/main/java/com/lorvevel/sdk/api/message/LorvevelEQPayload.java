package com.lorvevel.sdk.api.message;

import java.util.LinkedList;

/**
 * The content of one EQ category: its payload index, sample rates, bands (IIR parameters),
 * gains, and where a change is applied at once.
 */
public class LorvevelEQPayload {

    /**
     * One band: frequency, gain, Q and band type.
     */
    public static class EQIDParam {

        private float frequency;
        private float gainValue;
        private double qValue;
        private int bandType;

        public float getFrequency() {
            return frequency;
        }

        public void setFrequency(float frequency) {
            this.frequency = frequency;
        }

        public float getGainValue() {
            return gainValue;
        }

        public void setGainValue(float gainValue) {
            this.gainValue = gainValue;
        }

        public double getQValue() {
            return qValue;
        }

        public void setQValue(double qValue) {
            this.qValue = qValue;
        }

        public int getBandType() {
            return bandType;
        }

        public void setBandType(int bandType) {
            this.bandType = bandType;
        }
    }

    public boolean isRealtimeUpdateOnA2DP;
    public boolean isRealtimeUpdateOnLineinUSB0;
    public boolean isRealtimeUpdateOnUSB1;

    private int index;
    private int sampleRate;
    private int[] allSampleRates;
    private int bandCount;
    private float leftGain;
    private float rightGain;
    private float calibration;
    private boolean autoRescale;
    private LinkedList<EQIDParam> iirParams = new LinkedList<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int[] getAllSampleRates() {
        return allSampleRates;
    }

    public void setAllSampleRates(int[] allSampleRates) {
        this.allSampleRates = allSampleRates;
    }

    public int getBandCount() {
        return bandCount;
    }

    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public float getRightGain() {
        return rightGain;
    }

    public void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public float getCalibration() {
        return calibration;
    }

    public void setCalibration(float calibration) {
        this.calibration = calibration;
    }

    public boolean getAutoRescale() {
        return autoRescale;
    }

    public void setAutoRescale(boolean autoRescale) {
        this.autoRescale = autoRescale;
    }

    public LinkedList<EQIDParam> getIirParams() {
        return iirParams;
    }

    public void setIirParams(LinkedList<EQIDParam> iirParams) {
        this.iirParams = iirParams;
    }
}
