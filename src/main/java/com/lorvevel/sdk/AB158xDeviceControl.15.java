package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {

    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();

    /**
     * Filter indexes for this chip family. No constant here uses 8 or 12 to 14.
     */
    public class AB1568_ANC_INDEX {
        static final public int ANC_OFF = 0;
        static final public int ANC_FILTER_1 = 1;
        static final public int ANC_FILTER_2 = 2;
        static final public int ANC_FILTER_3 = 3;
        static final public int ANC_FILTER_4 = 4;
        static final public int HYBRID_PASSTHRU_FILTER_1 = 5;
        static final public int HYBRID_PASSTHRU_FILTER_2 = 6;
        static final public int HYBRID_PASSTHRU_FILTER_3 = 7;
        static final public int PASSTHRU_FILTER_1 = 9;
        static final public int PASSTHRU_FILTER_2 = 10;
        static final public int PASSTHRU_FILTER_3 = 11;

        private AB1568_ANC_INDEX() {}
    }

    /**
     * Same indexes as the 1568 table plus the vivid passthrough filters at 12 to 14. No constant
     * uses 8.
     */
    public class AB158x_ANC_INDEX {
        static final public int ANC_OFF = 0;
        static final public int ANC_FILTER_1 = 1;
        static final public int ANC_FILTER_2 = 2;
        static final public int ANC_FILTER_3 = 3;
        static final public int ANC_FILTER_4 = 4;
        static final public int HYBRID_PASSTHRU_FILTER_1 = 5;
        static final public int HYBRID_PASSTHRU_FILTER_2 = 6;
        static final public int HYBRID_PASSTHRU_FILTER_3 = 7;
        static final public int VIVID_PASSTHRU_FILTER_1 = 12;
        static final public int VIVID_PASSTHRU_FILTER_2 = 13;
        static final public int VIVID_PASSTHRU_FILTER_3 = 14;
        static final public int PASSTHRU_FILTER_1 = 9;
        static final public int PASSTHRU_FILTER_2 = 10;
        static final public int PASSTHRU_FILTER_3 = 11;

        private AB158x_ANC_INDEX() {}
    }

    private final String TOUCH_STATUS;
    private final String ADVANCED_PASSTHROUGH_STATUS;

    public LorvevelSDK sdk;
    public LorvevelMmiMgr158x lorvevelMmiMgr;
    /**
     * Written from result callbacks in updateGlobalResult and mirrored into the SDK, so reads on
     * other threads see the latest partner state.
     */
    public volatile boolean partnerExisting;
    public boolean ancUserTriggerStopped;

    @Override
    public final void setEnvironmentDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setEnvironmentDetectionStatus");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void setFindMyBuds(int deviceChannel, int behavior, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("DEVICE_CHANNEL", deviceChannel);
        paramMap.put("BEHAVIOR", behavior);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int anc_index, LorvevelFullAdaptiveAncInfo info,
                                               @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_INDEX", anc_index);
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_MODE", info.getMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE", info.getPowerSavingMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE", info.getActiveRate());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE", info.getPassiveRate());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE", info.getFreezeEngineeringMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME", info.getCoefficientUpdateTime());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGameChatMixRatio(int gameToChatMixRation, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setGameChatMixRatio");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GAME_CHAT_MIX_RATIO", gameToChatMixRation);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGameMicVolume(int gain_ratio, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setGameMicVolume");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GAME_MIC_VOLUME", gain_ratio);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> list,
                                       @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // The list is stored by reference, so changes made to it before the flow reads the map are
        // seen by the flow.
        paramMap.put("GESTURELIST", list);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatInfoActiveSwitchStatus(int groupIndex, int onOff, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX", groupIndex);
        paramMap.put("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF", onOff);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_ACTIVE_SWITCH,
                LorvevelMessageID.GROUP_CHAT_SET_INFO_ACTIVE_SWITCH, paramMap, deviceListener);
        // Only some setters attach an execution step and route updates through
        // performChangedResult. The rest pass just the flow enum, message ID and parameters.
        flow.setExecution(this::doSetGroupChatInfoActiveSwitchFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatSwitchStatus(int isOn, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_SET_SWITCH", isOn);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_SWITCH,
                LorvevelMessageID.GROUP_CHAT_SWITCH, paramMap, deviceListener);
        flow.setExecution(this::doSetGroupChatSwitchFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> groupChatVolumeSettingList,
                                                 @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_VOLUME_CONTROL", groupChatVolumeSettingList);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_VOLUME_CONTROL_SETTING,
                LorvevelMessageID.GROUP_CHAT_VOLUME_SETTING, paramMap, deviceListener);
        flow.setExecution(this::doSetGroupChatVolumeControlSettingFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] broadcastCode, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // The array is stored by reference, so the caller should not modify it after this call.
        paramMap.put("KEY_BROADCAST_CODE", broadcastCode);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_BROADCAST_CODE,
                LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, paramMap, deviceListener);
        flow.setExecution(this::doSetLeAudioBroadcastCodeFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setMultiAIStatus(int multiAI, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setMultiAIStatus-begin");
        HashMap<String, Object> paramaMap = new HashMap<>();
        paramaMap.put("MULTIAI", multiAI);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS,
                paramaMap, deviceListener);
        sdk.addFlow(flow);
        logger5.d(logTag5, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo nvkeyinfo, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramaMap = new HashMap<>();
        paramaMap.put("KEY_NVKEY_RESP_NVID_INFO", nvkeyinfo);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID,
                paramaMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setPairingModeState(int enable, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.e(logTag5, "error = Not Support");
    }

    @Override
    public final void setPureAncGain(double pureAncGain,
                                     @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setPureAncGain-begin");

        int ancSyncMode = -1;

        // The sync mode stays -1 unless the firmware reports ANC sync support, in which case 2 is
        // sent.
        if (sdk.audioFeatureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag5, "use new fw, setSyncMode(2)");
            ancSyncMode = 2;
        }

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("ANC_PASSTHRU_GAIN", pureAncGain);
        paramMap.put("ANC_SYNC_MODE", ancSyncMode);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN,
                paramMap, deviceListener);

        sdk.addFlow(flow);

        logger5.d(logTag5, "function = setPureAncGain-end");
    }

    @Override
    public final void setShareMode(byte onOff, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("SHARE_MODE_ONOFF", onOff);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setSidetoneState(@Nullable LorvevelSidetoneInfo info,
                                       @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setSidetoneStatus: " +
                "isOn: " + info.isOn() + "; level: " + info.getLevel());

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_SIDETONE_INFO", info);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setSmartSwitchStatus(int SmartSwitchState,
                                           @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("SMART_SWITCH_STATUS", SmartSwitchState);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_SOUND_EVENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SOUND_EVENT_DETECTION_STATUS,
                LorvevelMessageID.SOUND_EVENT_DETECTION_STATUS, paramMap, deviceListener);
        flow.setExecution(this::doSetSoundEventDetectionStatusFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setTouchStatus(int touchStatus, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("TOUCH_STATUS", touchStatus);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setWindDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setWindDetectionStatus");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_WIND_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS,
                paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings ancUserTriggerSettings,
                                          @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "startAncUserTrigger-begin");

        HashMap<String, Object> paramMap = new HashMap<>();
        // The input and output paths are read from the settings now, so the settings object must
        // be non-null.
        paramMap.put("ANC_USER_TRIGGER_INPUT_PATH",
                ancUserTriggerSettings.getInputPath());
        paramMap.put("ANC_USER_TRIGGER_OUTPUT_PATH",
                ancUserTriggerSettings.getOutputPath());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, paramMap, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(@Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "stopAncUserTrigger-begin");

        // The ANC manager is told to stop right away, before the flow is queued, and its return
        // value is kept in ancUserTriggerStopped. The device control returned by the SDK must be
        // an AB1568DeviceControl or this cast throws.
        ancUserTriggerStopped = ((AB1568DeviceControl)sdk.getLorvevelDeviceControl())
                .getLorvevelAncMgr().stopAncUserTrigger();

        // This flow carries no parameters; the stop itself was already requested above.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "stopAncUserTrigger-end");
    }

    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener deviceListener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.STOP_BIS, LorvevelMessageID.LEAUDIO_STOP_BIS, deviceListener);
        flow.setExecution(this::doStopLeAudioBisFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void suspendDsp(boolean isLeft, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // true selects the left role for the suspend request; false selects the other role.
        paramMap.put("KEY_DSP_SUSPEND_LEFT_ROLE", isLeft);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SUSPEND_DSP, LorvevelMessageID.DSP_SUSPEND,
                paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings ancUserTriggerSettings,
                                               @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "updateAncUserTriggerCoef-begin");

        // Left and right offsets and coefficient data are read from the settings at call time and
        // sent together in one flow.
        HashMap paramMap = new HashMap();
        paramMap.put("LEFT_USER_UNAWARE_THRESHOLD",
                ancUserTriggerSettings.getLeftAncOffset());
        paramMap.put("RIGHT_USER_UNAWARE_THRESHOLD",
                ancUserTriggerSettings.getRightAncOffset());
        paramMap.put("LEFT_USER_TRIGGER_COEF",
                ancUserTriggerSettings.getLeftAncData());
        paramMap.put("RIGHT_USER_TRIGGER_COEF",
                ancUserTriggerSettings.getRightAncData());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, paramMap, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "updateAncUserTriggerCoef-end");
    }

    /**
     * Entry point for results the device sends on its own. It filters by message ID and forwards
     * the message to global listeners.
     */
    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg resultObj) {
        logger5.d(logTag5, "function = updateGlobalResult");

        // Only the message IDs listed here are forwarded as global changes; any other ID returns
        // silently. TWS_STATUS also falls through to the forwarding below after updating the
        // partner flag.
        switch (resultObj.getMsgID()) {
            case TWS_STATUS:
                // The message content must be a Boolean here, or the cast throws before the SDK
                // flag is updated.
                partnerExisting = (boolean) resultObj.getMsgContent();
                sdk.setIsPartnerExisting(partnerExisting);
                logger5.d(logTag5, "variable = mIsPartnerExisting: " + partnerExisting);
                break;
            case ENVIRONMENT_DETECTION_STATUS:
            case TOUCH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ANC_STATUS:
            case SHARE_MODE_STATE:
            case BATTERY_STATUS:
            case WIND_DETECTION_STATUS:
            case WIND_INFO:
            case ADAPTIVE_EQ_INDEX:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case LEAUDIO_BROADCAST_SOURCE:
            case LEAUDIO_SUBGROUP:
            case LEAUDIO_BIG_SYNC:
            case LEAUDIO_BIS_TERMINATED:
            case LEAUDIO_BIG_INFO:
            case GROUP_CHAT_NOTIFY_LIST_INFO:
            case GROUP_CHAT_NOTIFY_GROUP_FULL:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
                break;
            default:
                return;
        }

        logger5.d(logTag5, "result = " + new Gson().toJson(resultObj));
        // Marks the message as device-pushed rather than a reply to a request before it reaches
        // global listeners.
        resultObj.setPush(true);
        onGlobalChanged(status, resultObj);
    }

    /**
     * Entry point for a reply to the flow currently running. It hands the reply to that flow's
     * callback and then starts the next queued flow.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg resultObj) {
        logger5.d(logTag5, "function = updateResult");

        logger5.d(logTag5, "result = " + new Gson().toJson(resultObj));

        try {

            // Two attempts at the flow lock: a non-blocking try first, then a wait of up to 3000
            // ms. If neither gets it, no callback is made for this result, but the next flow still
            // runs below.
            if (sdk.flowLock.tryLock() ||
                    sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {

                // The running flow is read once into a local so the callback goes to the flow that
                // was current when the lock was taken.
                FlowObj runningFlow = sdk.runningFlow;
                if (runningFlow != null) {

                    doCallbackByThread(runningFlow, status, resultObj);

                    // A sealing-status check that plays music must stop the music once its result
                    // has been delivered, so this runs after the callback.
                    if (sdk.runningFlow.getFlowEnum() != null &&
                            sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS_WITH_MUSIC) {
                        stopPlayMusic();
                    }
                }
            }
        } catch (Exception e) {
            logger5.e(e);
        } finally {
            sdk.flowLock.unlock();
        }

        // This runs outside the lock and after the finally block. The queue therefore moves on
        // even when there was no running flow or the callback threw.
        sdk.runNextFlow();
    }

    /**
     * Each entry pairs a numeric config value with its name; the values are 1, 2, 3 and 7, not
     * consecutive.
     */
    public enum ConfigType {
        DLHC_SWITCH(1, "DLHC_SWITCH"),
        DLHC_DRC_SWITCH(2, "DLHC_DRC_SWITCH"),
        DLHC_DRC_LEVEL(3, "DLHC_DRC_LEVEL"),
        DLHC_LEVEL_MAXCOUNT(7, "DLHC_LEVEL_MAXCOUNT");

        private int mValue;
        private String mName;

        ConfigType(int mValue, String mName) {
            this.mValue = mValue;
            this.mName = mName;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    }

    // Fires when the timer for the LE Audio subgroup metadata expires
    public class TimerTaskForSubGroupMetadata extends TimerTask {
        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            AB158xDeviceControl.handleSubGroupMetadataTimeout(AB158xDeviceControl.this);
        }
    }
}
