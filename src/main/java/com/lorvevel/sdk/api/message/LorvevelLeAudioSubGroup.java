package com.lorvevel.sdk.api.message;

import java.util.HashMap;

/**
 * A subgroup of a broadcast: its codec, BISes and metadata.
 */
public class LorvevelLeAudioSubGroup {

    public byte index;
    public byte[] codecId;
    public LorvevelCodecConfig codecConfig;
    public LorvevelLeAudioSubGroupBisInfo[] bisInfos;
    public HashMap<Integer, byte[]> metadata;
}
