package com.lorvevel.sdk.api.message;

/**
 * Conversation denoising: on or off, its level, user setting and mode.
 */
public class LorvevelConversationDenoisingSetting {
    private boolean onOff;
    private byte level;
    private byte user;
    private byte mode;

    public LorvevelConversationDenoisingSetting(boolean onOff, byte level, byte user, byte mode) {
        this.onOff = onOff;
        this.level = level;
        this.user = user;
        this.mode = mode;
    }

    public boolean getOnOff() {
        return onOff;
    }

    public byte getLevel() {
        return level;
    }

    public byte getUser() {
        return user;
    }

    public byte getMode() {
        return mode;
    }
}
