package com.lorvevel.sdk.api.message;

import java.util.HashMap;

/**
 * The metadata of a broadcast subgroup, by type.
 */
public class LorvevelLeAudioMetadata {

    public LorvevelLeAudioMetadata(byte subGroupId, HashMap<Integer, byte[]> metadata) {
        this.subGroupId = subGroupId;
        this.metadata = metadata;
    }

    public byte subGroupId;
    public HashMap<Integer, byte[]> metadata;
}
