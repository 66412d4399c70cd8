/*
 * Groups a left and a right speaker reference. Both are given once to the constructor and exposed
 * only through getters, so replacing either side requires a new table.
 */
package com.lorvevel.sdk.api.message;

/**
 * The speaker references of the left and right side.
 */
public class LorvevelSpeakerRefTable {
    private LorvevelHaTestSpeakerRef leftSpeakerRef;
    private LorvevelHaTestSpeakerRef rightSpeakerRef;

    public LorvevelSpeakerRefTable(LorvevelHaTestSpeakerRef leftSpeakerRef, LorvevelHaTestSpeakerRef rightSpeakerRef) {
        this.leftSpeakerRef = leftSpeakerRef;
        this.rightSpeakerRef = rightSpeakerRef;
    }

    public LorvevelHaTestSpeakerRef getLeftSpeakerRef() {
        return leftSpeakerRef;
    }

    public LorvevelHaTestSpeakerRef getRightSpeakerRef() {
        return rightSpeakerRef;
    }
}
