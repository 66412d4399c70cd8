/*
 * Wraps the event score bytes. The getter returns the same array that was given to the
 * constructor.
 */
package com.lorvevel.sdk.api.message;

/**
 * Sound event detection scores.
 */
public class LorvevelSoundEventInfo {
    private byte[] eventScores;

    public LorvevelSoundEventInfo(byte[] eventScores) {
        this.eventScores = eventScores;
    }

    public byte[] getEventScores() {
        return eventScores;
    }
}
