package com.lorvevel.libfota1562.constant;

/** What a single-device query found. States are the two state bytes in hex, e.g. "02 11". */
public class FotaSingleInfo {
    public int agentAudioChannelSetting = -1;
    public String agentVersion;
    public String agentFotaState;
}
