package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

/**
 * The gestures and their actions. Its content is the gestureSettingsList.
 */
public class LorvevelGestureMsg extends LorvevelBaseMsg {

    public LorvevelGestureMsg(List<LorvevelGestureSettings> gestureSettingsList) {
        setMessageId(LorvevelMessageID.GESTURE_STATUS);
        setMsgContent(gestureSettingsList);
    }
}
