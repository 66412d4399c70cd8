package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.ArrayList;
import java.util.List;

/**
 * This controls one device through the MMI, 1568 MMI and ANC managers, and it also listens to all
 * three. Device replies come back through the global and flow listeners in doCallbackByThread.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568,
        LorvevelAncListener {
    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();

    private final String SEND_CUSTOM_CMD;

    /**
     * The cached connection state is reported as the target channel in find-my-buds results.
     */
    public volatile int connectionState;
    public LorvevelAncSettings ancSettings;
    public volatile int behavior;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    /**
     * This is used with partnerExisting to decide whether a one-side gesture reset targets a
     * missing partner.
     */
    public volatile boolean agentIsRight;

    public volatile boolean partnerExisting;
    public volatile byte statusByte;

    public LorvevelSDK sdk;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelAncMgr ancMgr;

    /**
     * Each callback runs on its own new thread, so callbacks for back-to-back flows may arrive in
     * any order. Flows not listed in either group, such as the LE audio ones, get no callback
     * here.
     */
    public final void doCallbackByThread(FlowObj flowObj, LorvevelStatusCode code, LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flowObj.getFlowEnum()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_AUTO_POWER_OFF_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_SEALING_STATUS_WITH_MUSIC:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TOUCH_STATUS:
                        case SEND_CUSTOM_CMD:
                        case GET_SDK_VERSION:
                        case GET_SHARE_MODE_STATE:
                        case GET_SIDETONE_STATUS:
                        case GET_GAME_CHAT_MIX_RATIO:
                        case GET_GAME_MIC_VOLUME:
                        case GET_ADVANCED_PASSTHROUGH_STATUS:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                        case GET_EAR_CANAL_COMPENSATION_STATUS:
                        case GET_ADAPTIVE_EQ_DETECTION_STATUS:
                        case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
                        case GET_ADAPTIVE_EQ_INDEX:
                        case GET_FULL_ADAPTIVE_ANC_STATUS:
                        case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                        case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                        case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
                        case GET_WIND_INFO:
                        case GET_AUDIO_FEATURE_CAPABILITY:
                            // The global listener runs first. If it throws, the catch below
                            // swallows the exception and the flow's own listener is never called.
                            onGlobalRead(code, msg);
                            logger4.d(logTag4, "state = updateOnRead: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onRead(code, msg);
                            }
                            break;
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_AUTO_POWER_OFF_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_TOUCH_STATUS:
                        case SET_SHARE_MODE:
                        case SET_SIDETONE_STATUS:
                        case SET_GAME_CHAT_MIX_RATIO:
                        case SET_GAME_MIC_VOLUME:
                        case SET_ADVANCED_PASSTHROUGH_STATUS:
                        case START_ANC_USER_TRIGGER:
                        case STOP_ANC_USER_TRIGGER:
                        case RESTORE_ANC_USER_TRIGGER_COEF:
                        case UPDATE_ANC_USER_TRIGGER_COEF:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                        case SET_EAR_CANAL_COMPENSATION_STATUS:
                        case SET_ADAPTIVE_EQ_DETECTION_STATUS:
                        case SET_FULL_ADAPTIVE_ANC_STATUS:
                        case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                        case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                            onGlobalChanged(code, msg);
                            logger4.d(logTag4, "state = updateOnChanged: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onChanged(code, msg);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    logger4.e(ex);
                }
            }
        }).start();
    }

    public final void doGetAdvancedPassthroughStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAdvancedPassthroughStatus-begin");
        mmiMgr1568.getAdvancedPassthroughStatus();
        logger4.d(logTag4, "function = doGetAdvancedPassthroughStatus-end");
    }

    /**
     * Settings are read with two requests: ANC status, then pass-through gain.
     */
    public final void doGetAncSettings(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAncSettings-begin");
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();
        logger4.d(logTag4, "function = doGetAncSettings-end");
    }

    public final void doGetAutoPlayPauseStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAutoPlayPauseStatus-begin");
        mmiMgr1568.getAutoPlayPauseStatus();
        logger4.d(logTag4, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doGetAutoPowerOffStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAutoPowerOffStatus-begin");
        mmiMgr1568.getAutoPowerOffStatus();
        logger4.d(logTag4, "function = doGetAutoPowerOffStatus-end");
    }

    public final void doGetBatteryInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetBatteryInfo-begin");
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        // This uses the flow's own partner flag, not the partnerExisting field.
        if (flowObj.isPartnerExisting()) {
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }
        logger4.d(logTag4, "function = doGetBatteryInfo-end");
    }

    public final void doGetDeviceInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetDeviceInfo-begin");
        // The agent channel is checked before the names, versions and firmware info are requested.
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mmiMgr.getFwInfo(AgentPartnerEnum.AGENT);
        // Partner requests and the TWS roles depend on the current partnerExisting value. Without
        // a partner, the agent is a plain MASTER.
        if (partnerExisting) {
            mmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            // The partner record gets the agent's target address, so both records hold the same
            // MAC. Only the agent is marked connectable.
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger4.d(logTag4, "function = doGetDeviceInfo-end");
    }

    public final void doGetEarCanalCompensationStatus(FlowObj flowObj) {
        logger4.d(logTag4, "doGetEarCanalCompensationStatus-begin");
        // Each read starts with a new info object, so values from an earlier read do not carry
        // over.
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        ancMgr.getEarCanalCompensationStatus(true);
        logger4.d(logTag4, "doGetEarCanalCompensationStatus-end");
    }

    /**
     * Detection status is requested before detection info.
     */
    public final void doGetEnvironmentDetectionInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetEnvironmentDetectionInfo-begin");
        ancMgr.getEnvironmentDetectionStatus();
        ancMgr.getEnvironmentDetectionInfo();
        logger4.d(logTag4, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doGetEnvironmentDetectionStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetEnvironmentDetectionStatus-begin");
        ancMgr.getEnvironmentDetectionStatus();
        logger4.d(logTag4, "function = doGetEnvironmentDetectionStatus-end");
    }

    /**
     * This answers from the cached connectionState and behavior without a device request, and
     * reports success right away.
     */
    public final void doGetFindMyBuds(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(connectionState);
        myBudsInfo.setBehavior(behavior);
        LorvevelMyBudsMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger4.d(logTag4, "function = doGetFindMyBuds-end");
    }

    public final void doGetGameChatMixRatio(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGameChatMixRatio-begin");
        mmiMgr1568.getGameChatMixRatio();
        logger4.d(logTag4, "function = doGetGameChatMixRatio-end");
    }

    public final void doGetGameMicVolume(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGameMicVolume-begin");
        mmiMgr1568.getGameMicVolume();
        logger4.d(logTag4, "function = doGetGameMicVolume-end");
    }

    public final void doGetGestureStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGestureStatus-begin");
        // The cached gesture setting is cleared before the request, so a later reset works only
        // from the reply to this read.
        KeyActionInfo.clearGotGestureSetting();
        logger4.d(logTag4, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr.getKeyMap(true,partnerExisting);
        logger4.d(logTag4, "function = doGetGestureStatus-end");
    }

    public final void doGetLeAudioBisStateFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doGetLeAudioBisState-begin");
        doGetLeAudioBisStateCmd(flowObj);
        logger4.d(logTag4, "doGetLeAudioBisState-end");
    }

    public final void doGetMultiAiStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetMultiAiStatus-begin");
        // Only earbuds need a partner here. Other device types go straight to the request.
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if(!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = doGetMultiAiStatus: " + reason);
                logger4.d(logTag4, "function = doGetMultiAiStatus-end");
                return;
            }
        }
        mmiMgr.getVaIndex(true, partnerExisting);
        logger4.d(logTag4, "function = doGetMultiAiStatus-end");
    }

    /**
     * This is answered from sdk.fotaStatus without a device request. Earbuds with no partner are
     * cancelled first.
     */
    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetRunningOTAInfo-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if(!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = doGetRunningOTAInfo: " + reason);
                logger4.d(logTag4, "function = doGetRunningOTAInfo-end");
                return;
            }
        }
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(otaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        logger4.d(logTag4, "function = doGetRunningOTAInfo-end");
    }

    public final void doGetSealingStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSealingStatus-begin");
        // The partner check comes first, so a headset with no partner is cancelled with the "both
        // earbuds" reason, not the headset reason.
        if (!partnerExisting) {
            String reason = "Please check both of earbuds exist.";
            logger4.d(logTag4, "error = doGetSealingStatus: " + reason);
            cancelFlow(flowObj, reason);
            return;
        } else {
            if (sdk.getDeviceType() == DeviceType.HEADSET) {
                String reason = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
                logger4.d(logTag4, "error = doGetSealingStatus: " + reason);
                cancelFlow(flowObj, reason);
                return;
            } else {
                mmiMgr.doLeakageDetection(true);
            }
        }
        logger4.d(logTag4, "function = doGetSealingStatus-end");
    }

    public final void doGetShareModeState(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetShareModeState-begin");
        mmiMgr1568.getShareModeState();
        logger4.d(logTag4, "function = doGetShareModeState-end");
    }

    /**
     * Sidetone state is requested before level.
     */
    public final void doGetSidetoneStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSidetoneStatus-begin");
        mmiMgr1568.getSidetoneState();
        mmiMgr1568.getSidetoneLevel();
        logger4.d(logTag4, "function = doGetSidetoneStatus-end");
    }

    public final void doGetSmartSwitchStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSmartSwitchStatus-begin");
        mmiMgr.getGameModeState();
        logger4.d(logTag4, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetTouchStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetTouchStatus-begin");
        mmiMgr1568.getTouchStatus();
        logger4.d(logTag4, "function = doGetTouchStatus-end");
    }

    /**
     * The agent channel is checked before partner existence.
     */
    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetTwsConnectStatus-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger4.d(logTag4, "function = doGetTwsConnectStatus-end");
    }

    public final void doPlayLeAudioBisSubGroupFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doPlayLeAudioBisSubGroup-begin");
        // The sub-group must be stored under exactly this key. Otherwise null is passed on.
        LorvevelLeAudioSubGroup currentSubGroup = (LorvevelLeAudioSubGroup) flowObj.getParameter().get("KEY_BIS_PLAY_SBUGROUP");
        doPlayLeAudioBisSubGroupCmd(flowObj, currentSubGroup);
        logger4.d(logTag4, "doPlayLeAudioBisSubGroup-end");
    }

    public final void doResetGestureStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doResetGestureStatus-begin");
        int RESET_GESTURE_ID_PARAM = (int) flowObj.getParameter().get("RESET_GESTURE");
        // 255 resets all gestures; 253 and 254 reset the gestures of one side only
        if (RESET_GESTURE_ID_PARAM == 255) {
            KeyActionInfo.clearToSetGestureSetting();
        } else {
            logger4.d(logTag4, "variable = mIsAgentRight: " + agentIsRight);
            // With no partner, 253 is refused when the agent is right and 254 when the agent is
            // left. The flow is cancelled before any key map is written.
            if ((!partnerExisting && agentIsRight && RESET_GESTURE_ID_PARAM == 253)
                    || (!partnerExisting && !agentIsRight && RESET_GESTURE_ID_PARAM == 254)) {
                String reason = "ResetGestureInfo to partner; but partner does not exist.";
                logger4.d(logTag4, "error = flowObj: " + reason);
                cancelFlow(flowObj, reason);
                return;
            }
            // Only 254 maps to channel 0. Every other value that gets here, including 253, maps to
            // channel 1.
            int targetChannelId = (RESET_GESTURE_ID_PARAM == 254) ? 0 : 1;
            logger4.d(logTag4, "variable = Reset gesture ID: " + RESET_GESTURE_ID_PARAM);
            logger4.d(logTag4, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
            List<LorvevelGestureInfo> gestureInfoList = new ArrayList<>();
            for (int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
                // Only entries whose id parity differs from targetChannelId are kept, so 254 keeps
                // odd ids and 253 keeps even ids. For example, ids 0, 1, 2, 3 with 254 give a
                // to-set list of 1 and 3. The list comes from the cached read, so if no gesture
                // read has filled it, the to-set list is empty.
                if (((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i)).getGestureId() % 2 != targetChannelId) {
                    gestureInfoList.add((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i));
                }
            }
            KeyActionInfo.setToSetGestureSetting(gestureInfoList);
        }
        logger4.d(logTag4, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger4.d(logTag4, "variable = mIsPartnerExisting: " + partnerExisting);
        // This sends whatever the to-set list now holds, from either branch, along with the
        // current partner flag.
        mmiMgr.setKeyMap(true,partnerExisting);
        logger4.d(logTag4, "function = doResetGestureStatus-end");
    }

    public final void doResetLeAudioBisFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doResetLeAudioBis-begin");
        doResetLeAudioBisCmd(flowObj);
        logger4.d(logTag4, "doResetLeAudioBis-end");
    }

    public final void doRestoreAncUserTriggerCoef(FlowObj flowObj) {
        logger4.d(logTag4, "doRestoreAncUserTriggerCoef-begin");
        ancMgr.updateAncUserTriggerResultAsFactory(partnerExisting);
        logger4.d(logTag4, "doRestoreAncUserTriggerCoef-end");
    }

    public final void doScanLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doScanLeAudioBroadcastSource-begin");
        // The scan mode must be an Integer. A missing value fails on unboxing.
        int mode = (int) flowObj.getParameter().get("KEY_BIS_SCAN_MODE");
        doScanLeAudioBroadcastSourceBisCmd(flowObj, mode);
        logger4.d(logTag4, "doScanLeAudioBroadcastSource-end");
    }


    public final void doSelectLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource) flowObj.getParameter().get("KEY_BIS_BROADCAST_SOURCE");
        doSelectLeAudioBroadcastSourceCmd(flowObj, broadcastSource);
        logger4.d(logTag4, "doSelectLeAudioBroadcastSource-end");
    }

    /**
     * The command bytes and response type must be stored as a byte array and a Byte. Other types
     * make the casts throw.
     */
    public final void doSendCustomCommand(FlowObj flowObj){
        byte[] command = (byte[]) flowObj.getParameter().get("SEND_CUSTOM_CMD");
        byte cmdType = (byte)flowObj.getParameter().get("RESP_CUSTOM_TYPE");
        mmiMgr.sendCustomCommand(command, cmdType);
    }

    public final void doSetAdvancedPassthroughStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAdvancedPassthroughStatus-begin");
        int ADVANCED_PASSTHROUGH_STATUS_PARAM = (int) flowObj.getParameter().get("ADVANCED_PASSTHROUGH_STATUS");
        // Only 0 and 1 send a command. Any other value sends nothing, so no device reply follows.
        if (ADVANCED_PASSTHROUGH_STATUS_PARAM == 0x00) {
            mmiMgr1568.setAdvancedPassthroughStatus(false);
        } else if (ADVANCED_PASSTHROUGH_STATUS_PARAM == 0x01) {
            mmiMgr1568.setAdvancedPassthroughStatus(true);
        }
        logger4.d(logTag4, "function = doSetAdvancedPassthroughStatus-end");
    }

    public final void doSetAncSettings(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAncSettings-begin");
        int ANC_PASSTHRU_FILTER_PARAM = (int) flowObj.getParameter().get("ANC_PASSTHRU_FILTER");
        double ANC_PASSTHRU_GAIN_PARAM = (double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        boolean ANC_SAVE_OR_NOT_PARAM = (boolean) flowObj.getParameter().get("ANC_SAVE_OR_NOT");
        int ANC_FILTER_MODE_PARAM = (int) flowObj.getParameter().get("ANC_FILTER_MODE");
        int ANC_SYNC_MODE_PARAM = (int) flowObj.getParameter().get("ANC_SYNC_MODE");
        // The save flag and mode are stored in ancSettings before the filter lookup, so they
        // change even when the result turns ANC off.
        ancSettings.setSaveOrNot(ANC_SAVE_OR_NOT_PARAM);
        ancSettings.setAncMode(ANC_FILTER_MODE_PARAM);
        int ancFilter = queryLorvevelFilterAndSetSetting(ANC_PASSTHRU_FILTER_PARAM, ANC_PASSTHRU_GAIN_PARAM);
        // A sync mode of -1 is sent as the byte 0xFF. Any other value is narrowed to its low 8
        // bits.
        byte ANC_SYNC_MODE = (ANC_SYNC_MODE_PARAM == -1) ? (byte)-1 : (byte) ANC_SYNC_MODE_PARAM;
        // filter 0 means ANC off
        if (ancFilter == 0) {
            mmiMgr.turnAncOff(ANC_SYNC_MODE);
            return;
        } else {
            // The NV read runs before the filter and gain are applied. The save runs after both,
            // so the stored setting includes the new gain.
            if (ANC_SAVE_OR_NOT_PARAM) {
                readAncNv();
            }
            mmiMgr.turnAncOn((byte) ancFilter, (byte) ANC_FILTER_MODE_PARAM, ANC_SYNC_MODE);
            // The gain is scaled by 100 and truncated toward zero, so 1.5 becomes 150 and 0.057
            // becomes 5. Results outside the short range wrap.
            mmiMgr.setAncPassThruGain((short) (ANC_PASSTHRU_GAIN_PARAM * 100.0), ANC_SYNC_MODE, false);
            if (ANC_SAVE_OR_NOT_PARAM) {
                saveAncSettingToNv();
            }
        }
        logger4.d(logTag4, "function = doSetAncSettings-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAutoPlayPauseStatus-begin");
        boolean AUTO_PAUSE_ONOFF_PARAM = (boolean) flowObj.getParameter().get("AUTO_PAUSE_ONOFF");
        mmiMgr1568.setAutoPlayPauseStatus(AUTO_PAUSE_ONOFF_PARAM);
        logger4.d(logTag4, "function = doSetAutoPlayPauseStatus-end");
    }

    public final void doSetAutoPowerOffStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAutoPowerOffStatus-begin");
        // The parameter must be an Integer. It is unboxed and then multiplied by 60, so 5 becomes
        // 300.
        int AUTO_POWER_OFF_INTERVAL_PARAM = (int) (flowObj.getParameter().get("AUTO_POWER_OFF_INTERVAL")) * 60;
        // Zero or a negative interval turns auto power off off, and the scaled value is still
        // passed along.
        boolean cmdOnOff = AUTO_POWER_OFF_INTERVAL_PARAM > 0;
        mmiMgr1568.setAutoPowerOffStatus(cmdOnOff, AUTO_POWER_OFF_INTERVAL_PARAM);
        logger4.d(logTag4, "function = doSetAutoPowerOffStatus-end");
    }

    /**
     * Earbuds with no partner are cancelled before the name is read from the parameters. Other
     * device types are renamed with the current partner flag.
     */
    public final void doSetDeviceName(FlowObj flowObj) {
        logger4.d(logTag4, "function = setDeviceName-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = setDeviceName: " + reason);
                logger4.d(logTag4, "function = setDeviceName-end");
                return;
            }
        }
        String DEVICE_NAME_PARAM = (String)flowObj.getParameter().get("DEVICE_NAME");
        mmiMgr.setClassicDeviceName(DEVICE_NAME_PARAM, partnerExisting);
        logger4.d(logTag4, "function = setDeviceName-end");
    }


}
