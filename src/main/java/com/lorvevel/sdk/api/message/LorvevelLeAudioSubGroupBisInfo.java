package com.lorvevel.sdk.api.message;

/**
 * One BIS of a broadcast subgroup.
 */
public class LorvevelLeAudioSubGroupBisInfo {

    public byte index;
    public byte[] channelCodecData;
}
