package com.lorvevel.sdk;

import androidx.annotation.Nullable;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.HashMap;

/**
 * Hearing-aid, sidetone and Vivid PT requests all follow one pattern. Each public method builds a
 * FlowObj, attaches an execution step and a result step, and passes it to sdk.addFlow. No device
 * command is sent from the public method itself.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {

    public String logTag = "LorvevelHaControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * This must be assigned before any public method is called. Every request ends in sdk.addFlow,
     * and the do* steps read sdk.getAudioFeatureCapabilities(), so a null value throws
     * NullPointerException.
     */
    public LorvevelSDK sdk;

    @Override
    public final void getInearDetectionOnOff(@Nullable LorvevelDeviceListener callback) {
        // The flow enum names the operation and the message ID names the device message. The
        // execution step sends the command, and performReadResult delivers the result to the
        // callback. The callback may be null.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_INEAR_DETECTION_ONOFF,
                LorvevelMessageID.HA_INEAR_DETECTION_SWITCH,
                callback);
        obj.setExecution(this::doGetInearDetectionOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * HA Mode Tuning
     */
    @Override
    public final void getHearingTuningModeStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_TUNING_MODE_STATUS,
                LorvevelMessageID.HA_TUNING_MODE_STATUS,
                callback);
        obj.setExecution(this::doGetTuningModeStatus);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * This is the execution step for getHearingTuningModeStatus. It either rejects the flow as
     * unsupported or sends the status command, never both.
     */
    public final void doGetTuningModeStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetTuningModeStatus-begin");
        // Either HA or PSAP support is enough. The call is rejected only when the device reports
        // neither, and then the "-end" log line is skipped.
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetTuningModeStatusCmd(flowObj);
        logger.d(logTag, "function = doGetTuningModeStatus-end");
    }

    /**
     * The status is fixed to STATUS_TIMEOUT and the message is prefixed. For example, errMsg "no
     * response" is reported as "TIMEOUT: no response". The return value is whatever performResult
     * returns.
     */
    public final boolean reportTimeoutResult(FlowObj flowObj, String errMsg) {
        return performResult(flowObj, LorvevelStatusCode.STATUS_TIMEOUT, "TIMEOUT: " + errMsg);
    }

    /*
     *  Get Specific Mode Setting
     */

    @Override
    public final void getSpecificModeSetting(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        // Arguments travel inside the FlowObj's parameter map under a string key, because the
        // execution step receives only the FlowObj. The int is autoboxed to Integer here.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_HA_MODE_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.HA_SPECIFIC_MODE_SETTING, parameter, callback);
        obj.setExecution(this::doGetSpecificModeSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * This is the execution step for getSpecificModeSetting. It runs only when the device reports
     * HA or PSAP support.
     */
    public final void doGetSpecificModeSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpecificModeSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // Both commands go out from one execution, always in this order: the level/mode max count
        // first, then the mode index. The index is not passed here, so the command reads it from
        // flowObj's parameter map under "KEY_HA_MODE_INDEX".
        doGetLevelModeMaxCountCmd(flowObj);
        doGetModeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSpecificModeSetting-end");
    }

    @Override
    public void getSpecificModeName(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_HA_MODE_NAME_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPECIFIC_MODE_NAME,
                LorvevelMessageID.HA_SPECIFIC_MODE_NAME, parameter, callback);
        obj.setExecution(this::doGetSpecificModeName);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * This is the execution step for getSpecificModeName. It rejects the flow when the device
     * reports neither HA nor PSAP support.
     */
    public final void doGetSpecificModeName(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpecificModeName-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // The cast relies on the Integer boxed under "KEY_HA_MODE_NAME_INDEX" in
        // getSpecificModeName. If either key string changes alone, get() returns null and the name
        // command receives no index.
        doGetSpecificModeNameCmd(flowObj, (Integer) flowObj.getParameter().get("KEY_HA_MODE_NAME_INDEX"));
        logger.d(logTag, "function = doGetSpecificModeName-end");

    }

    /**
     * This holds the result of the most recent getVolumeLevelSetting call.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;

    /*
     *  Get Volume Level Setting
     */
    @Override
    public final void getVolumeLevelSetting(@Nullable LorvevelDeviceListener callback) {
        // A fresh result object replaces the previous one on every call, before the flow is handed
        // to the SDK. Because this single field is shared, a second call made while the first is
        // still pending swaps the object out from under the first.
        mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_VOLUME_LEVEL_SETTING,
                LorvevelMessageID.HA_VOLUME_LEVEL_SETTING,
                callback);
        obj.setExecution(this::handleGetVolumeLevelSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public final void getWnrOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_WNR_ONOFF,
                LorvevelMessageID.HA_WNR_SWITCH,
                callback);
        obj.setExecution(this::handleGetWnrOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * Get Speaker Ref Table
     */
    @Override
    public final void getSpeakerRefTable(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPEAKER_REF_TABLE,
                LorvevelMessageID.HA_SPEAKER_REF_TABLE,
                callback);
        obj.setExecution(this::doGetSpeakerRefTable);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * This is the execution step for getSpeakerRefTable. It uses the same HA-or-PSAP gate as the
     * other HA reads.
     */
    public final void doGetSpeakerRefTable(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpeakerRefTable-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetSpeakerRefTableCmd(flowObj);
        logger.d(logTag, "function = doGetSpeakerRefTable-end");
    }

    /**
     * Get Puretone Generator
     */
    @Override
    public final void getPuretoneGenerator(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_PURETONE_GENERATOR,
                LorvevelMessageID.HA_PURETONE,
                callback);
        obj.setExecution(this::getPuretoneGenerator2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hearing Test Mode Switch
     */
    @Override
    public void getHearingTestModeSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEARING_TEST_MODE,
                LorvevelMessageID.HA_HEARINGTESTMODE_SWITCH,
                callback);
        obj.setExecution(this::getHearingTestModeSwitchOnOff2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Test Mode Status
     */
    @Override
    public final void getTestModeStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_TEST_MODE_STATUS,
                LorvevelMessageID.HA_TEST_MODE_STATUS,
                callback);
        obj.setExecution(this::doGetTestModeStatus);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * This is the execution step for getTestModeStatus. It uses the same HA-or-PSAP gate.
     */
    public final void doGetTestModeStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetTestModeStatus-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetTestModeStatusCmd(flowObj);
        logger.d(logTag, "function = doGetTestModeStatus-end");
    }

    /**
     * Get Inr Setting
     */
    @Override
    public final void getInrSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_INR_SETTING,
                LorvevelMessageID.HA_INR_SETTING,
                callback);
        obj.setExecution(this::getInrSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Howling Detection Setting
     */
    @Override
    public final void getHowlingDetectionSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HOWLING_DETECTION_SETTING,
                LorvevelMessageID.HA_HOWLING_DETECTION_STATUS,
                callback);
        obj.setExecution(this::getHowlingDetectionSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Mic Control Channel
     */
    @Override
    public final void getHaMicControlChannel(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_MIC_CONTROL_CHANNEL,
                LorvevelMessageID.HA_MIC_CONTROL_CHANNEL,
                callback);
        obj.setExecution(this::getMicControlChannel);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA User EQ Setting
     */
    @Override
    public final void getHaUserEQSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_USER_EQ_SETTING,
                LorvevelMessageID.HA_EQ_INFO,
                callback);
        obj.setExecution(this::doGetHaUserEqSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hear Through Mode
     */
    @Override
    public final void getHearThroughMode(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEAR_THROUGH_MODE,
                LorvevelMessageID.HEAR_THROUGH_MODE,
                callback);
        obj.setExecution(this::getHearThroughMode2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hear Through Switch On/Off
     */
    @Override
    public final void getHearThroughSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEAR_THROUGH_SWITCH_ONOFF,
                LorvevelMessageID.HEAR_THROUGH_SWITCH,
                callback);
        obj.setExecution(this::getHearThroughSwitchOnOff2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA running Specific Mode Setting
     */
    @Override
    public final void getRunningSpecificModeSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING,
                callback);
        obj.setExecution(this::getRunningSpecificModeSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get MPO Adjustment
     */
    @Override
    public final void getMpoAdjustment(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MPO_ADJUSTMENT,
                LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS,
                callback);
        obj.setExecution(this::getMpoAdjustment2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Mix Mode Setting
     */
    @Override
    public final void getMixModeSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_MIX_MODE_SETTING,
                LorvevelMessageID.HA_MIX_MODE_SETTING,
                callback);
        obj.setExecution(this::doGetMixModeSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    //-------------------------- Restore HA Settings --------------------------//
    @Override
    public final void restoreHearingAidSetting(int restoreType, @Nullable LorvevelDeviceListener callback) {
        // The restore type is passed through unchanged and is not range-checked here.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_HA_RESTORE_TYPE", restoreType);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_HA_SETTING,
                LorvevelMessageID.HA_RESTORE_SETTING, parameter, callback);
        obj.setExecution(this::handleRestoreHaSetting);
        // Restore changes device state, so it reports through performChangedResult. Every getter
        // in this class reports through performReadResult instead.
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /**
     * This holds the result of the most recent getSidetoneVolumeLevelSetting call.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;

    /*
     *   Get Sidetone Switch On/Off
     */
    @Override
    public final void getSidetoneSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_SWITCH_ONOFF,
                LorvevelMessageID.SIDETONE_SWITCH,
                callback);
        obj.setExecution(this::doGetSidetoneSwitchOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * Get Sidetone Running Specific Mode Setting
     */
    @Override
    public final void getSidetoneRunningSpecificModeSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_RUNNING_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.SIDETONE_RUNNING_SPECIFIC_MODE_SETTING,
                callback);
        obj.setExecution(this::getSidetoneRunningSpecificModeSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
      Get Sidetone Specific Mode Setting
     */
    @Override
    public final void getSidetoneSpecificModeSetting(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_SIDETONE_MODE_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING,
                parameter, callback);
        obj.setExecution(this::doGetSidetoneSpecificModeSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone Volume Level Setting
     */
    @Override
    public final void getSidetoneVolumeLevelSetting(@Nullable LorvevelDeviceListener callback) {
        // The same reset-per-call rule applies as for mLorvevelHaVolumeLevelSetting. This field is
        // shared by every pending sidetone volume-level request.
        mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_VOLUME_LEVEL_SETTING,
                LorvevelMessageID.SIDETONE_VOLUME_LEVEL_SETTING,
                callback);
        obj.setExecution(this::doGetSidetoneVolumeLevelSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone AFC Setting
     */
    @Override
    public final void getSidetoneAfcSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_AFC_SETTING,
                LorvevelMessageID.SIDETONE_AFC_SETTING,
                callback);
        obj.setExecution(this::getSidetoneAfcSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone WNR On/Off
     */
    @Override
    public final void getSidetoneWnrOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_WNR_ONOFF,
                LorvevelMessageID.SIDETONE_WNR_SWITCH,
                callback);
        obj.setExecution(this::doGetSidetoneWnrOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone Beamforming Setting
     */
    @Override
    public final void getSidetoneBeamformingSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_BEAMFORMING_SETTING,
                LorvevelMessageID.SIDETONE_BEAMFORMING_SETTING,
                callback);
        obj.setExecution(this::getSidetoneBeamformingSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA Vivid PT GainTable Max Count
     */
    @Override
    public void getVividPtGainTableMaxCount(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_GAINTABLE_MAXCOUNT,
                LorvevelMessageID.VIVID_PT_GAINTABLE_MAXCOUNT,
                callback);
        obj.setExecution(this::doGetVividPtGainTableMaxCount);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtGainTable(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_GAINTABLE,
                LorvevelMessageID.VIVID_PT_GAINTABLE,
                callback);
        obj.setExecution(this::doGetVividPtGainTable);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtLdnrSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_LDNR_SETTING,
                LorvevelMessageID.VIVID_PT_LDNR_SETTING,
                callback);
        obj.setExecution(this::handleGetVividPtLdnrSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtAfcSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_AFC_SETTING,
                LorvevelMessageID.VIVID_PT_AFC_SETTING,
                callback);
        obj.setExecution(this::doGetVividPtAfcSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtMode(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_MODE,
                LorvevelMessageID.VIVID_PT_MODE,
                callback);
        obj.setExecution(this::handleGetVividPtMode);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * There is no capability check here, so the gain-table command is sent whatever the device
     * reports.
     */
    public final void doGetVividPtGainTable(FlowObj flowObj) {
        logger.d(logTag, "function = doGetVividPtGainTable-begin");
        doGetVividPtGainTableCmd(flowObj);
        logger.d(logTag, "function = doGetVividPtGainTable-end");
    }

    public final void doGetVividPtAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetVividPtAfcSetting-begin");
        // Vivid PT reads are gated on isVividPtSupport alone, not on the HA/PSAP capabilities.
        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetVividPtAfcSettingCmd(flowObj);
        logger.d(logTag, "function = doGetVividPtAfcSetting-end");
    }

    /**
     * This is the execution step for getSidetoneSpecificModeSetting.
     */
    public final void doGetSidetoneSpecificModeSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneSpecificModeSetting-begin");
        // Sidetone reads that check capabilities require isSidetoneWithBfSupport. HA or PSAP
        // support does not satisfy this check.
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // This follows the same two-step order as the HA specific mode: the max count first, then
        // the mode index. The index is read from the parameter map under
        // "KEY_SIDETONE_MODE_INDEX".
        doGetSidetoneLevelModeMaxCountCmd(flowObj);
        doGetSidetoneModeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneSpecificModeSetting-end");
    }

    /**
     * This is the execution step for getSidetoneVolumeLevelSetting. It runs only when the device
     * reports sidetone-with-BF support.
     */
    public final void doGetSidetoneVolumeLevelSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneVolumeLevelSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // Five reads are issued in a fixed order from one execution: max count, level sync switch,
        // level index, volume sync switch, then volume index. All of them report through the same
        // flowObj.
        doGetSidetoneLevelModeMaxCountCmd(flowObj);
        doGetSidetoneLevelSyncSwitchCmd(flowObj);
        doGetSidetoneLevelIndexCmd(flowObj);
        doGetSidetoneVolumeSyncSwitchCmd(flowObj);
        doGetSidetoneVolumeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneVolumeLevelSetting-end");
    }

    /**
     * This is the execution step for getSidetoneWnrOnOff. It uses the sidetone-with-BF gate.
     */
    public final void doGetSidetoneWnrOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneWnrOnOff-begin");
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetSidetoneWnrOnOffCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneWnrOnOff-end");
    }

    /**
     * There is no capability check here either, unlike the other sidetone reads in this class. The
     * switch read is sent regardless of isSidetoneWithBfSupport.
     */
    public final void doGetSidetoneSwitchOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneSwitchOnOff-begin");
        doGetSidetoneSwitchOnOffCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneSwitchOnOff-end");
    }
}
