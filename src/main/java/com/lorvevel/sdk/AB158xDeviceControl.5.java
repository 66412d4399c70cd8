package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;
import java.util.HashMap;

/**
 * This class is the device control for AB158x. It turns API calls into FlowObj flows queued on the
 * SDK. It also receives the MMI and ANC manager callbacks that complete those flows.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public LorvevelSDK sdk;
    public LorvevelAncMgr ancMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public String logTag = "AB158xDeviceControl";
    private final String SEND_CUSTOM_CMD;
    /**
     * The field is volatile so that processFlow, running on a flow thread, sees the latest value
     * written by any other thread.
     */
    public volatile boolean partnerExisting;

    // Flows without their own execution fall back to the per-flow handlers.
    @Override
    public final boolean processFlow(final FlowObj obj) {
        logger.d(logTag, "function = execFlow");
        logger.d(logTag, "execFlow: " + obj.getFlowEnum());
        // The partner flag is copied into the flow at the moment it starts. Later changes to
        // partnerExisting do not reach a flow that is already running.
        obj.setPartnerExisting(partnerExisting);
        // The whole flow object is serialized with Gson on every call, only for this debug log.
        logger.d(logTag, "variable = " + new Gson().toJson(obj));
        // A true result means the flow ran through its own execution. Only flows without one fall
        // through to the switch below.
        if (obj.performExecution()) {
            return true;
        }
        logger.i(logTag, "FlowExecution is null, it is old architecture flow.");
        switch (obj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(obj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(obj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(obj);
                break;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(obj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(obj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(obj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(obj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(obj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(obj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(obj);
                break;
            case GET_SEALING_STATUS_WITH_MUSIC:
                doGetSealingStatusWithMusic(obj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(obj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(obj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(obj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(obj);
                break;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(obj);
                break;
            case GET_SIDETONE_STATUS:
                doGetSidetoneStatus(obj);
                break;
            case GET_GAME_CHAT_MIX_RATIO:
                doGetGameChatMixRatio(obj);
                break;
            case GET_GAME_MIC_VOLUME:
                doGetGameMicVolume(obj);
                break;
            case GET_DYNAMIC_LR_STATUS:
                doGetDynamicLRStatus(obj);
                break;
            case GET_ADVANCED_PASSTHROUGH_STATUS:
                doGetAdvancedPassthroughStatus(obj);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(obj);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(obj);
                break;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                doGetEarCanalCompensationStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_STATUS:
                doGetAdaptiveEqDetectionStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
                doGetAdaptiveEqDetectionRuntimeStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_INDEX:
                doGetAdaptiveEqInfo(obj);
                break;
            case GET_FULL_ADAPTIVE_ANC_STATUS:
                doGetFullAdaptiveAncStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                doGetAdaptiveEqOutOfEarDetectionStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                doGetAdaptiveEqSuspendUpdateStatus(obj);
                break;
            case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
                doGetFullAdaptiveAncPerformance(obj);
                break;
            case GET_WIND_INFO:
                doGetWindInfo(obj);
                break;
            case GET_AUDIO_FEATURE_CAPABILITY:
                doGetAudioFeatureCapability(obj);
                break;
            case GET_NVKEY_RESP_NVID:
                doGetNvkeyInfo(obj);
                break;
            case GET_WIND_DETECTION_STATUS:
                doGetWindDetectionStatus(obj);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(obj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(obj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(obj);
                break;
            case SET_AUTO_POWER_OFF_STATUS:
                doSetAutoPowerOffStatus(obj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(obj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(obj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(obj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(obj);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(obj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(obj);
                break;
            case SET_SHARE_MODE:
                doSetShareMode(obj);
                break;
            case SET_SIDETONE_STATUS:
                doSetSidetoneStatus(obj);
                break;
            case SET_GAME_CHAT_MIX_RATIO:
                doSetGameChatMixRatio(obj);
                break;
            case SET_GAME_MIC_VOLUME:
                doSetGameMicVolume(obj);
                break;
            case SET_ADVANCED_PASSTHROUGH_STATUS:
                doSetAdvancedPassthroughStatus(obj);
                break;
            case START_ANC_USER_TRIGGER:
                doStartAncUserTrigger(obj);
                break;
            case STOP_ANC_USER_TRIGGER:
                doStopAncUserTrigger(obj);
                break;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                doRestoreAncUserTriggerCoef(obj);
                break;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                doUpdateAncUserTriggerCoef(obj);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(obj);
                break;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                doSetEarCanalCompensationStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_DETECTION_STATUS:
                doSetAdaptiveEqDetectionStatus(obj);
                break;
            case SET_FULL_ADAPTIVE_ANC_STATUS:
                doSetFullAdaptiveAncStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                doSetAdaptiveEqOutOfEarDetectionStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                doSetAdaptiveEqSuspendUpdateStatus(obj);
                break;
            case SET_NVKEY_RESP_NVID:
                doSetNvkeyInfo(obj);
                break;
            case SUSPEND_DSP:
                doSuspendDsp(obj);
                break;
            case RESUME_DSP:
                doResumeDsp(obj);
                break;
            case SET_WIND_DETECTION_STATUS:
                doSetWindDetectionStatus(obj);
                break;
            case SET_PURE_ANC_GAIN:
                doSetPureAncGain(obj);
                break;
        }
        // This returns true even when the flow enum matches no case. GET_SDK_VERSION and
        // SYNC_CRC_WITH_DEVICE, for example, have no case here, so nothing is sent for them.
        return true;
    }

    /**
     * The message is prefixed before the result is reported. For example, "no response" becomes
     * "FAIL: no response" with STATUS_FAIL.
     */
    public final boolean handleFlowError(FlowObj obj, String errorMsg) {
        errorMsg = "FAIL: " + errorMsg;
        return performResult(obj, LorvevelStatusCode.STATUS_FAIL, errorMsg);
    }

    /**
     * Same as handleFlowError but with STATUS_TIMEOUT. For example, "no response" becomes
     * "TIMEOUT: no response".
     */
    public final boolean performTimeoutResult(FlowObj obj, String errorMsg) {
        errorMsg = "TIMEOUT: " + errorMsg;
        return performResult(obj, LorvevelStatusCode.STATUS_TIMEOUT, errorMsg);
    }

    /**
     * This starts an ANC save by reading the current ANC data through the 1568 manager. The
     * write-back in endAncSaveUpdate goes through mmiMgr instead.
     */
    public final void beginAncSaveUpdate() {
        logger.d(logTag, "function = readAncNV");
        mmiMgr1568.getAncData();
    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener lorvevelDeviceListener)
    {
        // A capability check carries no parameters, so the constructor without a map is used.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.CHECK_GROUP_CHAT_CAPABILITY, LorvevelMessageID.GROUP_CHAT_CHECK_CAPABILITY, lorvevelDeviceListener);
        obj.setExecution(this::doCheckGroupChatCapabilityFlow);
        // Capability check results are reported as reads. The create and delete flows report
        // theirs as changes.
        obj.setUpdate((code, msg) -> performReadResult(code, msg));
        sdk.addFlow(obj);
    }

    @Override
    public void createGroupChatInfo(int active, LorvevelGroupChatContextInfo info, @Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_GROUP_CHAT_CREATE_INFO_ACTIVE", active);
        map.put("KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO", info);
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.CREATE_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_CREATE_INFO, map, lorvevelDeviceListener);
        obj.setExecution(this::doCreateGroupChatInfoFlow);
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /**
     * This writes back the buffer built by generateWriteBackAncData. It uses the partner flag as
     * it stands at the time of this call, not at the time of the read.
     */
    public final void endAncSaveUpdate() {
        logger.d(logTag, "function = saveAncSettingToNv");
        byte[] finalData = generateWriteBackAncData();
        // The write-back address is fixed and does not depend on any input.
        int mAncWriteBackAddress = 0xE1E0;
        mmiMgr.saveAncData(finalData, partnerExisting, mAncWriteBackAddress);
    }

    @Override
    public void deleteGroupChatInfo(int groupIndex, @Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX", groupIndex);
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.DELETE_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_DELETE_INFO, map, lorvevelDeviceListener);
        obj.setExecution(this::doDeleteGroupChatInfoFlow);
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /**
     * This routes a finished flow's result to onRead for GET-type flows and SEND_CUSTOM_CMD. All
     * SET, RESET, START, STOP, SUSPEND and RESUME flows go to onChanged.
     */
    public final void doCallbackByThread(FlowObj obj, LorvevelStatusCode code, LorvevelBaseMsg msg) {
        // Every result gets its own new thread, so listener callbacks never run on the caller's
        // thread. When two results arrive close together, their callbacks may run in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (obj.getFlowEnum()) {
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
                        case GET_DYNAMIC_LR_STATUS:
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
                        case GET_NVKEY_RESP_NVID:
                        case GET_WIND_DETECTION_STATUS:
                            // Global listeners are told before the flow's own listener, for both
                            // reads and changes.
                            onGlobalRead(code, msg);
                            logger.d(logTag, "state = updateOnRead: " + obj.getFlowEnum());
                            // The listener may be null, because the public entry points accept a
                            // @Nullable listener. In that case only the global notification
                            // happens.
                            if (obj.getListener() != null) {
                                obj.getListener().onRead(code, msg);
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
                        case SET_NVKEY_RESP_NVID:
                        case SUSPEND_DSP:
                        case RESUME_DSP:
                        case SET_WIND_DETECTION_STATUS:
                            onGlobalChanged(code, msg);
                            logger.d(logTag, "state = updateOnChanged: " + obj.getFlowEnum());
                            if (obj.getListener() != null) {
                                obj.getListener().onChanged(code, msg);
                            }
                            break;
                        // Flows not listed here, such as the group chat flows, get no callback
                        // from this method.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * A thin wrapper that logs around the capability command.
     */
    public final void doCheckGroupChatCapabilityFlow(FlowObj obj) {
        logger.d(logTag, "doCheckGroupChatCapability-begin");
        doCheckGroupChatCapabilityCmd(obj);
        logger.d(logTag, "doCheckGroupChatCapability-end");
    }

    /**
     * This validates the group context before sending the create command. A rejected name ends the
     * flow through performCancelResult.
     */
    public final void doCreateGroupChatInfoFlow(FlowObj obj) {
        logger.d(logTag, "doCreateGroupChatInfoFlow-begin");
        // The cast unboxes the value. It relies on createGroupChatInfo having stored this key, and
        // a missing key throws NullPointerException.
        final int active = (int) obj.getParameter().get("KEY_GROUP_CHAT_CREATE_INFO_ACTIVE");
        final LorvevelGroupChatContextInfo info = (LorvevelGroupChatContextInfo) obj.getParameter().get("KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO");
        // Group names longer than 32 bytes cancel the flow here, before any command is sent to the
        // device. The length checked is the byte array length, not the character count.
        if(info.getGroupName().length > 32) {
            String msg = "The length of the Group Name exceeds the maximum length of 31 bytes.";
            performCancelResult(obj, msg);
            return;
        }
        doCreateGroupChatInfoCmd(obj, active, info);
        logger.d(logTag, "doCreateGroupChatInfoFlow-end");
    }

    /**
     * The group index is passed to the device as given. It is not range-checked here.
     */
    public final void doDeleteGroupChatInfoFlow(FlowObj obj) {
        logger.d(logTag, "doDeleteGroupChatInfo-begin");
        // The cast unboxes the value, so the key stored by deleteGroupChatInfo must be present.
        final int index = (int) obj.getParameter().get("KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX");
        doDeleteGroupChatInfoCmd(obj, index);
        logger.d(logTag, "doDeleteGroupChatInfo-end");
    }

    /**
     * Runtime adaptive EQ detection status is a separate request from the stored detection status
     * read below.
     */
    public final void doGetAdaptiveEqDetectionRuntimeStatus(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
        ancMgr.getAdaptiveEqDetectionRuntimeStatus();
        logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
    }

    /**
     * The detection status read takes no partner flag, unlike the adaptive EQ index read.
     */
    public final void doGetAdaptiveEqDetectionStatus(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-begin");
        ancMgr.getAdaptiveEqDetectionStatus();
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-end");
    }

    /**
     * This reads the adaptive EQ index, and the request it sends depends on the device type.
     */
    public final void doGetAdaptiveEqInfo(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqInfo-begin");
        logger.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // The partner flag used for this request is stored in the flow's parameters, which keeps
        // it with the flow.
        obj.getParameter().put("PARTNER_EXIST", partnerExisting);
        // Headsets use a separate request that takes no partner flag. Every other device type
        // passes partnerExisting.
        if(LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
            ancMgr.getAdaptiveEqInfoForHeadset();
        }
        else {
            ancMgr.getAdaptiveEqInfo(partnerExisting);
        }
        logger.d(logTag, "doGetAdaptiveEqInfo-end");
    }

    /**
     * The ANC manager method name is called exactly as spelled there.
     */
    public final void doGetAdaptiveEqOutOfEarDetectionStatus(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        ancMgr.getAdaptiveEqOutOfEarDectectionStatus();
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    /**
     * The suspend-update status is read through the ANC manager, like the other adaptive EQ reads.
     */
    public final void doGetAdaptiveEqSuspendUpdateStatus(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        ancMgr.getAdaptiveEqSuspendUpdateStatus();
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-end");
    }

    /**
     * Advanced pass-through status is read through the 1568 manager.
     */
    public final void doGetAdvancedPassthroughStatus(FlowObj obj) {
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-begin");
        mmiMgr1568.getAdvancedPassthroughStatus();
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-end");
    }

    public final void doGetAncSettings(FlowObj obj) {
        logger.d(logTag, "function = doGetAncSettings-begin");
        // One flow sends two requests here: ANC status first, then pass-through gain.
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();
        logger.d(logTag, "function = doGetAncSettings-end");
    }

    /**
     * Audio feature capability is the one read in this group that goes through mmiMgr2.
     */
    public final void doGetAudioFeatureCapability(FlowObj obj) {
        logger.d(logTag, "doGetAudioFeatureCapability-begin");
        mmiMgr2.getAudioFeatureCapability();
        logger.d(logTag, "doGetAudioFeatureCapability-end");
    }

    /**
     * Auto play/pause status is read through the 1568 manager.
     */
    public final void doGetAutoPlayPauseStatus(FlowObj obj) {
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        mmiMgr1568.getAutoPlayPauseStatus();
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-end");
    }

    /**
     * Auto power-off status is read through the 1568 manager.
     */
    public final void doGetAutoPowerOffStatus(FlowObj obj) {
        logger.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        mmiMgr1568.getAutoPowerOffStatus();
        logger.d(logTag, "function = doGetAutoPowerOffStatus-end");
    }
}
