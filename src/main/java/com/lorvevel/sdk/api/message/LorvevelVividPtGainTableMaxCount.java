package com.lorvevel.sdk.api.message;

/**
 * The highest vivid pass-through gain index of the default and the custom tables.
 */
public class LorvevelVividPtGainTableMaxCount {
    private byte defaultMaxCount;
    private byte customMaxCount;

    public LorvevelVividPtGainTableMaxCount(byte defaultMaxCount, byte customMaxCount) {
        this.defaultMaxCount = defaultMaxCount;
        this.customMaxCount = customMaxCount;
    }

    public byte getDefaultMaxCount() {
        return defaultMaxCount;
    }

    public byte getCustomMaxCount() {
        return customMaxCount;
    }
}
