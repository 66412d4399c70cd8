package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * The state of the running firmware update. Its content is the otaInfo.
 */
public class LorvevelOTAInfoMsg extends LorvevelBaseMsg {

    public LorvevelOTAInfoMsg(LorvevelOTAInfo otaInfo) {
        setMessageId(LorvevelMessageID.FOTA_STATUS);
        setMsgContent(otaInfo);
    }
}
