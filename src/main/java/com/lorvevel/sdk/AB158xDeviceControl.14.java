package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.HashMap;
import java.util.List;

/**
 * Control surface for AB158x devices. Each setter packs its arguments into a params map under
 * string keys and queues one FlowObj on sdk. The listener callbacks turn device notifications into
 * LorvevelBaseMsg results for whichever flow sdk.mRunningFlow holds at that moment.
 */
public class AB158xDeviceControl extends SDKBaseControl
        implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public LorvevelSDK sdk;
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /* anc info */
    public LorvevelAncSettings ancSettings;

    @Override
    public final void sendCustomCommand(final LorvevelCmdSettings settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());
        // Command and response type are passed as given; nothing is checked here.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void resumeDsp(boolean leftRole, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DSP_RESUME_LEFT_ROLE", leftRole);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESUME_DSP, LorvevelMessageID.DSP_RESUME, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrDisable, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPlayPauseStatus: " + "enableOrNot: " + enableOrDisable);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AUTO_PAUSE_ONOFF", enableOrDisable);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPowerOffStatus(int seconds, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPowerOffStatus: " + "autoPowerOff: " + seconds);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Seconds are passed through unchanged, with no range check here.
        params.put("AUTO_POWER_OFF_INTERVAL", seconds);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, params, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Unsupported on this device family. Only an error is logged, and the listener is never
     * called.
     */
    @Override
    public final void setDeviceLink(byte[] shortlinkKey, int databaseIndex, @Nullable LorvevelDeviceListener listener) {
        // Not Support.
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void onGameModeStateChanged(boolean enabled) {
        logger.d(logTag, "function = onGameModeStateChanged");

        // Notifications that arrive while no flow is running are dropped, so they reach no
        // listener.
        if (sdk.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // Enabled is reported as 0x02 and disabled as 0x01, under SMART_SWITCH_STATUS rather than
        // a game-mode message id.
        msg.setMsgContent(enabled ? 0x02 : 0x01);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyWindInfo(byte errorCode, byte[] windInfoData) {
        logger.d(logTag, "notifyWindInfo");

        if (sdk.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_INFO);
        // Only error code 0 is parsed as wind data. Any other code is reported as STATUS_FAIL with
        // the text from getEDErrorMsg.
        if (errorCode == 0x00) {
            // Bytes 1 and 0 are passed to bytesToShort in that order, and the result is in
            // hundredths. A short of 250 gives a speed of 2.5. When errorCode is 0 the payload
            // must hold at least 3 bytes, or indexing throws ArrayIndexOutOfBoundsException.
            double windSpeed = Converter.bytesToShort(windInfoData[1], windInfoData[0]) / 100.0;
            byte windLevel = windInfoData[2];

            LorvevelWindInfo windInfo = new LorvevelWindInfo(windSpeed, windLevel);
            msg.setMsgContent(windInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        msg.setMsgContent(getEDErrorMsg(errorCode));
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void onResponseTimeout() {
        if (sdk.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // The flow's own timeout handling runs first. The generic TIMEOUT result is built only
        // when performTimeoutResult returns false.
        if (!performTimeoutResult(sdk.mRunningFlow, "" + sdk.mRunningFlow.getFlowEnum())) {
            LorvevelBaseMsg errorMsg = null;
            // mRunningFlow is read again after performTimeoutResult. If it is null here,
            // updateResult receives a null message with STATUS_TIMEOUT.
            if (sdk.mRunningFlow != null) {
                logger.d(logTag, "error = onResponseTimeout: " + sdk.mRunningFlow.getFlowEnum());
                errorMsg = new LorvevelBaseMsg();
                errorMsg.setMessageId(sdk.mRunningFlow.getMsgID());
                errorMsg.setMsgContent("TIMEOUT: " + sdk.mRunningFlow.getFlowEnum());
            }
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, errorMsg);
        }
    }

    @Override
    public final void onStopped(String reason) {
        logger.d(logTag, "function = onStopped: " + reason);

        if (sdk.mRunningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // handleFlowError gets the first chance to consume the stop. The generic "FAIL: <reason>"
        // result is sent only when it returns false.
        if (!handleFlowError(sdk.mRunningFlow, reason)) {
            LorvevelBaseMsg errorMsg = null;
            // mRunningFlow is read again after handleFlowError. If it is null here, updateResult
            // receives a null message with STATUS_FAIL.
            if (sdk.mRunningFlow != null) {
                logger.d(logTag, "onStopped: " + sdk.mRunningFlow.getFlowEnum());
                errorMsg = new LorvevelBaseMsg();
                errorMsg.setMessageId(sdk.mRunningFlow.getMsgID());
                errorMsg.setMsgContent("FAIL: " + reason);
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, errorMsg);
        }
    }

    /**
     * Audio path changes are ignored and produce no result for the running flow.
     */
    @Override
    public void onAudioPathChanged(byte audioPath) {
    }

    /**
     * mapping LorvevelAncSettings Filter to all Filter (ANC Filter,Air Passthru Filter)
     *
     * @param filterIndex Index of Filter in LorvevelAncSettings.
     * @return all Filter Index.
     */
    public final int queryLorvevelFilterAndSetSetting(int filterIndex, double gain) {
        // Stays 0 when the UI filter matches none of the cases below. Both gains then keep their
        // stored values, and filter 0 is written back.
        int filter = 0;

        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        // filterIndex is an ordinal into UI_ANC_FILTER. A negative or too-large index throws
        // ArrayIndexOutOfBoundsException before ancSettings is changed. ancSettings must already
        // be set.
        LorvevelAncSettings.UI_ANC_FILTER mode = LorvevelAncSettings.UI_ANC_FILTER.values()[filterIndex];
        // Device filter numbers are 1-4 for ANC, 5-7 for hybrid pass-through, 9-11 for
        // pass-through and 12-14 for vivid pass-through. No case yields 8. ANC cases replace only
        // the ANC gain and all pass-through cases replace only the pass-through gain, so the other
        // gain keeps its previous value. For example, PassThrough2 with gain 0.5 returns 10 and
        // sets only the pass-through gain to 0.5.
        switch (mode) {
            case ANC1:
                filter = 1;
                ancGain = gain;
                break;
            case ANC2:
                filter = 2;
                ancGain = gain;
                break;
            case ANC3:
                filter = 3;
                ancGain = gain;
                break;
            case ANC4:
                filter = 4;
                ancGain = gain;
                break;
            case PassThrough1:
                filter = 9;
                ptGain = gain;
                break;
            case PassThrough2:
                filter = 10;
                ptGain = gain;
                break;
            case PassThrough3:
                filter = 11;
                ptGain = gain;
                break;
            case HybridPassThrough1:
                filter = 5;
                ptGain = gain;
                break;
            case HybridPassThrough2:
                filter = 6;
                ptGain = gain;
                break;
            case HybridPassThrough3:
                filter = 7;
                ptGain = gain;
                break;
            case VividPassThrough1:
                filter = 12;
                ptGain = gain;
                break;
            case VividPassThrough2:
                filter = 13;
                ptGain = gain;
                break;
            case VividPassThrough3:
                filter = 14;
                ptGain = gain;
                break;
        }

        // All five fields are written back even when no case matched. setFilter keeps the UI index
        // while setAncPassthruFilter keeps the device filter number.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(ptGain);
        ancSettings.setAncPassthruFilter(filter);
        ancSettings.setGain(gain);
        ancSettings.setFilter(filterIndex);

        return filter;
    }

    /**
     * Reverses the array in place. Arrays of length 0 or 1 are left as they are, and on odd
     * lengths the middle element never moves.
     */
    public final void reverse(byte[] b) {
        int left = 0;
        int right = b.length - 1;

        // The loop stops when the indices meet or cross, so each pair is swapped exactly once.
        for (; left < right; left++, right--) {
            byte temp = b[left];
            b[left] = b[right];
            b[right] = temp;
        }
    }

    /* device info */
    @Override
    public final void setDeviceName(String deviceName, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DEVICE_NAME", deviceName);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        sdk.addFlow(flowObj);
    }

    /* anc */
    @Override
    public final void setAncSetting(LorvevelAncSettings ancSetting, boolean saveOrNot, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAncSetting-begin");
        // default sync mode
        int mode = -1;

        // mAudioFeatureCapabilities must be non-null before any ANC setting is sent.
        boolean isSupportAncSyncMode = sdk.mAudioFeatureCapabilities.isAncSyncModeSupport();

        if (isSupportAncSyncMode) {
            mode = 2;
            logger.d(logTag, "use new fw, setSyncMode(2)");
        }

        // This changes the caller's ancSetting object. It must happen before the params are built
        // so that ANC_SYNC_MODE carries -1 or 2.
        ancSetting.setSyncMode(mode);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ANC_PASSTHRU_FILTER", ancSetting.getFilter());
        params.put("ANC_PASSTHRU_GAIN", ancSetting.getGain());
        params.put("ANC_SAVE_OR_NOT", saveOrNot);
        params.put("ANC_FILTER_MODE", ancSetting.getAncMode());
        params.put("ANC_SYNC_MODE", ancSetting.getSyncMode());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public void setAncPtInEarDetection(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF", onOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_PT_IN_EAR_DETECTION, LorvevelMessageID.ANC_PT_IN_EAR_DETECTION, params, listener);
        // The flows that attach an execution and an update method run doSet... when started and
        // report through performChangedResult. Setters that queue a bare FlowObj attach neither
        // here.
        flowObj.setExecution(this::doSetAncPtInEarDetectionFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(final int detectionOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ADAPTIVE_EQ_DETECTION_STATUS", detectionOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(final int detectionOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS", detectionOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(final int suspendOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS", suspendOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdvancedPassthroughStatus(final int transparencyOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", transparencyOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", info);
        // This flow shares ANC_USER_TRIGGER_STATUS with restoreAncUserTriggerCoef. Only the flow
        // enum tells the two apart.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        // No params map is passed: the switch can only be turned on through this call.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_SWITCH, LorvevelMessageID.CONVERSATION_DENOISING_SWITCH, listener);
        flowObj.setExecution(this::doSetConversationDenoisingSwitchOnFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingEqMode(int eqMode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_EQ_MODE", eqMode);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_EQ_MODE, LorvevelMessageID.CONVERSATION_DENOISING_EQ_MODE, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingEqModeFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int level, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_PT_GAIN", level);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_PT_GAIN_LEVEL, LorvevelMessageID.CONVERSATION_DENOISING_PT_GAIN_LEVEL, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingPtGainLevelFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingNrOffset(int value, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_NR_OFFSET", value);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_NR_OFFSET, LorvevelMessageID.CONVERSATION_DENOISING_NR_OFFSET, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingNrOffsetFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "restoreAncUserTriggerCoef-begin");
        // No params map is passed, because the restore needs no arguments.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DL_COMPENSATION_DRC_LEVEL_SETTING", setting);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, params, listener);
        flowObj.setExecution(this::doSetDlHearingCompensationDrcLevelSettingFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DL_COMPENSATION_DRC_SWITCH_SETTING", setting);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, params, listener);
        flowObj.setExecution(this::doSetDlHearingCompensationDrcSwitchSettingFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_BIS, LorvevelMessageID.LEAUDIO_BIS_RESET, listener);
        flowObj.setExecution(this::doResetLeAudioBisFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int mode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_BIS_SCAN_MODE", mode);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SCAN_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, params, listener);
        flowObj.setExecution(this::doScanLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_BIS_BROADCAST_SOURCE", broadcastSource);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SELECT_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, params, listener);
        flowObj.setExecution(this::doSelectLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    /* Gesture Start*/
    @Override
    public final void resetGestureStatus(int clearGesture, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("RESET_GESTURE", clearGesture);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> list, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DYNAMIC_LR_GESTURE_LIST", list);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DYNAMIC_LR_GESTURE_STATUS, LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS, params, listener);
        flowObj.setExecution(this::doSetDynamicLRGestureStatusFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDynamicLRStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DYNAMIC_LR_STATUS", status);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, params, listener);
        flowObj.setExecution(this::doSetDynamicLRStatusFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }
}
