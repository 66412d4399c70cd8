package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs device operations for one device. Each do* method reads typed values from the FlowObj
 * parameter map and sends the matching command through one of the managers. This class is also
 * registered as the MMI and ANC listener.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {

    public LorvevelConnector mConnector;
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelSDK sdk;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncMgr ancMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelDevice partnerDevice;
    /**
     * Volatile so that reads here see writes made on other threads. Several operations depend on
     * partnerExisting and mIsAgentRight.
     */
    public volatile boolean partnerExisting;
    public volatile boolean mIsAgentRight;
    public List gestureInfoList, gestureInfoList2;
    public LorvevelAncSettings ancSettings;
    public volatile int deviceChannel;

    /**
     * Sends the agent channel query first and the partner existence query second. flowObj is not
     * used.
     */
    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        logger.d(logTag,"function = doGetTwsConnectStatus-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger.d(logTag,"function = doGetTwsConnectStatus-end");
    }

    public final void doGetWindDetectionStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetWindDetectionStatus-begin");
        ancMgr.getWindDetectionStatus();
        logger.d(logTag, "function = doGetWindDetectionStatus-end");
    }

    public final void doGetWindInfo(FlowObj flowObj) {
        logger.d(logTag, "doGetWindInfo-begin");
        ancMgr.getWindInfo();
        logger.d(logTag, "doGetWindInfo-end");
    }

    public final void doSetAdaptiveEqDetectionStatus(FlowObj flowObj){
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-begin");
        // Unboxing throws NullPointerException if the key is missing and ClassCastException if the
        // value has another type. The same holds for every parameter read in this class.
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_DETECTION_STATUS");
        ancMgr.setAdaptiveEqDetectionStatus(status);
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-end");
    }

    public final void doSetAdaptiveEqSuspendUpdateStatus(FlowObj flowObj){
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-begin");
        // Fails before reading the parameter, so no command is sent without a partner.
        if (!partnerExisting) {
            logger.d(logTag, "error = doSetAdaptiveEqSuspendUpdateStatus: partner does not exist.");
            failFlow(flowObj, "partner does not exist.");
            return;
        }
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS");
        // Only 1 means true. Any other value, such as 2, is sent as false.
        ancMgr.setAdaptiveEqSuspendUpdateStatus(status == 1);
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-end");
    }

    public final void doSetAdaptiveEqOutOfEarDetectionStatus(FlowObj flowObj){
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");
        // Fails before reading the parameter, so no command is sent without a partner.
        if (!partnerExisting) {
            logger.d(logTag, "error = doSetAdaptiveEqOutOfEarDetectionStatus: partner does not exist.");
            failFlow(flowObj, "partner does not exist.");
            return;
        }
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS");
        ancMgr.setAdaptiveEqOutOfEarDectectionStatus(status == 1);
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    public final void doRestoreAncUserTriggerCoef(FlowObj flowObj) {
        logger.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        // Passes the current partner flag as read at call time.
        ancMgr.updateAncUserTriggerResultAsFactory(this.partnerExisting);
        logger.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    public final void doSetAutoPowerOffStatus(FlowObj flowObj){
        logger.d(logTag, "function = doSetAutoPowerOffStatus-begin");
        int minute = (Integer) flowObj.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        // Minutes become seconds, so 5 becomes 300. An int overflows above 35791394 minutes.
        int second = minute * 60;
        // Zero or negative input turns auto power off off, but that seconds value is still passed
        // on.
        boolean isOn = (second > 0) ? true : false;
        mmiMgr1568.setAutoPowerOffStatus(isOn, second);
        logger.d(logTag, "function = doSetAutoPowerOffStatus-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj){
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-begin");
        boolean isOn = (Boolean) flowObj.getParameter().get("AUTO_PAUSE_ONOFF");
        mmiMgr1568.setAutoPlayPauseStatus(isOn);
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-end");
    }

    public final void doSetAdvancedPassthroughStatus(FlowObj flowObj){
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-begin");
        int status = (Integer) flowObj.getParameter().get("ADVANCED_PASSTHROUGH_STATUS");
        // Only 0 and 1 send a command. Any other status sends nothing and leaves the flow as it
        // is.
        if (status == 0) {
            mmiMgr1568.setAdvancedPassthroughStatus(false);
        } else if (status == 1) {
            mmiMgr1568.setAdvancedPassthroughStatus(true);
        }
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-end");
    }

    public final void doSetDeviceName(FlowObj flowObj) {
        logger.d(logTag, "function = setDeviceName-begin");
        // Only earbuds need a partner. Other device types rename with partnerExisting passed as
        // false.
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS && !this.partnerExisting) {
            failFlow(flowObj, "Partner is not found.");
            logger.d(logTag, "error = setDeviceName: Partner is not found.");
        } else {
            String deviceName = (String) flowObj.getParameter().get("DEVICE_NAME");
            mmiMgr.setClassicDeviceName(deviceName, partnerExisting);
        }
        logger.d(logTag, "function = setDeviceName-end");
    }

    public final void doSetAncSettings(FlowObj flowObj) {
        logger.d(logTag, "function = doSetAncSettings-begin");
        int ancPassthruFilter = (Integer) flowObj.getParameter().get("ANC_PASSTHRU_FILTER");
        double ancPassthruGain = (Double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        boolean ancSaveOrNot = (Boolean) flowObj.getParameter().get("ANC_SAVE_OR_NOT");
        int ancFilterMode = (Integer) flowObj.getParameter().get("ANC_FILTER_MODE");
        int ancSync = (Integer) flowObj.getParameter().get("ANC_SYNC_MODE");
        ancSettings.setSaveOrNot(ancSaveOrNot);
        ancSettings.setAncMode(ancFilterMode);
        int correctAncId = queryLorvevelFilterAndSetSetting(ancPassthruFilter, ancPassthruGain);
        // -1 maps to 0xFF. Any other value keeps only its low byte, so 256 becomes 0.
        byte airSync = (ancSync == -1)? (byte) 0xFF : (byte) ancSync;
        // A returned filter ID of 0 turns ANC off. The return skips the end log and the save
        // bracket.
        if (correctAncId == 0) {
            mmiMgr.turnAncOff(airSync);
            return;
        } else {
            // The save begin and end wrap both turnAncOn and the gain command, so both fall inside
            // one save update when saving is requested.
            if (ancSaveOrNot) beginAncSaveUpdate();
            mmiMgr.turnAncOn((byte) correctAncId, (byte) ancFilterMode, airSync);
            // The gain is scaled by 100 and truncated toward zero, so 1.234 becomes 123. After the
            // int cast, only the low 16 bits are kept, so 400.0 becomes -25536.
            mmiMgr.setAncPassThruGain((short) (ancPassthruGain * 100), airSync, false);
            if (ancSaveOrNot) endAncSaveUpdate();
        }
        logger.d(logTag, "function = doSetAncSettings-end");
    }

    public final void doResetGestureStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doResetGestureStatus-begin");
        int resetGestureID = (Integer)flowObj.getParameter().get("RESET_GESTURE");
        // 0xFF clears the to-set list and skips the partner check entirely. setKeyMap below still
        // runs for it.
        if (resetGestureID == 0xFF) {
            KeyActionInfo.clearToSetGestureSetting();
        } else {
            logger.d(logTag, "variable = mIsAgentRight: " + mIsAgentRight);
            //set key mapping(reset gesture)
            if((!partnerExisting && mIsAgentRight && (resetGestureID == 0xFD)) || (!partnerExisting && !mIsAgentRight && (resetGestureID == 0xFE))) {
                logger.d(logTag, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
                failFlow(flowObj,"ResetGestureInfo to partner; but partner does not exist.");
                return;
            }

            Boolean rightOrLeft;

            // Only 0xFE selects false. 0xFD and any other value not already handled by the 0xFF
            // branch select true.
            if (resetGestureID == 0xFE)
                rightOrLeft = false;
            else
                rightOrLeft = true;

            logger.d(logTag, "variable = Reset gesture ID: " + resetGestureID);
            logger.d(logTag, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

            List<LorvevelGestureInfo> temp = new ArrayList<>();

            // The got list is fetched again on every pass, and its size is re-read each time.
            for(int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
                // Gesture IDs are split by parity. When rightOrLeft is true, odd IDs are dropped
                // and even ones kept; for 0xFE, even IDs are dropped. For example, got IDs 1,2,3,4
                // with 0xFD keep 2 and 4.
                int gestureID = ((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i)).getGestureId() % 2;
                if ( gestureID != (rightOrLeft ? 1 : 0)) {
                    temp.add((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i));
                }
            }

            // The filtered copy replaces the to-set list. The got list itself is not changed.
            KeyActionInfo.setToSetGestureSetting(temp);
        }

        logger.d(logTag, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);

        // Runs for both branches, sending whatever to-set list was prepared above, with the
        // current partner flag.
        mmiMgr2.setKeyMap(true, partnerExisting);
        logger.d(logTag, "function = doResetGestureStatus-end");
    }

    public final void doResumeDsp(FlowObj flowObj) {
        logger.d(logTag, "doResumeDsp-begin");
        boolean resumeDspIsAgent = (Boolean) flowObj.getParameter().get("KEY_DSP_RESUME_LEFT_ROLE");
        // AGENT is chosen only when the requested flag differs from mIsAgentRight. For example,
        // true with mIsAgentRight true gives PARTNER, and true with false gives AGENT.
        AgentPartnerEnum agentPartnerEnum = (resumeDspIsAgent != mIsAgentRight)? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER;
        mmiMgr2.resumeDsp(agentPartnerEnum);
        logger.d(logTag, "doResumeDsp-end");
    }

    public final void doSendCustomCommand(FlowObj flowObj){
        // No logging here. Both parameters must be present, or the unboxing of the Byte throws.
        byte[] customCmd = (byte[]) flowObj.getParameter().get("SEND_CUSTOM_CMD");
        byte customResp = (Byte) flowObj.getParameter().get("RESP_CUSTOM_TYPE");
        mmiMgr.sendCustomCommand(customCmd, customResp);
    }

    /**
     * These flow wrappers only read their parameter and delegate to the matching Cmd method, which
     * reports the result.
     */
    public final void doSetConversationDenoisingSwitchOnFlow(FlowObj flowObj){
        logger.d(logTag, "doSetConversationDenoisingSwitchOnFlow-begin");
        doSetConversationDenoisingSwitchOnCmd(flowObj);
        logger.d(logTag, "doSetConversationDenoisingSwitchOnFlow-end");
    }

    public final void doSetConversationDenoisingNrOffsetFlow(FlowObj flowObj){
        logger.d(logTag, "doSetConversationDenoisingNrOffsetFlow-begin");
        int nrOffset = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_NR_OFFSET");
        doSetConversationDenoisingNrOffsetCmd(flowObj, nrOffset);
        logger.d(logTag, "doSetConversationDenoisingNrOffsetFlow-end");
    }

    public final void doSetConversationDenoisingEqModeFlow(FlowObj flowObj){
        logger.d(logTag, "doSetConversationDenoisingEqModeFlow-begin");
        int eqMode = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_EQ_MODE");
        doSetConversationDenoisingEqModeCmd(flowObj, eqMode);
        logger.d(logTag, "doSetConversationDenoisingEqModeFlow-end");
    }

    public final void doSetConversationDenoisingPtGainLevelFlow(FlowObj flowObj){
        logger.d(logTag, "doSetConversationDenoisingPtGainLevelFlow-begin");
        int ptGainLevel = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_PT_GAIN");
        doSetConversationDenoisingPtGainLevelCmd(flowObj, ptGainLevel);
        logger.d(logTag, "doSetConversationDenoisingPtGainLevelFlow-end");
    }

    public final void doSetAncPtInEarDetectionFlow(FlowObj flowObj){
        logger.d(logTag, "doSetAncPtInEarDetectionFlow-begin");
        int atOnOff = (Integer) flowObj.getParameter().get("KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF");
        doSetAncPtInEarDetectionFCmd(flowObj, atOnOff);
        logger.d(logTag, "doSetAncPtInEarDetectionFlow-end");
    }

    public final void doJoinGroupChatInfoFlow(FlowObj flowObj) {
        logger.d(logTag, "doJoinGroupChatInfoFlow-begin");
        int active = (Integer) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_ACTIVE");
        LorvevelGroupChatContextInfoEncryptedData contextInfoEncryptedData = (LorvevelGroupChatContextInfoEncryptedData) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA");
        byte[] groupKey = (byte[]) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY");
        doJoinGroupChatInfoCmd(flowObj, active, contextInfoEncryptedData, groupKey);
        logger.d(logTag, "doJoinGroupChatInfoFlow-end");
    }

    public final void doScanLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger.d(logTag, "doScanLeAudioBroadcastSource-begin");
        int scanMode = (Integer)flowObj.getParameter().get("KEY_BIS_SCAN_MODE");
        doScanLeAudioBroadcastSourceBisCmd(flowObj, scanMode);
        logger.d(logTag, "doScanLeAudioBroadcastSource-end");
    }

    public final void doSelectLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger.d(logTag, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource)flowObj.getParameter().get("KEY_BIS_BROADCAST_SOURCE");
        doSelectLeAudioBroadcastSourceCmd(flowObj, broadcastSource);
        logger.d(logTag, "doSelectLeAudioBroadcastSource-end");
    }

    public final void doPlayLeAudioBisIndexFlow(FlowObj flowObj) {
        logger.d(logTag, "doPlayLeAudioBisIndex-begin");
        int substreamIndex = (Integer)flowObj.getParameter().get("KEY_BIS_PLAY_INDEX");
        doPlayLeAudioBisIndexCmd(flowObj, substreamIndex);
        logger.d(logTag, "doPlayLeAudioBisIndex-end");
    }

    public final void doPlayLeAudioBisSubGroupFlow(FlowObj flowObj) {
        logger.d(logTag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup)flowObj.getParameter().get("KEY_BIS_PLAY_SBUGROUP");
        doPlayLeAudioBisSubGroupCmd(flowObj, subGroup);
        logger.d(logTag, "doPlayLeAudioBisSubGroup-end");
    }

    public final void doResetLeAudioBisFlow(FlowObj flowObj) {
        logger.d(logTag, "doResetLeAudioBis-begin");
        doResetLeAudioBisCmd(flowObj);
        logger.d(logTag, "doResetLeAudioBis-end");
    }

    public final void doSetDynamicLGestureStatusCmd(FlowObj flowObj, AgentPartnerEnum target) {
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "UPDATE_NVKEY_RESP_NVID", target);

        stage.setRequestUInt16("nvkey_id", (short) 0xF2EF);
        // The shared KeyActionUtility parameters are set just before the payload is built from
        // gestureInfoList2, keeping the two calls together.
        KeyActionUtility.setParam(false, false);
        byte[] payload = KeyActionUtility.genKeyStruct(gestureInfoList2);
        stage.setRequestArray("payload", payload);

        // Completion and the flow result are handled by onDynamicLGestureStatusSent.
        stage.onSendCompletion((respByte, response) -> onDynamicLGestureStatusSent(this, flowObj, respByte, response));
        mmiMgr2.sendCmd(stage);
    }

    /**
     * reloadGestureCmdId is sent as the NVKEY ID to reload on the given target.
     */
    public final void doReloadDynamicGestureStatusCmd(FlowObj flowObj, short reloadGestureCmdId, AgentPartnerEnum target, boolean setToPartner) {
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "RELOAD_NVKEY", target);
        stage.setRequestUInt16("nvkey_id", reloadGestureCmdId);
        // The flow is only updated when setToPartner is true. Otherwise the completion leaves
        // flowObj untouched.
        stage.onSendCompletion((respByte, response) -> {
            try {
                if (setToPartner){
                    // Cleared first, so gestureInfoList mirrors gestureInfoList2 rather than
                    // growing on each reload. A non-LorvevelGestureInfo element throws here and is
                    // reported through handleFlowError.
                    gestureInfoList.clear();
                    for(int i = 0; i < gestureInfoList2.size(); i++)
                        gestureInfoList.add((LorvevelGestureInfo)gestureInfoList2.get(i));

                    LorvevelBaseMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList2));
                    msg.setMessageId(LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS);
                    // A false return is only logged, and the flow is not failed.
                    if (!flowObj.performUpdate(LorvevelStatusCode.STATUS_SUCCESS, msg)) {
                        logger.i(logTag, "ResultUpdate is null, it is old architecture flow.");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetAncPtInEarDetectionFCmd(FlowObj flowObj, int onOff) {
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SET_ANC_PT_IN_EAR_DETECTION");
        // onOff is narrowed to one byte, so 256 is sent as 0.
        stage.setRequestUInt8("onoff", (byte) onOff);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(onOff));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetConversationDenoisingNrOffsetCmd(FlowObj flowObj, int nrOffset) {
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        // The three ambient-control commands share every field except scenario_event and param2.
        // Those are 0x08 and 0x0F for the NR offset, 0x0C and 0x00 for the EQ mode, and 0x09 and
        // 0x00 for the PT gain.
        stage.setRequestUInt32("ambient_event", (int) 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x08);
        stage.setRequestUInt32("value", (int) nrOffset);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x0F);
        stage.onSendCompletion((respByte, response) -> {
            try {
                // The requested value, not a field parsed from the response, is passed on as the
                // result.
                performResult(flowObj,respByte,Integer.valueOf(nrOffset));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetConversationDenoisingEqModeCmd(FlowObj flowObj, int eqMode){
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        stage.setRequestUInt32("ambient_event", (int) 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x0C);
        stage.setRequestUInt32("value", (int) eqMode);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x00);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(eqMode));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetConversationDenoisingPtGainLevelCmd(FlowObj flowObj, int ptGain){
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        stage.setRequestUInt32("ambient_event", (int) 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x09);
        stage.setRequestUInt32("value", (int) ptGain);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x00);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(ptGain));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetConversationDenoisingSwitchOnCmd(FlowObj flowObj) {
        Context context = mConnector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_ANC");
        // The payload is fixed and takes nothing from flowObj.
        byte[] item = {0x00, 0x0A, 0x01, 0x0B, 0x02};
        stage.setRequestArray("anc_dynamic_param", item);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj, respByte, Boolean.TRUE);
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }
}
