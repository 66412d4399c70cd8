package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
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

/**
 * Device control for the AB1568. Almost every setter packs its arguments into a HashMap under
 * fixed string keys and queues a FlowObj on sdk. The call returns once the flow is queued, and the
 * outcome comes back later through updateResult. The "Not Support" methods only log; they never
 * call the listener, so a caller waiting on it gets no answer.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {
    public String logTag = "AB1568DeviceControl";

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Written from updateGlobalResult when a TWS_STATUS message arrives. It is volatile so that
     * other threads reading it see the latest value.
     */
    public volatile boolean partnerExisting;

    public LorvevelSDK sdk;
    public LorvevelAncMgr ancMgr;

    public LinkParam linkParam;
    private final String TOUCH_STATUS;
    private final String ADVANCED_PASSTHROUGH_STATUS;

    /**
     * Holds the value returned by the ANC manager's stopAncUserTrigger. No other shown code
     * assigns it.
     */
    public boolean ancUserTriggerRunning;

    @Override
    public final void setDeviceName(String deviceName, @Nullable LorvevelDeviceListener listener) {
        // The map keys are the contract with whatever executes the flow. Renaming a key here, or
        // in any other setter, stops the value from being found.
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_NAME", deviceName);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public final void setTouchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("TOUCH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureList, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURELIST", gestureList);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setEnvironmentDetectionStatus");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    /**
     * Does nothing at all: no log and no listener callback.
     */
    @Override
    public void setWindDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {

    }

    @Override
    public final void setMultiAIStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setMultiAIStatus-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
        logger.d(logTag, "function = setMultiAIStatus-end");
    }

    @Override
    public void suspendDsp(boolean enable, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setDynamicLRStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> gestureList, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
    }

    @Override
    public final void setShareMode(byte status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The value is stored as a boxed Byte, not an Integer as in the int-based setters.
        params.put("SHARE_MODE_ONOFF", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE,
                LorvevelMessageID.SHARE_MODE_STATE,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public final void setSidetoneState(@Nullable LorvevelSidetoneInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setSidetoneStatus: isOn: " + info.isOn() + "; level: " + info.getLevel());
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_SIDETONE_INFO", info);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int gainLevel, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingNrOffset(int offset, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingEqMode(int mode, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setGameChatMixRatio(int ratio, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setGameChatMixRatio");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_CHAT_MIX_RATIO", ratio);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setGameMicVolume(int volume, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setGameMicVolume");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_MIC_VOLUME", volume);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setAncPtInEarDetection(int mode, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings setting, boolean syncUpdate, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAncSetting-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_FILTER", setting.getFilter());
        params.put("ANC_PASSTHRU_GAIN", setting.getGain());
        // The syncUpdate argument travels under the ANC_SAVE_OR_NOT key.
        params.put("ANC_SAVE_OR_NOT", syncUpdate);
        params.put("ANC_FILTER_MODE", setting.getAncMode());
        params.put("ANC_SYNC_MODE", setting.getSyncMode());

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS,
                LorvevelMessageID.ANC_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);

        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] linkInfo, int length, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void setAutoPowerOffStatus(int autoPowerOff, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPowerOffStatus: autoPowerOff: " + autoPowerOff);

        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setFullAdaptiveAncStatus(int status, LorvevelFullAdaptiveAncInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setPureAncGain(double gain, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setPairingModeState(int state, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void setSmartSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SMART_SWITCH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPlayPauseStatus: enableOrNot: " + enableOrNot);

        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_PAUSE_ONOFF", enableOrNot);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo compensationInfo, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "setEarCanalCompensationStatus-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", compensationInfo);

        // This flow reports under ANC_USER_TRIGGER_STATUS, the same message ID as the ANC user
        // trigger flows.
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "startAncUserTrigger-begin");

        HashMap<String, Object> params = new HashMap<>();
        // Only the input and output paths are queued. ancUserTriggerRunning is not changed here;
        // only stopAncUserTrigger assigns it.
        params.put("ANC_USER_TRIGGER_INPUT_PATH", settings.getInputPath());
        params.put("ANC_USER_TRIGGER_OUTPUT_PATH", settings.getOutputPath());

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "stopAncUserTrigger-begin");

        // The ANC manager is stopped directly and synchronously, before the stop flow is even
        // queued. Its return value replaces ancUserTriggerRunning. The cast throws
        // ClassCastException if the SDK's current device control is not an AB1568DeviceControl.
        ancUserTriggerRunning = ((AB1568DeviceControl) sdk.getLorvevelDeviceControl()).getLorvevelAncMgr().stopAncUserTrigger();

        // The stop flow carries no parameter map, only the flow enum, message ID and listener.
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "stopAncUserTrigger-end");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "updateAncUserTriggerCoef-begin");

        HashMap<String, Object> params = new HashMap<>();
        // The left and right ANC offsets go under the USER_UNAWARE_THRESHOLD keys, and the ANC
        // data under the USER_TRIGGER_COEF keys. Keep this mapping when editing either side.
        params.put("LEFT_USER_UNAWARE_THRESHOLD", settings.getLeftAncOffset());
        params.put("RIGHT_USER_UNAWARE_THRESHOLD", settings.getRightAncOffset());
        params.put("LEFT_USER_TRIGGER_COEF", settings.getLeftAncData());
        params.put("RIGHT_USER_TRIGGER_COEF", settings.getRightAncData());

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "updateAncUserTriggerCoef-end");
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The command and the expected response type are queued together in one flow.
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD,
                LorvevelMessageID.SEND_CUSTOM_CMD,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> groupChatVolumeSettingList, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatInfoActiveSwitchStatus(int status, int notification, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting dlhcDrcSwitchSetting, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting dlhcDrcLevelSetting, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.STOP_BIS,
                LorvevelMessageID.LEAUDIO_STOP_BIS,
                listener
        );

        // Unlike the other setters, the LE Audio flows attach their own execution and update
        // handlers from this class before being queued.
        flow.setExecution(this::doStopLeAudioBisFlow);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The array reference goes into the map as is. Changes the caller makes to the array
        // before the flow runs are seen by the flow.
        params.put("KEY_BROADCAST_CODE", code);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_BROADCAST_CODE,
                LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE,
                params,
                listener
        );
        flow.setExecution(this::doSetLeAudioBroadcastCodeFlow);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * Forwards device-pushed messages to onGlobalChanged. Only the IDs listed in the switch get
     * through; any other ID returns at the default branch without the result log or the push.
     */
    public final void updateGlobalResult(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = updateGlobalResult");

        switch (msg.getMsgID()) {
            case TWS_STATUS: {
                // For TWS_STATUS the content must be a Boolean. A null content throws on unboxing
                // into the boolean field, and the message is then never pushed.
                this.partnerExisting = (Boolean) msg.getMsgContent();
                // The flag is kept both here and in the SDK, and both are updated before listeners
                // see the message.
                sdk.setIsPartnerExisting(partnerExisting);
                logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
                break;
            }
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case TOUCH_STATUS:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
            case ADAPTIVE_EQ_INDEX:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case WIND_INFO:
            case LEAUDIO_BROADCAST_SOURCE:
            case LEAUDIO_SUBGROUP:
            case LEAUDIO_BIG_SYNC:
            case LEAUDIO_BIS_TERMINATED:
            case LEAUDIO_SET_BROADCAST_CODE:
            case ENVIRONMENT_DETECTION_STATUS:
            case WIND_DETECTION_STATUS: {
                break;
            }
            case UNKNOWN_NOTIFY_FROM_DEVICE: {
                break;
            }
            default:
                return;
        }

        logger.d(logTag, "result = " + new Gson().toJson(msg));

        // Every message that reaches this point is marked as pushed, including
        // UNKNOWN_NOTIFY_FROM_DEVICE.
        msg.setPush(true);
        this.onGlobalChanged(statusCode, msg);
    }

    /**
     * Delivers a flow result to the flow that is running. It first tries the lock without waiting,
     * then waits up to 3000 ms. The callback is made only if the lock was taken and
     * sdk.runningFlow is non-null; otherwise the result is dropped after logging.
     */
    public final void updateResult(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = updateResult");
        logger.d(logTag, "result = " + new Gson().toJson(msg));

        try {
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                FlowObj entry = sdk.runningFlow;
                if (entry != null) {
                    doCallbackByThread(entry, statusCode, msg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            sdk.flowLock.unlock();
        }

        // The next queued flow is started after every result, whether or not a callback was
        // delivered or an exception was logged.
        sdk.runNextFlow();
    }

    /**
     * Non-static inner task, so it holds the enclosing control. The private constructor means only
     * AB1568DeviceControl can create it.
     */
    public class TimerTaskForSubGroupMetadata extends TimerTask {

        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            // When the timer fires, the task hands the enclosing instance to the static timeout
            // handler.
            AB1568DeviceControl.onSubGroupMetadataTimeout(AB1568DeviceControl.this);
        }
    }

    /**
     * ANC filter index constants for the AB1568. The private constructor prevents instances, so
     * the class is used only for its constants.
     */
    public class AB1568_ANC_INDEX {

        public static final int ANC_OFF = 0;
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;

        public static final int HYBRID_PASSTHRU_FILTER_1 = 5;
        public static final int HYBRID_PASSTHRU_FILTER_2 = 6;
        public static final int HYBRID_PASSTHRU_FILTER_3 = 7;

        /**
         * Index 8 is not assigned; pass-through filters start at 9.
         */
        public static final int PASSTHRU_FILTER_1 = 9;
        public static final int PASSTHRU_FILTER_2 = 10;
        public static final int PASSTHRU_FILTER_3 = 11;

        private AB1568_ANC_INDEX() {}
    }
}
