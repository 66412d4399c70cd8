package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * The connected devices (the agent, and the partner when there is one). Its content is the deviceList.
 */
public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {

    public LorvevelDeviceInfoMsg(LinkedList<LorvevelDevice> deviceList) {
        setMessageId(LorvevelMessageID.DEVICE_INFO);
        setMsgContent(deviceList);
    }
}
