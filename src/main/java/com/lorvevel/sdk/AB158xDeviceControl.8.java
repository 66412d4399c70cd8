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
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.List;

@SuppressWarnings({"unchecked", "DuplicatedCode"})
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();

    public LorvevelConnector connector;
    public LorvevelSDK sdk;
    public volatile boolean partnerExisting;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelAncMgr ancMgr;
    public LorvevelMmiMgr158x mmiMgr2;

    public volatile boolean isLeftRole;
    public volatile int deviceChannel;

    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

    public LorvevelMmiMgr1568 mmiMgr1568;
    public volatile int aiIndex;
    public volatile boolean aiPending;
    public LorvevelDevice partnerDevice;

    public List<LorvevelGestureInfo> gestureInfoList;
    public List<LorvevelGestureInfo> dynamicGestureInfoList;

    // Writes the whole dynamicGestureInfoList as one payload to the given side. Completion is
    // reported through onNvkeyUpdateSent.
    public final void doSetDynamicRGestureStatusCmd(FlowObj flowObj, AgentPartnerEnum devicePartner) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "UPDATE_NVKEY_RESP_NVID", devicePartner);
        //set request parameters.
        short nvkey_id = (short) 0xF2D6;
        stage.setRequestUInt16("nvkey_id", nvkey_id);
        KeyActionUtility.setParam(false, true);
        stage.setRequestArray("payload", KeyActionUtility.genKeyStruct(dynamicGestureInfoList));
        //set callback
        stage.onSendCompletion((status, requestStage) -> onNvkeyUpdateSent(this, flowObj, status, requestStage));
        //send
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetDynamicLRGestureStatusFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetDynamicLRGestureStatusFlow-begin");
        dynamicGestureInfoList.clear();
        List<LorvevelGestureSettings> gesObjList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("KEY_DYNAMIC_LR_GESTURE_LIST");
        logger5.d(logTag5, "variable = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(gesObjList)));
        logger5.d(logTag5, "variable = Got Before: gesture info: " + getGestureInfoListString(gestureInfoList));

        // The field is replaced with the API list before the partner check, so it holds the
        // requested gestures even when the flow is cancelled below.
        dynamicGestureInfoList = ConvertToGestureInfo(gesObjList);

        if (!sdk.isPartnerExisting()) { // If partner does not exist
            logger5.d(logTag5, "error = " + "SetDynamicLRGestureStatus to partner; but partner does not exist.");
            performCancelResult(flowObj, "SetDynamicLRGestureStatus to partner; but partner does not exist.");
            return;
        }

        // keep the stored gestures that the API call does not set
        for (int index = 0; index < gestureInfoList.size(); index++) {
            boolean isFound = false;
            for (int i = 0; i < gesObjList.size(); i++) {  //from api
                if (gesObjList.get(i).getGestureId() == gestureInfoList.get(index).getGestureId()) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                dynamicGestureInfoList.add(gestureInfoList.get(index));
            }
        }
        logger5.d(logTag5, "variable = To set after Combined: gesture info: " + getGestureInfoListString(dynamicGestureInfoList));

        // Queue order is left then right, each sent to the partner before the agent, followed by
        // the reloads. The gesture payload is read from dynamicGestureInfoList, so the merge above
        // must finish first.
        doSetDynamicLGestureStatusCmd(flowObj, AgentPartnerEnum.PARTNER);
        doSetDynamicLGestureStatusCmd(flowObj, AgentPartnerEnum.AGENT);

        doSetDynamicRGestureStatusCmd(flowObj, AgentPartnerEnum.PARTNER);
        doSetDynamicRGestureStatusCmd(flowObj, AgentPartnerEnum.AGENT);

        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2EF, AgentPartnerEnum.PARTNER, false);
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2EF, AgentPartnerEnum.AGENT, false);
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2D6, AgentPartnerEnum.PARTNER, false);
        // Only this last reload passes true, and it is the final command this flow queues.
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2D6, AgentPartnerEnum.AGENT, true);

        logger5.d(logTag5, "doSetDynamicLRGestureStatusFlow-end");
    }

    public final void doSetEnvironmentDetectionStatus(FlowObj flowObj){
        logger5.d(logTag5,"function = doSetEnvironmentDetectionStatus-begin");
        // The (int) cast needs an Integer in the map; a missing key throws NullPointerException.
        int environmentDetectionStatus = (int) flowObj.getParameter().get("KEY_ENVIRONMENT_DETECTION_STATUS");

        // Only 0 and 1 are acted on. Any other value sends nothing, and this method reports no
        // result for it.
        if(environmentDetectionStatus==0){
            ancMgr.setEnvironmentDetectionStatus(false);
        }else if(environmentDetectionStatus==1){
            ancMgr.setEnvironmentDetectionStatus(true);
        }
        logger5.d(logTag5, "function = doSetEnvironmentDetectionStatus-end");
    }

    public final void doSetWindDetectionStatus(FlowObj flowObj){
        logger5.d(logTag5,"function = doSetWindDetectionStatus-begin");
        int windDetectionStatus = (int) flowObj.getParameter().get("KEY_WIND_DETECTION_STATUS");
        // Same rule: values other than 0 or 1 send nothing.
        if(windDetectionStatus==0){
            ancMgr.setWindDetectionStatus(false);
        }else if(windDetectionStatus==1){
            ancMgr.setWindDetectionStatus(true);
        }
        logger5.d(logTag5, "function = doSetWindDetectionStatus-end");
    }

    public final void doSetEarCanalCompensationStatus(FlowObj flowObj){
        logger5.d(logTag5,"doSetEarCanalCompensationStatus-begin");
        LorvevelEarCanalCompensationInfo earCanalCompensationInfoTmp = (LorvevelEarCanalCompensationInfo) flowObj.getParameter().get("EAR_CANAL_COMPENSATION_STATUS");
        // Only the on/off flag is copied into the stored info; its other fields keep their earlier
        // values.
        earCanalCompensationInfo.setEarCanalCompensationOnOff(earCanalCompensationInfoTmp.getEarCanalCompensationOnOff());
        // This method itself sends no set command; it only asks the manager for the status.
        ancMgr.getEarCanalCompensationStatus(false);
        logger5.d(logTag5, "doSetEarCanalCompensationStatus-end");
    }

    public final void doSetDynamicLRStatusCmd(FlowObj flowObj, int dynamicLRstatus) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stagegSetInEarDetectionStatus = new MmiStage(mmiMgr2, context, "SET_DYNAMIC_LR_STATUS");
        // Narrowed to a byte, so only the low 8 bits are sent; 256 is sent as 0.
        byte param = (byte) dynamicLRstatus;
        stagegSetInEarDetectionStatus.setRequestUInt8("onoff", param);
        // Any exception from performResult is routed to handleFlowError so the flow still ends.
        stagegSetInEarDetectionStatus.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, dynamicLRstatus);
            } catch (Exception e) {
                logger5.e(e);

                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stagegSetInEarDetectionStatus);
    }

    public final void doSetDynamicLRStatusFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetDynamicLRStatus-begin");
        int dynamicLRStatusProfile = (int) flowObj.getParameter().get("KEY_DYNAMIC_LR_STATUS");

        doSetDynamicLRStatusCmd(flowObj, dynamicLRStatusProfile);
        logger5.d(logTag5, "doSetDynamicLRStatus-end");
    }

    public final void doSetSoundEventDetectionStatusCmd(FlowObj flowObj, int soundEventStatus) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SOUND_EVENT_DETECTION_STATUS");
        // The type is always 0x00. Only the action varies, narrowed to a byte.
        stage.setRequestUInt8("type", (byte) 0x00);
        stage.setRequestUInt8("action", (byte) soundEventStatus);
        //set callback
        stage.onSendCompletion((status, stage2) -> {
            try {
                this.performResult(flowObj, status, soundEventStatus);
            } catch (Exception e) {
                logger5.e(e);

                handleFlowError(flowObj, e.getMessage());
            }
        });
        //send
        mmiMgr2.sendCmd(stage);
    }


    public final void doSetSoundEventDetectionStatusFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetSoundEventDetectionStatusFlow-begin");
        int soundEventDetectionStatusProfile = (int) flowObj.getParameter().get("KEY_SOUND_EVENT_DETECTION_STATUS");

        doSetSoundEventDetectionStatusCmd(flowObj, soundEventDetectionStatusProfile);
        logger5.d(logTag5, "doSetSoundEventDetectionStatusFlow-end");
    }

    public final void doSetNvkeyInfo(FlowObj flowObj) {
        logger5.d(logTag5,"doSetNvkey-begin");
        LorvevelNvkeyInfo info  = (LorvevelNvkeyInfo) flowObj.getParameter().get("KEY_NVKEY_RESP_NVID_INFO");
        // The target is AGENT when the requested role differs from this device's role, and PARTNER
        // when they match. For example, with isLeftRole true and a left-role info, PARTNER is
        // used.
        AgentPartnerEnum agentPartnerEnum = info.getIsLeftRole() != isLeftRole ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER;
        mmiMgr2.setNvkeyInfo(agentPartnerEnum,info.getNvkeyId(),info.getPayload());
        logger5.d(logTag5,"doSetNvkey-end");
    }

    public final void doSetFullAdaptiveAncStatus(FlowObj flowObj) {
        logger5.d(logTag5, "doSetFullAdaptiveAncStatus-begin");
        int ancIndex = (int) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        // Maps UI enum ordinals to indexes 1..4. A value matching none of the four ordinals passes
        // through unchanged and must already lie in 1..4 to pass the check below.
        if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            ancIndex = 0x01;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            ancIndex = 0x02;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            ancIndex = 0x03;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            ancIndex = 0x04;
        }

        // Casting the map value to byte unboxes a Byte, so an Integer stored under these keys
        // throws ClassCastException.
        byte ancMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_MODE");
        byte operationMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE");
        byte activeRate = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE");
        byte passiveRate = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE");
        byte freezeEngineeringMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE");
        byte coefUpdateTime = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME");

        // Only the index and the three mode values are range-checked. The active rate, passive
        // rate and coefficient update time are passed through as given.
        if (ancIndex > 4 || ancIndex < 1) {
            String errString = "Unsupported ANC index = " + ancIndex;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (ancMode > 2 || ancMode < 0) {
            String errString = "Unsupported full adaptive ANC mode = " + ancMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (operationMode > 2 || operationMode < 0) {
            String errString = "Unsupported full adaptive ANC operation mode = " + operationMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (freezeEngineeringMode > 3 || freezeEngineeringMode < 0) {
            String errString = "Unsupported full adaptive ANC freeze engineering mode = " + freezeEngineeringMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }


        // Runs after validation, so every accepted mode is remapped: 0 to 0x0C, 1 to 0x0A, 2 to
        // 0x0B.
        if (ancMode == 0x00) {
            ancMode = 0x0C;
        } else if (ancMode == 0x01) {
            ancMode = 0x0A;
        } else if (ancMode == 0x02) {
            ancMode = 0x0B;
        }

        int syncMode;
        /// Use sync mode 2 when the firmware supports ANC sync mode
        if (sdk.audioFeatureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag5,"use new fw, setSyncMode(2)");
            syncMode = 2;
        } else {
            syncMode = 1;
        }

        ancMgr.setFullAdaptiveAncStatus(
                (byte) ancIndex,
                ancMode,
                (byte) syncMode,
                operationMode,
                activeRate,
                passiveRate,
                freezeEngineeringMode,
                coefUpdateTime);

        logger5.d(logTag5, "doSetFullAdaptiveAncStatus-end");
    }

    public final void doSetGestureStatus(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGestureStatus-begin");

        List<LorvevelGestureSettings> gesObjList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("GESTURELIST");
        logger5.d(logTag5, "variable = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(gesObjList)));
        logger5.d(logTag5, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

        KeyActionInfo.setToSetGestureSetting(ConvertToGestureInfo(gesObjList));

        // Fails only when no partner is present and IsSetGestureToExistChannel also rejects the
        // list.
        if (!partnerExisting && !IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {
            logger5.d(logTag5, "error = " + "SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            failFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }

        // keep the stored gestures that the API call does not set
        for (int index = 0; index < KeyActionInfo.getGotGestureSetting().size(); index++) {
            boolean isFound = false;
            for (int i = 0; i < gesObjList.size(); i++) {  //from api
                if (gesObjList.get(i).getGestureId() == ((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(index)).getGestureId()) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                KeyActionInfo.addToSetGestureSetting((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(index));
            }
        }

        logger5.d(logTag5, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));

        logger5.d(logTag5, "variable = mIsPartnerExisting: " + partnerExisting);
        // Passes the current partner state so the key map is written to the partner only when one
        // exists.
        mmiMgr2.setKeyMap(true, partnerExisting);

        logger5.d(logTag5, "function = doSetGestureStatus-end");
    }


    public final void doSetGroupChatSwitchFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetGroupChatSwitchFlow-begin");
        int switchStatus = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_SWITCH");

        doSetGroupChatSwitchCmd(flowObj, switchStatus);
        logger5.d(logTag5, "doSetGroupChatSwitchFlow-end");
    }


    public final void doSetGroupChatInfoActiveSwitchFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetGroupChatInfoActiveSwitch-begin");
        int groupIndex = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX");
        int onOff = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF");

        doSetGroupChatInfoActiveSwitchCmd(flowObj, groupIndex, onOff);
        logger5.d(logTag5, "doSetGroupChatInfoActiveSwitch-end");
    }


    public final void doSetLeAudioBroadcastCodeFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetLeAudioBroadcastCode-begin");
        byte[] broadcastCode = (byte[]) flowObj.getParameter().get("KEY_BROADCAST_CODE");

        doSetLeAudioBroadcastCodeCmd(flowObj, broadcastCode);
        logger5.d(logTag5, "doSetLeAudioBroadcastCode-end");
    }

    public final void doSetMultiAiStatus(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetMultiAiStatus-begin");
        aiIndex = (int) flowObj.getParameter().get("MULTIAI");
        logger5.d(logTag5, "variable = Ai index: " + aiIndex);

        // Only earbuds need a partner here; other device types proceed without one.
        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            String warning = "Partner is not found.";
            failFlow(flowObj, warning);
            logger5.d(logTag5, "error = doSetMultiAiStatus: " + warning);
            logger5.d(logTag5, "function = doSetMultiAiStatus-end");
            return;
        }

        // Cleared before the command is sent.
        aiPending = false;
        mmiMgr.setVaIndex((byte) aiIndex, partnerExisting);
        logger5.d(logTag5, "function = doSetMultiAiStatus-end");
    }

    public final void doSetPureAncGain(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetPureAncGain-begin");
        double gainDb = (double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        int syncMode = (int) flowObj.getParameter().get("ANC_SYNC_MODE");


        // -1 means no sync mode and is sent as 0xFF. Any other value is narrowed to a byte.
        byte syncMode2 = (byte)0xFF;
        if (syncMode != -1) {
            syncMode2 = (byte) syncMode;
        }

        /// Convert dB value to 0.01 dB value
        short gainDbx100 = (short) (gainDb * 100);
        mmiMgr.setAncPassThruGain(gainDbx100, syncMode2, true);
        logger5.d(logTag5, "function = doSetPureAncGain-end");
    }

    public final void doSetShareMode(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetShareMode-begin");
        // Requires a Byte in the map; an Integer throws ClassCastException.
        byte shareMode = (byte) flowObj.getParameter().get("SHARE_MODE_ONOFF");
        mmiMgr1568.setShareMode(shareMode);
        logger5.d(logTag5, "function = doSetShareMode-end");
    }

    public final void doSetGameMicVolume(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGameMicVolume-begin");
        int micVolume = (int) flowObj.getParameter().get("KEY_GAME_MIC_VOLUME");

        // Accepted range is 0..100 inclusive; anything else fails the flow without sending.
        boolean isInputValueCorrect = micVolume <= 100 && micVolume >= 0;

        if (isInputValueCorrect) {
            mmiMgr1568.setGameMicVolume(micVolume);
            logger5.d(logTag5, "function = doSetGameMicVolume-end");
        } else {
            String errorMsg = String.format("SetGameMicVolume: invalid value = %d.", micVolume);
            logger5.d(logTag5, "error = " + errorMsg);
            failFlow(flowObj, errorMsg);
        }
    }

    public final void doSetGameChatMixRatio(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGameChatMixRatio-begin");
        int ratio = (int) flowObj.getParameter().get("KEY_GAME_CHAT_MIX_RATIO");
        // Accepted range is 0..20 inclusive.
        boolean isInputValueCorrect = ratio <= 20 && ratio >= 0;

        if (isInputValueCorrect) {
            mmiMgr1568.setGameChatMixRatio(ratio);
            logger5.d(logTag5, "function = doSetGameChatMixRatio-end");
        } else {
            String errorMsg = String.format("SetGameChatMixRatio: invalid value = %d.", ratio);
            logger5.d(logTag5, "error = " + errorMsg);
            failFlow(flowObj, errorMsg);
        }
    }

    public final void doSetFindMyBuds(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetFindMyBuds-begin");

        int paramDeviceChannelInt = (int) flowObj.getParameter().get("DEVICE_CHANNEL");
        int paramBehaviorInt = (int) flowObj.getParameter().get("BEHAVIOR");

        // Channel to side: 0 and 3 give 2, 1 gives 1, 2 and any other value give 0. Every path
        // overwrites this initial value.
        byte side = 2;
        switch (paramDeviceChannelInt) {
            case 0:
                side = 2;
                break;
            case 1:
                side = 1;
                break;
            case 2:
                side = 0;
                break;
            case 3:
                side = 2;
                break;
            default:
                side = 0;
        }

        byte flashLightOn = 0;
        byte playSoundOn = 0;
        // 1 plays sound, 2 flashes the light and 3 does both. Any other value leaves both off, but
        // findMe is still sent.
        switch (paramBehaviorInt) {   //api
            case 1:
                playSoundOn = 1;
                flashLightOn = 0;
                break;
            case 2:
                playSoundOn = 0;
                flashLightOn = 1;
                break;
            case 3:
                playSoundOn = 1;
                flashLightOn = 1;
                break;
        }

        mmiMgr.findMe(flashLightOn, playSoundOn, side);

        logger5.d(logTag5, "function = doSetFindMyBuds-end");
    }

    public final void doSetSidetoneStatus(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetSidetoneStatus-begin");
        LorvevelSidetoneInfo sidetoneInfo = (LorvevelSidetoneInfo) flowObj.getParameter().get("KEY_SIDETONE_INFO");
        boolean isSidetoneEnable = sidetoneInfo.isOn();

        // State and level go out as two separate commands, state first.
        mmiMgr1568.setSidetoneState(isSidetoneEnable);
        mmiMgr1568.setSidetoneLevel(sidetoneInfo.getLevel());
        logger5.d(logTag5, "function = doSetSidetoneStatus-end");
    }

    public final void doSetTouchStatus(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetTouchStatus-begin");
        int touchStatus = (int) flowObj.getParameter().get("TOUCH_STATUS");

        // Only 0 and 1 are acted on.
        if(touchStatus==0){
            mmiMgr1568.setTouchStatus(false);
        }else if(touchStatus==1){
            mmiMgr1568.setTouchStatus(true);
        }
        logger5.d(logTag5, "function = doSetTouchStatus-end");
    }

    public final void doSetSmartSwitchStatus(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetSmartSwitchStatus-begin");
        int smartSwitchStatus = (int) flowObj.getParameter().get("SMART_SWITCH_STATUS");
        // Only 1 (off) and 2 (on) are acted on; 0 and other values send nothing.
        if(smartSwitchStatus==1){
            mmiMgr.setGameModeState(false);
        }else if(smartSwitchStatus==2){
            mmiMgr.setGameModeState(true);
        }
        logger5.d(logTag5, "function = doSetSmartSwitchStatus-end");
    }
}
