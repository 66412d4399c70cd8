package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * The find-my-buds state. Its content is the myBudsInfo.
 */
public class LorvevelMyBudsMsg extends LorvevelBaseMsg {

    public LorvevelMyBudsMsg(LorvevelMyBudsInfo myBudsInfo) {
        setMessageId(LorvevelMessageID.FIND_ME_STATUS);
        setMsgContent(myBudsInfo);
    }
}
