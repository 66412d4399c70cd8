/*
 * Wraps a map of speaker reference values keyed by frequency; the HashMap is kept by reference, so
 * outside edits show through.
 */
package com.lorvevel.sdk.api.message;

import java.util.HashMap;

/**
 * Speaker reference values by frequency.
 */
public class LorvevelHaTestSpeakerRef {
    private HashMap<Integer, Integer> speakerRef;

    public LorvevelHaTestSpeakerRef(HashMap<Integer, Integer> speakerRef) {
        this.speakerRef = speakerRef;
    }

    public HashMap<Integer, Integer> getSpeakerRef() {
        return speakerRef;
    }
}
