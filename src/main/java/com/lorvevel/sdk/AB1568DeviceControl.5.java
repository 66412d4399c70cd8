package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Device control for AB1568. Each getter either hands a FlowObj to sdk or only logs that it is
 * unsupported. The listener callbacks turn device notifications into LorvevelBaseMsg results through
 * updateResult.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener,
        LorvevelMmiListener1568, LorvevelAncListener {

    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();
    public LorvevelSDK sdk;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelAncMgr ancMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    public LorvevelDevice agentDevice, partnerDevice;
    /**
     * volatile so that a write from one thread is seen by others without locking. The same value
     * is also copied to sdk.agentRightSideDevice.
     */
    public volatile boolean agentIsRight;
    public String deviceName;

    @Override
    public final void getDeviceInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getAutoPowerOffStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Unsupported requests only log an error. The listener is never called, so callers waiting on
     * it get no reply.
     */
    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Returns only the agent. The partner is reached through partnerDevice.
     */
    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getDynamicLRGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not support");
    }

    @Override
    public final void getFindMyBuds(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * The prefix tells failures and timeouts apart in the text passed to performResult.
     */
    public final boolean failResult(FlowObj mFlowObj, String content) {
        return performResult(mFlowObj, LorvevelStatusCode.STATUS_FAIL, "FAIL: " + content);
    }

    public final boolean timeoutResult(FlowObj mFlowObj, String content) {
        return performResult(mFlowObj, LorvevelStatusCode.STATUS_TIMEOUT, "TIMEOUT: " + content);
    }

    public final void readAncNV() {
        logger4.d(logTag4, "function = readAncNV");
        mmiMgr1568.getAncData();
    }

    /**
     * Codes 0x01 to 0x04 map to user hints. Any other code, 0x00 included, gives "unknown error".
     */
    public final String getEDErrorMsg(byte errCode) {
        switch (errCode) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
        }
        return "unknown error";
    }

    @Override
    public void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener) {

        logger4.d(logTag4, "getEarCanalCompensationStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);

        sdk.addFlow(flowObj);
        logger4.d(logTag4, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getEnvironmentDetectionInfo");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO,
                LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getEnvironmentDetectionStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int mode, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGameChatMixRatio(@Nullable final LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getGameChatMixRatio");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getGameMicVolume(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getGameMicVolume");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Null and empty lists both return the literal text "null". Two gestures give
     * "<GestureID,ActionID> <1,2> <3,4> ", with a trailing space.
     */
    public final String getGestureInfoListString(List<LorvevelGestureInfo> infoList) {
        if ((infoList == null) || (infoList.size() == 0)) {
            return "null";
        }
        String str = "";
        str += "<GestureID,ActionID> ";
        for (LorvevelGestureInfo info : infoList) {
            str += "<";
            str += info.getGestureId();
            str += ",";
            str += info.getActionId();
            str += "> ";
        }
        return str;
    }

    @Override
    public final void getGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The gesture id travels in the flow params under the key "GESTURE".
        params.put("GESTURE", gestureId);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getGroupChatContextInfo(int index, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getLeAudioBisState(final @Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, listener);
        // Unlike the other getters here, this flow sets its own execution and update callbacks on
        // the FlowObj.
        flowObj.setExecution((FlowObj pendingFlow) -> this.doGetLeAudioBisStateFlow(pendingFlow));
        flowObj.setUpdate((LorvevelStatusCode statusCode, LorvevelBaseMsg statusMsg) -> this.performReadResult(statusCode, statusMsg));
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getLinkHistory(@Nullable LorvevelDeviceListener listener) {

        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public final void getMultiAIStatus(@Nullable LorvevelDeviceListener listener) {

        logger4.d(logTag4, "function = getMultiAIStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        sdk.addFlow(flowObj);
        logger4.d(logTag4, "function = getMultiAIStatus-end");
    }

    @Override
    public void getNvkeyInfo(boolean isAgent, short nvkeyId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Parses length-type-value records. The length byte counts the type byte plus the value, so a
     * record takes length + 1 bytes. Null or fewer than two bytes returns an empty LorvevelPBPInfo.
     * A bad length stops the walk and keeps the fields already set. Example: {0x06, 0x16, 0x52,
     * 0x18, 0x11, 0x22, 0x33} gives one record with a 5-byte value and id {0x33, 0x22, 0x11}.
     */
    public final LorvevelPBPInfo getPBPInfo(byte[] data) {
        LorvevelPBPInfo pbpInfo = new LorvevelPBPInfo();
        if (data == null || data.length < 2) {
            return pbpInfo;
        }
        byte length = data[0];
        byte type = data[1];
        // index points at the current type byte, one past its length byte, so the value starts at
        // index + 1.
        int index = 1;
        // Walk the length-type-value records
        while (index < data.length) {
            int recordLength = length & 0xFF;
            // A length of 0 would never advance index. A length running past the end would make
            // copyOfRange pad the value with zeros instead of failing.
            if (recordLength < 1 || index + recordLength > data.length) {
                logger4.e(logTag4, "invalid record length: " + recordLength);
                break;
            }
            int valueStart = index + 1;
            // index now points at the last value byte, so data[index] below is the next record's
            // length byte.
            index += recordLength;
            byte[] value = Arrays.copyOfRange(data, valueStart, index);
            logger4.d(logTag4, "L= " + (int) length);
            logger4.d(logTag4, "T= " + Converter.byte2HexStr(type));
            logger4.d(logTag4, "V= " + Converter.byte2HexStr(value));
            if (type == 0x16 && value.length >= 3) {
                // Service data with a 16-bit UUID
                byte uuidLow = value[0];
                // UUID 0x1852 arrives low byte first. Only a 6-byte record, holding the UUID plus
                // three id bytes, sets the id, and those bytes are reversed into pbpInfo.id.
                if (uuidLow == 0x52 && value[1] == 0x18 && length == 6) {
                    pbpInfo.id = new byte[]{value[4], value[3], value[2]};
                    logger4.d(logTag4, "pbpInfo.id= " + Converter.byte2HexStr(pbpInfo.id));
                } else if (uuidLow == 0x56 && value[1] == 0x18) {
                    // Only bit 0 of the byte after UUID 0x1856 is read. The other bits are
                    // ignored.
                    pbpInfo.encrypted = (value[2] & 0x01) != 0;
                    logger4.d(logTag4, "pbpInfo.encrypted= " + pbpInfo.encrypted);
                }
            } else if (type == 0x30) {
                // Broadcast name
                pbpInfo.name = new String(value, StandardCharsets.UTF_8);
            }
            // At least two bytes must remain for the next length and type. A single trailing byte
            // ends the walk.
            if (value != null && index + 1 < data.length) {
                length = data[index];
                index++;
                type = data[index];
            } else {
                break;
            }
        }
        return pbpInfo;
    }

    @Override
    public final void getPairingModeState(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");

    }

    @Override
    public final void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatus(@Nullable LorvevelDeviceListener listener) {

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatusWithMusic(String musicId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }


    @Override
    public final void getShareModeState(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSidetoneState(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getSidetoneStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public void getSoundEventInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public final void getTouchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
    }

    @Override
    public void joinGroupChatInfo(int index, LorvevelGroupChatContextInfoEncryptedData encryptedData, byte[] data,
            @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {
    }

    @Override
    public void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartner, byte index) {
    }

    @Override
    public void notifyAdaptiveEqStatus(byte onOff, byte failReason) {

    }

    @Override
    public void notifyAdaptiveEqDetectionStatus(byte left, byte right) {
    }

    @Override
    public void notifyAdaptiveEqDetectionRuntimeStatus(byte left, byte right) {
    }

    @Override
    public void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartner, byte onOff) {
    }

    @Override
    public void notifyAdaptiveEqSuspendUpdateStatus(byte agent, byte partner) {
    }

    @Override
    public final void notifyAdvancedPassthroughOnOff(byte onOffStatus) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);

        // The raw value is set before validation, so a failed result still carries what the device
        // sent.
        msg.setMsgContent((int) onOffStatus);

        // Only 0x00 and 0x01 count as valid. Anything else is reported as STATUS_FAIL.
        if ((onOffStatus != 0x00) && (onOffStatus != 0X01)) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyAgentIsRight(boolean isRight) {
        logger4.d(logTag4, "function = notifyAgentIsRight: " + isRight);
        // The side is stored in both places before the running-flow check, so it is recorded even
        // when no flow is running.
        agentIsRight = isRight;
        sdk.agentRightSideDevice = isRight;

        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // Channels change only while a flow is running. The agent and partner always get opposite
        // sides.
        if (isRight) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    @Override
    public final void notifyAncUserTriggerResult(AncUserTriggerSettings settings) {
        FlowObj flowObj = sdk.runningFlow;
        // The result is dropped unless the running flow is START_ANC_USER_TRIGGER.
        if ((flowObj == null) || (flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER)) {
            return;
        }

        // Copies the library's settings into the SDK message type field by field, so listeners get
        // LorvevelAncUserTriggerSettings rather than the library model.
        LorvevelAncUserTriggerSettings returnSettings = new LorvevelAncUserTriggerSettings();
        returnSettings.setStatus(settings.getStatus());
        returnSettings.setFilter(settings.getFilter());
        returnSettings.setLeftAncOffset(settings.getLeftAncOffset());
        returnSettings.setLeftAncData(settings.getLeftAncData());
        returnSettings.setRightAncOffset(settings.getRightAncOffset());
        returnSettings.setRightAncData(settings.getRightAncData());

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        msg.setMsgContent(returnSettings);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        double gain = Converter.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        double iirQ = Converter.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        short iirFreq = Converter.bytesToShort((byte) 0x00, (byte) 0x00);
        short filterIndex = Converter.bytesToShort((byte) 0x20, (byte) 0xAC);

        EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(0,gain, iirQ,iirFreq, filterIndex);

        logger4.d(logTag4, "notifyUpdateDeviceData: module id = 300");
        ancMgr.gLorvevelAncListenerMgr.notifyUpdateDeviceData(300, info);
    }

    @Override
    public void notifyAncUserTriggerState(String status) {
    }

    @Override
    public final void notifyAutoPowerOffStatus(byte onOff, int time) {
        logger4.d(logTag4, "function = notifyAutoPowerOffStatus");

        LorvevelBaseMsg autoPowerOff = new LorvevelBaseMsg();
        autoPowerOff.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Integer division truncates: 90 gives 1, and anything under 60 gives 0.
        autoPowerOff.setMsgContent(time / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, autoPowerOff);
    }

    @Override
    public final void notifyCustomResp(byte[] response) {

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(response);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyDeviceAddr(byte bdrRole, boolean bChange, String address) {
        logger4.d(logTag4, "function = notifyDeviceAddr: role: " + bdrRole + "; deviceAddr:" + address);
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyDeviceName(byte bdrRole, boolean bChange, boolean bDefault, String name) {
        logger4.d(logTag4, "function = notifyDeviceName: role: "  + bdrRole + "; deviceName: " + name + "; isDefault: " + bDefault);
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        } else if ((name.length() == 0) && (bDefault == false)) {
            return;
        }

        // Only the AGENT role id updates the agent. Any other role value updates the partner.
        if (bdrRole == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceName(name);
        } else {
            partnerDevice.setDeviceName(name);
        }
    }

    @Override
    public final void notifyEarCanalCompensationStatus(byte onOff, byte earTipIndex, byte defaultIndex) {

        logger4.d(logTag4, "notifyEarCanalCompensationStatus");
        FlowObj runningFlow = sdk.runningFlow;
        // Handles only the get and set ear canal compensation flows. With no running flow, or any
        // other flow, the notification is ignored. earCanalCompensationInfo must be set before
        // this is called.
        if (runningFlow != null) {
            if (runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
                earCanalCompensationInfo.setEarCanalCompensationStatus(onOff);
                earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(earTipIndex));
                earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultIndex));

                // The device's on/off is reported as on only when the stored filter equals the
                // ear-tip filter. Otherwise it is reported as off, even if the device said on.
                if ((earCanalCompensationInfo.getFilter() == queryCustomFilter(earTipIndex)) && (onOff == 0x01)) {
                    earCanalCompensationInfo.setEarCanalCompensationOnOff(0x01);
                } else {
                    earCanalCompensationInfo.setEarCanalCompensationOnOff(0x00);
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent(earCanalCompensationInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (runningFlow.getFlowEnum() ==
                    LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
                earCanalCompensationInfo.setEarCanalCompensationStatus(onOff);
                earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(earTipIndex));
                earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultIndex));

                // Fails when the stored state is on but the device does not report on. The stored
                // on/off is read after the status and filters above were updated.
                if ((earCanalCompensationInfo.getEarCanalCompensationOnOff() == 0x01) && (onOff != 0x01)) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                    msg.setMsgContent("Please do ear canal testing first.");
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                } else {
                    // On success the new filter goes to ancMgr and no result is sent here. The
                    // ear-tip filter is used when the stored state is on, and the default filter
                    // otherwise.
                    if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 0x01) {
                        ancMgr.setAncFilter(earTipIndex);
                    } else {
                        ancMgr.setAncFilter(defaultIndex);
                    }
                }
            }
        }
    }
}
