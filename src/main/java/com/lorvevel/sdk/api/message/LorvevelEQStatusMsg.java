package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * The EQ settings read from or set on the device. Its content is the eqSettingsList.
 */
public class LorvevelEQStatusMsg extends LorvevelBaseMsg {

    public LorvevelEQStatusMsg(LinkedList<LorvevelEQSettings> eqSettingsList) {
        setMessageId(LorvevelMessageID.PEQ_INFO);
        setMsgContent(eqSettingsList);
    }
}
