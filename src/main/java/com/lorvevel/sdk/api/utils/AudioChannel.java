package com.lorvevel.sdk.api.utils;

/**
 * The side an earbud plays.
 */
public enum AudioChannel {
    NONE,
    STEREO_LEFT,
    STEREO_RIGHT
}
