package com.lorvevel.sdk.api.message;

/**
 * The context of a group chat: its key and name.
 */
public class LorvevelGroupChatContextInfo {
    private byte[] groupKey;
    private byte[] groupName;

    public LorvevelGroupChatContextInfo(byte[] groupKey, byte[] groupName) {
        this.groupKey = groupKey;
        this.groupName = groupName;
    }

    public byte[] getGroupKey() {
        return groupKey;
    }

    public byte[] getGroupName() {
        return groupName;
    }
}
