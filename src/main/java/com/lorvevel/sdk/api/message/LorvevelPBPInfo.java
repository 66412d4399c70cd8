package com.lorvevel.sdk.api.message;

/**
 * Public broadcast profile info of a broadcast source.
 */
public class LorvevelPBPInfo {

    public boolean encrypted;
    public byte[] id;
    public String name;
}
