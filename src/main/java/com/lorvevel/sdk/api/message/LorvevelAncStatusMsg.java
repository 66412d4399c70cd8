package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

/**
 * The ANC settings read from or set on the device. Its content is the ancSettingsList.
 */
public class LorvevelAncStatusMsg extends LorvevelBaseMsg {

    public LorvevelAncStatusMsg(List<LorvevelAncSettings> ancSettingsList) {
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(ancSettingsList);
    }
}
