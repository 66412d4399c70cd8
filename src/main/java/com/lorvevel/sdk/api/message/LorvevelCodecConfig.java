package com.lorvevel.sdk.api.message;

/**
 * The codec configuration of a broadcast subgroup.
 */
public class LorvevelCodecConfig {

    public byte samplingRate;
    public byte frameDuration;
    public int frameSize;
}
