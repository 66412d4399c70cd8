package com.lorvevel.libfota1562.constant;

/** What a two-device query found. States are the two state bytes in hex, e.g. "03 11". */
public class FotaDualInfo {
    public int agentAudioChannelSetting = -1;
    public String agentVersion;
    public String partnerVersion;
    public String agentFotaState;
    public String partnerFotaState;
}
