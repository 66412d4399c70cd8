/*
 * Immutable bundle of the two audiograms, one int index per side and a user EQ setting, stored by
 * the constructor and exposed only by getters.
 */
package com.lorvevel.sdk.api.message;

/**
 * Hearing compensation from the audiograms: the audiograms, the level index of each side and the user EQ.
 */
public class LorvevelHaCompensationInfo {
    private LorvevelAudiogramPoint[] leftAudiogram;
    private LorvevelAudiogramPoint[] rightAudiogram;
    /**
     * The indices are plain ints, with no range check against any table or array here.
     */
    private int leftIndex;
    private int rightIndex;
    private LorvevelHaUserEQSetting userEQ;

    /**
     * The arrays and userEQ are stored by reference, so changes made through
     * LorvevelHaUserEQSetting's on/off setters show up here.
     */
    public LorvevelHaCompensationInfo(LorvevelAudiogramPoint[] leftAudiogram, LorvevelAudiogramPoint[] rightAudiogram, int leftIndex, int rightIndex, LorvevelHaUserEQSetting userEQ) {
        this.leftAudiogram = leftAudiogram;
        this.rightAudiogram = rightAudiogram;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.userEQ = userEQ;
    }

    public LorvevelAudiogramPoint[] getLeftAudiogram() {
        return leftAudiogram;
    }

    public LorvevelAudiogramPoint[] getRightAudiogram() {
        return rightAudiogram;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public LorvevelHaUserEQSetting getUserEQ() {
        return userEQ;
    }
}
