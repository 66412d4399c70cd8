/*
 * Immutable holder of both audiograms plus optional FOG arrays for each side; which constructor is
 * used decides whether the FOG arrays are present.
 */
package com.lorvevel.sdk.api.message;

/**
 * The audiograms of the left and right ear, and the data of each side that the compensation is calculated against (FOG).
 */
public class LorvevelHaAudiogramInfo {
    private LorvevelAudiogramPoint[] leftAudiogram;
    private LorvevelAudiogramPoint[] rightAudiogram;
    private int[] leftFog;
    private int[] rightFog;

    /**
     * This two-argument form leaves leftFog and rightFog null, so getLeftFog and getRightFog
     * return null for objects built this way.
     */
    public LorvevelHaAudiogramInfo(LorvevelAudiogramPoint[] leftAudiogram, LorvevelAudiogramPoint[] rightAudiogram) {
        this.leftAudiogram = leftAudiogram;
        this.rightAudiogram = rightAudiogram;
    }

    /**
     * All arrays are kept by reference, with no length check between an audiogram and its FOG
     * array.
     */
    public LorvevelHaAudiogramInfo(LorvevelAudiogramPoint[] leftAudiogram, LorvevelAudiogramPoint[] rightAudiogram, int[] leftFog, int[] rightFog) {
        this.leftAudiogram = leftAudiogram;
        this.rightAudiogram = rightAudiogram;
        this.leftFog = leftFog;
        this.rightFog = rightFog;
    }

    public LorvevelAudiogramPoint[] getLeftAudiogram() {
        return leftAudiogram;
    }

    public LorvevelAudiogramPoint[] getRightAudiogram() {
        return rightAudiogram;
    }

    public int[] getLeftFog() {
        return leftFog;
    }

    public int[] getRightFog() {
        return rightFog;
    }
}
