package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * A result a control hands to its listeners: what kind it is, what it holds, and whether the
 * device pushed it unasked.
 */
public class LorvevelBaseMsg {

    private LorvevelMessageID msgID;
    private Object msgContent;
    private boolean push;

    public LorvevelMessageID getMsgID() {
        return msgID;
    }

    public void setMessageId(LorvevelMessageID msgID) {
        this.msgID = msgID;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }
}
