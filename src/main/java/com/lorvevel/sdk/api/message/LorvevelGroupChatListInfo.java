/*
 * Holds the group chat list as a maximum count, a current count and the entries; the full
 * constructor sets them and getters read them.
 */
package com.lorvevel.sdk.api.message;

import java.util.List;

/**
 * The group chats the device knows.
 */
public class LorvevelGroupChatListInfo {
    private byte maxGroupNum;
    private byte currentGroupNum;
    private List<LorvevelGroupChatInfo> groupInfos;

    /**
     * The empty constructor leaves both counts at 0 and groupInfos null, so callers of
     * getGroupInfos must handle null.
     */
    public LorvevelGroupChatListInfo() {
    }

    public LorvevelGroupChatListInfo(byte maxGroupNum, byte currentGroupNum, List<LorvevelGroupChatInfo> groupInfos) {
        this.maxGroupNum = maxGroupNum;
        this.currentGroupNum = currentGroupNum;
        this.groupInfos = groupInfos;
    }

    public byte getMaxGroupNum() {
        return maxGroupNum;
    }

    public byte getCurrentGroupNum() {
        return currentGroupNum;
    }

    public List<LorvevelGroupChatInfo> getGroupInfos() {
        return groupInfos;
    }
}
