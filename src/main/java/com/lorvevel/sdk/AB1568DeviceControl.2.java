package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Device control for the AB1568 family. It runs queued flows and turns MMI and ANC listener
 * callbacks into results for whichever flow is running in mSdk.
 */
public class AB1568DeviceControl extends SDKBaseControl
        implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {
    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;
    /**
     * Holds the last filter byte from OnAncTurnOn, or the status byte from OnPassThrough. Volatile
     * because listener callbacks can arrive on threads other than the one that reads it.
     */
    public volatile byte mStatusByte;
    public String mLogTag = "AB1568DeviceControl";
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    private final String SEND_CUSTOM_CMD;
    public volatile int mDeviceChannel;
    public volatile int mBehavior;
    public volatile boolean mAgentIsRight;
    public volatile boolean mPartnerExisting;
    public LorvevelAncSettings mAncSettings;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    public LorvevelSDK mSdk;
    public LorvevelDevice mAgentDevice;
    public LorvevelDevice mPartnerDevice;
    public LorvevelAncMgr mAncMgr;

    /**
     * Group chat is unsupported on this device. The call only logs, and the callback is never
     * invoked.
     */
    @Override
    public void deleteGroupChatInfo(int deviceChannel, @Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    @Override
    public void createGroupChatInfo(int deviceChannel, LorvevelGroupChatContextInfo groupInfo, @Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    /**
     * Delivers a read result to the running flow, then always moves on to the next flow. The
     * callback is sent only if the flow lock is taken at once or within 3000 ms. runNextFlow runs
     * after the lock is released.
     */
    private void performReadResult(LorvevelStatusCode code, LorvevelBaseMsg result) {
        mLogger.d(mLogTag, "function = performReadResult");
        mLogger.d(mLogTag, "result = " + new Gson().toJson(result));
        try {
            // The untimed tryLock comes first, so the common uncontended case does not wait at
            // all.
            if (mSdk.flowLock.tryLock() || mSdk.flowLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                FlowObj executingFlow = mSdk.runningFlow;
                if (executingFlow != null){
                    performReadCallbackByThread(executingFlow,  code, result);
                }

            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            mSdk.flowLock.unlock();
        }
        // This sits outside the try, so the queue still advances when the callback throws or the
        // lock wait times out.
        mSdk.runNextFlow();
    }

    /**
     * Runs on the Timer's own thread, not the caller's. It fires the PA report once for this
     * control.
     */
    public class TimerTaskForSubGroupMetadata extends TimerTask{
        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            invokeCallbackPaReport(AB1568DeviceControl.this);
        }
    }

    /**
     * Any pending report is cancelled first, so at most one is outstanding. Repeated calls within
     * 500 ms push the single report back rather than queuing several.
     */
    private void startTimerForSubGroupMetadata(){
        stopTimerForSubGroupMetadata();
        mTimerForSubGroupMetadata = new Timer();
        mTimerTaskForSubGroupMetadata = new TimerTaskForSubGroupMetadata();
        mTimerForSubGroupMetadata.schedule(mTimerTaskForSubGroupMetadata, 500);
    }
    /**
     * Cancels both the Timer, which ends its thread, and the task. Safe to call when nothing is
     * scheduled.
     */
    private void stopTimerForSubGroupMetadata(){
        if(mTimerForSubGroupMetadata != null){
            mTimerForSubGroupMetadata.cancel();
            mTimerForSubGroupMetadata = null;
        }
        if(mTimerTaskForSubGroupMetadata != null){
            mTimerTaskForSubGroupMetadata.cancel();
            mTimerTaskForSubGroupMetadata = null;
        }
    }

    /**
     * Maps each setting one-to-one, keeping list order. An empty list gives an empty list.
     */
    public final List ConvertToGestureInfo(List<LorvevelGestureSettings> settings) {
        List<LorvevelGestureInfo> gestureInfo = new ArrayList<>();
        for (int i = 0; i < settings.size(); i++) {
            gestureInfo.add(new LorvevelGestureInfo(settings.get(i).getGestureId(), settings.get(i).getActionId()
            ));
        }

        return gestureInfo;
    }

    public final List ConvertToGestureSettings(List<LorvevelGestureInfo> gestureInfo) {
        List<LorvevelGestureSettings> settings = new ArrayList<>();
        for (int i = 0; i < gestureInfo.size(); i++) {
            settings.add(new LorvevelGestureSettings(gestureInfo.get(i).getGestureId(), gestureInfo.get(i).getActionId()
            ));
        }

        return settings;
    }

    /**
     * Checks that every gesture id belongs to the agent's side. With the agent on the right, every
     * id must be even; otherwise every id must be odd. For example, ids {2, 4} pass for a right
     * agent and {2, 3} fail. An empty list always returns true.
     */
    public final boolean IsSetGestureToExistChannel(List<LorvevelGestureInfo> gestureInfo) {
        if (mAgentIsRight) {
            for (int i = 0; i < gestureInfo.size(); i++) {
                if (gestureInfo.get(i).getGestureId() % 2 == 1)
                    return false;
            }
            return true;
        } else {
            for (int i = 0; i < gestureInfo.size(); i++) {
                if (gestureInfo.get(i).getGestureId() % 2 == 0)
                    return false;
            }
            return true;
        }
    }

    /**
     * Reports the cached mAncSettings only when the running flow's ANC_PASSTHRU_FILTER parameter
     * is 0. The flow must carry that key as an Integer, or the unboxing throws.
     */
    @Override
    public final void OnAncTurnOff(byte status) {

        FlowObj executingFlow = mSdk.runningFlow;

        if (executingFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        if (((Integer) executingFlow.getParameter().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(mAncSettings);
            LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(list);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
        }
    }

    /**
     * The three flow types below each finish their flow with a result and return. Any other flow
     * only records the filter in mStatusByte.
     */
    @Override
    public final void OnAncTurnOn(byte filter) {
        mLogger.d(mLogTag, "OnAncTurnOn");

        FlowObj executingFlow = mSdk.runningFlow;

        if (executingFlow != null &&
                executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF
        ) {
            // Restore reports status 1 with the global user-trigger filter index. No offsets or
            // coefficients are attached.
            LorvevelAncUserTriggerSettings ancStatusMsg = new LorvevelAncUserTriggerSettings();

            ancStatusMsg.setStatus(1);
            ancStatusMsg.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);

            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            result.setMsgContent(ancStatusMsg);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        } else if (executingFlow != null &&
                executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF) {
            // Update reports status 0, echoing back the thresholds and coefficient arrays the flow
            // was started with, read from its parameters.
            LorvevelAncUserTriggerSettings ancStatusMsg = new LorvevelAncUserTriggerSettings();

            ancStatusMsg.setStatus(0);
            ancStatusMsg.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            ancStatusMsg.setLeftAncOffset((Integer) mSdk.runningFlow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
            ancStatusMsg.setRightAncOffset((Integer) mSdk.runningFlow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
            ancStatusMsg.setLeftAncData((byte[]) mSdk.runningFlow.getParameter().get("LEFT_USER_TRIGGER_COEF"));
            ancStatusMsg.setRightAncData((byte[]) mSdk.runningFlow.getParameter().get("RIGHT_USER_TRIGGER_COEF"));

            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            result.setMsgContent(ancStatusMsg);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        } else if (executingFlow != null && executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);

            // The reported filter is the compensation filter only when on/off equals 1. Any other
            // value falls back to the default filter. earCanalCompensationInfo must already be set
            // by the flow that started this.
            int compensationFilter;
            if(earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                compensationFilter = earCanalCompensationInfo.getEarCanalCompensationFilter();
            }else{
                compensationFilter = earCanalCompensationInfo.getDefaultFilter();
            }
            earCanalCompensationInfo.setFilter(compensationFilter);
            result.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        }

        mStatusByte = filter;

        if (mSdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void OnBattery(byte role, byte level) {
        mLogger.d(mLogTag, "function = OnBattery: role: " + role + "; level: " + level);

        if (mSdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        // Report only once no further battery level is expected: a partner report,
        // or an agent report when no partner exists.
        boolean action = false;
        if (role == AgentPartnerEnum.AGENT.getId()) {
            action = !mSdk.runningFlow.isPartnerExisting();
        } else if (role == AgentPartnerEnum.PARTNER.getId()) {
            action = true;
        }

        // The level is stored even when no report follows, so a later partner report can combine
        // both sides.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            mAgentDevice.setBatteryInfo(level);
            if (action) {
                // With no partner, 0xFF is stored as the partner level, so the report never
                // carries a stale partner value.
                mPartnerDevice.setBatteryInfo((byte) 0xFF);
            }
        } else {
            mPartnerDevice.setBatteryInfo(level);
        }

        if (!action) {
            return;
        }

        LorvevelBaseMsg callbackMsg = null;
        // Only GET_BATTERY_INFO produces a result. For other running flows, levels are stored and
        // nothing is reported.
        switch (mSdk.runningFlow.getFlowEnum()) {
            case GET_BATTERY_INFO:
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(mAgentDevice.getBatteryInfo());
                batteryInfo.setSlaveLevel(mPartnerDevice.getBatteryInfo());

                LorvevelBaseMsg batteryInfoMsg = new LorvevelBaseMsg();
                batteryInfoMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                batteryInfoMsg.setMsgContent(batteryInfo);
                callbackMsg = batteryInfoMsg;
                break;
        }
        if (callbackMsg != null) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, callbackMsg);
        }
    }

    @Override
    public final void OnFindMeState(byte status) {
        mLogger.d(mLogTag, "function = OnFindMeState");
        if (mSdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

    }

    @Override
    public final void OnPassThrough(byte status) {
        mStatusByte = status;

        if (mSdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Completes the running flow for the stage named in s, matched against each stage's simple
     * class name.
     */
    @Override
    public final void OnRespSuccess(String s) {
        if (mSdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        if (s.equals(MmiStageFindMe.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo findMeInfo = new LorvevelMyBudsInfo();
            if (mSdk.runningFlow != null) {
                // The flow must carry DEVICE_CHANNEL and BEHAVIOR as Integers. A missing key makes
                // the unboxing cast throw.
                mDeviceChannel = (int) mSdk.runningFlow.getParameter().get("DEVICE_CHANNEL");
                mBehavior = (int) mSdk.runningFlow.getParameter().get("BEHAVIOR");
                findMeInfo.setTargetDeviceChannel(mDeviceChannel);
                findMeInfo.setBehavior(mBehavior);
            }

            LorvevelMyBudsMsg callbackMsg = new LorvevelMyBudsMsg(findMeInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, callbackMsg);
            return;
        } else if (!mPartnerExisting && s.equals(MmiStageSetClassicDeviceName.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - SetClassicDeviceName");
            LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
            resultMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (mSdk.runningFlow != null) {
                resultMsg.setMsgContent((String) mSdk.runningFlow.getParameter().get("DEVICE_NAME"));
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, resultMsg);
            return;
        } else if (mPartnerExisting && s.equals(MmiStageSetClassicDeviceNameRelay.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - SetClassicDeviceNameRelay");
            LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
            resultMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (mSdk.runningFlow != null) {
                resultMsg.setMsgContent((String) mSdk.runningFlow.getParameter().get("DEVICE_NAME"));
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, resultMsg);
            return;
        } else if (s.equals(MmiStage_WriteNV.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - MmiStage_WriteNV");
            switch (mSdk.runningFlow.getFlowEnum()) {
                case SET_ANC_SETTINGS:
                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    list.add(mAncSettings);

                    LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);

                    break;
            }

        }
    }

    /**
     * Starts a flow and always returns true, even for a flow enum no case handles.
     */
    @Override
    public final boolean processFlow(FlowObj executingFlowObj) {
        mLogger.d(mLogTag, "function = execFlow");
        mLogger.d(mLogTag, "execFlow: " + executingFlowObj.getFlowEnum());

        // The partner state is copied into the flow before it runs, so callbacks such as OnBattery
        // use the value from the start of the flow rather than later changes.
        executingFlowObj.setPartnerExisting(mPartnerExisting);
        mLogger.d(mLogTag, "variable = " + new Gson().toJson(executingFlowObj));

        // A flow with its own execution is fully handled there. The switch below runs only for
        // flows without one.
        if(executingFlowObj.performExecution()){
            return true;
        }else{
            mLogger.i(mLogTag, "FlowExecution is null, it is old architecture flow.");
        }


        switch (executingFlowObj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(executingFlowObj);
                return true;
            case GET_ANC_SETTINGS:
                doGetAncSettings(executingFlowObj);
                return true;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(executingFlowObj);
                return true;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(executingFlowObj);
                return true;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(executingFlowObj);
                return true;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(executingFlowObj);
                return true;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(executingFlowObj);
                return true;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(executingFlowObj);
                return true;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(executingFlowObj);
                return true;
            case GET_SEALING_STATUS:
                doGetSealingStatus(executingFlowObj);
                return true;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(executingFlowObj);
                return true;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(executingFlowObj);
                return true;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(executingFlowObj);
                return true;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(executingFlowObj);
                return true;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(executingFlowObj);
                return true;
            case GET_SIDETONE_STATUS:
                doGetSidetoneStatus(executingFlowObj);
                return true;
            case GET_GAME_CHAT_MIX_RATIO:
                doGetGameChatMixRatio(executingFlowObj);
                return true;
            case GET_GAME_MIC_VOLUME:
                doGetGameMicVolume(executingFlowObj);
                return true;
            case GET_ADVANCED_PASSTHROUGH_STATUS:
                doGetAdvancedPassthroughStatus(executingFlowObj);
                return true;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(executingFlowObj);
                return true;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(executingFlowObj);
                return true;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                doGetEarCanalCompensationStatus(executingFlowObj);
                return true;
            case SET_DEVICE_NAME:
                doSetDeviceName(executingFlowObj);
                return true;
            case SET_ANC_SETTINGS:
                doSetAncSettings(executingFlowObj);
                return true;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(executingFlowObj);
                return true;
            case SET_AUTO_POWER_OFF_STATUS:
                doSetAutoPowerOffStatus(executingFlowObj);
                return true;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(executingFlowObj);
                return true;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(executingFlowObj);
                return true;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(executingFlowObj);
                return true;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(executingFlowObj);
                return true;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(executingFlowObj);
                return true;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(executingFlowObj);
                return true;
            case SET_SHARE_MODE:
                doSetShareMode(executingFlowObj);
                return true;
            case SET_SIDETONE_STATUS:
                doSetSidetoneStatus(executingFlowObj);
                return true;
            case SET_GAME_CHAT_MIX_RATIO:
                doSetGameChatMixRatio(executingFlowObj);
                return true;
            case SET_GAME_MIC_VOLUME:
                doSetGameMicVolume(executingFlowObj);
                return true;
            case SET_ADVANCED_PASSTHROUGH_STATUS:
                doSetAdvancedPassthroughStatus(executingFlowObj);
                return true;
            case START_ANC_USER_TRIGGER:
                doStartAncUserTrigger(executingFlowObj);

                return true;
            case STOP_ANC_USER_TRIGGER:
                doStopAncUserTrigger(executingFlowObj);

                return true;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                doRestoreAncUserTriggerCoef(executingFlowObj);

                return true;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                doUpdateAncUserTriggerCoef(executingFlowObj);

                return true;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(executingFlowObj);

                return true;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                doSetEarCanalCompensationStatus(executingFlowObj);

                return true;
        }

        return true;
    }

}
