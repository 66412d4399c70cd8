package com.lorvevel.sdk;

import androidx.annotation.Nullable;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaEQBand;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import java.util.HashMap;

/**
 * Front end for hearing-aid settings. Each setter packs its arguments into a string-keyed extras
 * map and queues a FlowObj on the SDK. The queued flow runs the given execution method later and
 * reports the result through performChangedResult. Nothing is sent to the device while the setter
 * is running.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    /**
     * Tag used by every log line written through logger7 in this class.
     */
    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public LorvevelSDK sdk;
    public LorvevelHaMgr haMgr;

    /**
     * Goes straight to the manager without a flow, so it takes effect at once rather than in queue
     * order behind pending flows.
     */
    @Override
    public final void setHaEQUtilsFreqs(double[] eqFreqs16, double[] eqFreqs50) {
        this.haMgr.setHaEQUtilsFreqs(eqFreqs16, eqFreqs50);
    }

    @Override
    public final void saveHearingAidCompensation(LorvevelHaCompensationInfo compensationInfo, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // The object reference is stored, not a copy. If the caller changes it before the flow
        // executes, the changed values are what the execution sees.
        extras.put("KEY_HA_COMPENSATION_INFO", compensationInfo);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SAVE_HA_COMPENSATION, LorvevelMessageID.HA_COMPENSATION_INFO,
                extras, listener);
        flow.setExecution(this::handleSaveHaCompensationInfo);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHaUserEQSetting(LorvevelHaUserEQSetting ha_eq, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_USER_EQ_LEFT_ONOFF", ha_eq.getLeftOnOff());
        extras.put("KEY_HA_USER_EQ_LEFT_OVERALL", ha_eq.getLeftBand().getOverall());
        // The value under this key is the band array here. The coarse setter puts a gain map under
        // the same key.
        extras.put("KEY_HA_USER_EQ_LEFT_BANDS", ha_eq.getLeftBand().getBands());
        extras.put("KEY_HA_USER_EQ_RIGHT_ONOFF", ha_eq.getRightOnOff());
        extras.put("KEY_HA_USER_EQ_RIGHT_OVERALL", ha_eq.getRightBand().getOverall());
        extras.put("KEY_HA_USER_EQ_RIGHT_BANDS", ha_eq.getRightBand().getBands());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_USER_EQ_SETTING, LorvevelMessageID.HA_EQ_INFO,
                extras, listener);
        flow.setExecution(this::doSetHaUserEQSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * Does the 16-to-50 band gain conversion on the calling thread before queuing, so a conversion
     * failure is reported without any flow being added.
     */
    @Override
    public final void setHaCoarseUserEQInfo(LorvevelHaCoarseUserEQInfo coarseEQ, @Nullable LorvevelDeviceListener listener) {
        // transfer 16 to 50 gains
        LorvevelHaEQBand[] left_16g_bands = coarseEQ.getCoarseUserEQ().getLeftBand().getBands();
        LorvevelHaEQBand[] right_16g_bands = coarseEQ.getCoarseUserEQ().getRightBand().getBands();
        HashMap<Integer, Integer> left_16g_actual_gains = new HashMap<>();
        HashMap<Integer, Integer> right_16g_actual_gains = new HashMap<>();
        // Reads exactly 16 bands per side. Fewer than 16 throws ArrayIndexOutOfBoundsException,
        // and extra bands are ignored.
        for (int i = 0; i < 16; i++) {
            // Frequencies and gains are truncated to int, for example a gain of -3.7 becomes -3.
            // Two bands whose frequencies truncate to the same key, such as 250.4 and 250.7,
            // collapse into one entry, and the later band's gain wins.
            left_16g_actual_gains.put((int) left_16g_bands[i].getFreq(), (int) left_16g_bands[i].getGain());
            right_16g_actual_gains.put((int) right_16g_bands[i].getFreq(), (int) right_16g_bands[i].getGain());
        }
        HashMap<Integer, Integer> left_50g_actual_gains = haMgr.convertGain16to50(left_16g_actual_gains);
        HashMap<Integer, Integer> right_50g_actual_gains = haMgr.convertGain16to50(right_16g_actual_gains);
        // If either side fails to convert, the whole request is dropped; one side is never sent
        // alone.
        if (left_50g_actual_gains == null || right_50g_actual_gains == null) {
            logger7.d(logTag7, "error = " + "coarseUserEQSetting: HA EQ Lib convertGain16to50 fail.");
            // The rejection targets sdk.runningFlow, because no flow exists yet for this request.
            // The listener passed in is not called on this path.
            rejectUnsupported(sdk.runningFlow, "coarseUserEQSetting: HA EQ Lib convertGain16to50 fail.");
            return;
        }

        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_USER_EQ_LEFT_ONOFF", coarseEQ.getCoarseUserEQ().getLeftOnOff());
        extras.put("KEY_HA_USER_EQ_LEFT_OVERALL", coarseEQ.getCoarseUserEQ().getLeftBand().getOverall());
        // Holds the converted 50-band map keyed by integer frequency, not the LorvevelHaEQBand array
        // used by setHaUserEQSetting.
        extras.put("KEY_HA_USER_EQ_LEFT_BANDS", left_50g_actual_gains);
        extras.put("KEY_HA_USER_EQ_RIGHT_ONOFF", coarseEQ.getCoarseUserEQ().getRightOnOff());
        extras.put("KEY_HA_USER_EQ_RIGHT_OVERALL", coarseEQ.getCoarseUserEQ().getRightBand().getOverall());
        extras.put("KEY_HA_USER_EQ_RIGHT_BANDS", right_50g_actual_gains);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_COARSE_USER_EQ_SETTING,
                LorvevelMessageID.HA_COARSE_EQ_INFO, extras, listener);
        flow.setExecution(this::doSetHaCoarseUserEQSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHearingTuningModeStatus(LorvevelHaStatus tuningModeStatus, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // The whole status object is queued here, whereas setMuteStatus splits its status into
        // left and right values.
        extras.put("KEY_HA_TUNINGMODE_STATUS", tuningModeStatus);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_TUNING_MODE_STATUS,
                LorvevelMessageID.HA_TUNING_MODE_STATUS, extras, listener);
        flow.setExecution(this::setTuningModeStatus);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setMuteStatus(LorvevelHaStatus muteStatus, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // Left and right are stored separately, so the execution reads two entries rather than one
        // status object.
        extras.put("KEY_HA_LEFT_MUTE_STATUS", muteStatus.getLeftStatus());
        extras.put("KEY_HA_RIGHT_MUTE_STATUS", muteStatus.getRightStatus());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_MUTE_STATUS, LorvevelMessageID.HA_MUTE_STATUS,
                extras, listener);
        flow.setExecution(this::doSetMuteStatus);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHaMicControlChannel(int channel, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_MIC_CONTROL_CHANNEL", channel);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_MIC_CONTROL_CHANNEL,
                LorvevelMessageID.HA_MIC_CONTROL_CHANNEL, extras, listener);
        flow.setExecution(this::doSetMicControlChannel);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * Unlike the other setters this one is not final, so a subclass may override it.
     */
    @Override
    public void setHearingTestModeSwitchOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HEARING_TEST_MODE_ONOFF", onOff);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HEARING_TEST_MODE,
                LorvevelMessageID.HA_HEARINGTESTMODE_SWITCH, extras, listener);
        flow.setExecution(this::doSetHearingTestModeSwitchOnOff);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHearThroughMode(int hearThroughMode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HEAR_THROUGH_MODE", hearThroughMode);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HEAR_THROUGH_MODE, LorvevelMessageID.HEAR_THROUGH_MODE,
                extras, listener);
        flow.setExecution(this::doSetHearThroughMode);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHearThroughSwitchOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HEAR_THROUGH_SWITCH_ONOFF", onOff);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HEAR_THROUGH_SWITCH_ONOFF,
                LorvevelMessageID.HEAR_THROUGH_SWITCH, extras, listener);
        flow.setExecution(this::doSetHearThroughSwitchOnOff);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

	@Override
    public final void setBeamformingSetting(LorvevelBeamformingSetting beamforming, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // Both values are read now, so later changes to the beamforming object do not affect the
        // queued flow.
        extras.put("KEY_HA_BEAMFORMING_ONOFF", beamforming.getBeamformingOnOff());
        extras.put("KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF", beamforming.getbeamformingModeControlOnOff());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_BEAMFORMING_SETTING,
                LorvevelMessageID.HA_BEAMFORMING_SETTING, extras, listener);
        flow.setExecution(this::doSetBeamformingSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setMpoAdjustment(LorvevelHaMpoAdjustmentSetting mpoAdjSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // The on/off flag and the adjustment value travel together in one flow under one message
        // ID.
        extras.put("KEY_HA_MPO_ADJUSTMENT_ONOFF", mpoAdjSetting.getOnOff());
        extras.put("KEY_HA_MPO_ADJUSTMENT_VALUE", mpoAdjSetting.getAdjustmentValue());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_MPO_ADJUSTMENT, LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS,
                extras, listener);
        flow.setExecution(this::doSetMpoAdjustment);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setInearDetectionOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_INEAR_DETECTION_ONOFF", onOff);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_INEAR_DETECTION_ONOFF,
                LorvevelMessageID.HA_INEAR_DETECTION_SWITCH, extras, listener);
        flow.setExecution(this::doSetInEarDetectionOnOff);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

	@Override
    public final void setPuretoneGenerator(LorvevelHaPuretoneSetting puretone, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // Left and right tone parameters are captured separately, so each ear can have its own
        // frequency and level in a single request.
        extras.put("KEY_HA_PURETONE_LEFT_ONOFF", puretone.getLeftOnOff());
        extras.put("KEY_HA_PURETONE_LEFT_FREQ", puretone.getLeftFreq());
        extras.put("KEY_HA_PURETONE_LEFT_DBFS", puretone.getLeftdbFS());
        extras.put("KEY_HA_PURETONE_RIGHT_ONOFF", puretone.getRightOnOff());
        extras.put("KEY_HA_PURETONE_RIGHT_FREQ", puretone.getRightFreq());
        extras.put("KEY_HA_PURETONE_RIGHT_DBFS", puretone.getRightdBFS());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_PURETONE_GENERATOR, LorvevelMessageID.HA_PURETONE,
                extras, listener);
        flow.setExecution(this::doSetPuretoneGenerator);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setHowlingDetectionSetting(LorvevelHaHowlingDetectionSetting hdSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // The enable flag and the suppression frame size are queued together, so they reach the
        // device in one flow.
        extras.put("KEY_HA_HOWLING_DETECTION_ONOFF", hdSetting.getEnable());
        extras.put("KEY_HA_HOWLING_DETECTION_FRAME_SIZE", hdSetting.getSuppressionFrameSize());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HOWLING_DETECTION_SETTING,
                LorvevelMessageID.HA_HOWLING_DETECTION_STATUS, extras, listener);
        flow.setExecution(this::doSetHowlingDetectionSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setAEASetting(LorvevelHaAEASetting aeaSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // All four AEA fields are read at call time and sent as one flow. A partial update still
        // carries every field.
        extras.put("KEY_HA_AEA_ONOFF", aeaSetting.getAeaOnOff());
        extras.put("KEY_HA_AEA_NR_ONOFF", aeaSetting.getAeaNrOnOff());
        extras.put("KEY_HA_AEA_NR_LEVEL", aeaSetting.getAeaNrLevel());
        extras.put("KEY_HA_AEA_DETECTION_PERIOD", aeaSetting.getAeaDetectionPeriod());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_AEA_SETTING, LorvevelMessageID.HA_AEA_SETTING,
                extras, listener);
        flow.setExecution(this::doSetAeaSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setAfcSetting(LorvevelHaAfcSetting afcSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // Only the two on/off flags are taken from the AFC setting.
        extras.put("KEY_HA_LEFT_AFC_ONOFF", afcSetting.getLeftAfcOnOff());
        extras.put("KEY_HA_RIGHT_AFC_ONOFF", afcSetting.getRightAfcOnOff());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_AFC_SETTING, LorvevelMessageID.HA_AFC_SETTING,
                extras, listener);
        flow.setExecution(this::doSetAfcSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setInrSetting(LorvevelHaInrSetting inrSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // Sensitivity and intensity are captured per side along with the on/off flag.
        extras.put("KEY_HA_LEFT_INR_ONOFF", inrSetting.getLeftInrOnOff());
        extras.put("KEY_HA_LEFT_INR_SENSITIVITY", inrSetting.getLeftInrSensitivity());
        extras.put("KEY_HA_LEFT_INR_INTENSITY", inrSetting.getLeftInrIntensity());
        extras.put("KEY_HA_RIGHT_INR_ONOFF", inrSetting.getRightInrOnOff());
        extras.put("KEY_HA_RIGHT_INR_SENSITIVITY", inrSetting.getRightInrSensitivity());
        extras.put("KEY_HA_RIGHT_INR_INTENSITY", inrSetting.getRightInrIntensity());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_INR_SETTING, LorvevelMessageID.HA_INR_SETTING,
                extras, listener);
        flow.setExecution(this::doSetInrSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setMixModeSetting(LorvevelHaMixModeSetting mixModeSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_MIXMODE_A2DP_ONOFF", mixModeSetting.getA2dpParam().getOnOff());
        extras.put("KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF", mixModeSetting.getA2dpParam().getLeftDrcOnOff());
        extras.put("KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF", mixModeSetting.getA2dpParam().getRightDrcOnOff());
        extras.put("KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF", mixModeSetting.getA2dpParam().getLeftMfaOnOff());
        extras.put("KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF", mixModeSetting.getA2dpParam().getRightMfaOnOff());
        extras.put("KEY_HA_MIXMODE_A2DP_LEFT_GAIN", mixModeSetting.getA2dpParam().getLeftGain());
        extras.put("KEY_HA_MIXMODE_A2DP_RIGHT_GAIN", mixModeSetting.getA2dpParam().getRightGain());
        extras.put("KEY_HA_MIXMODE_SCO_ONOFF", mixModeSetting.getScoParam().getOnOff());
        extras.put("KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF", mixModeSetting.getScoParam().getLeftDrcOnOff());
        extras.put("KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF", mixModeSetting.getScoParam().getRightDrcOnOff());
        extras.put("KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF", mixModeSetting.getScoParam().getLeftMfaOnOff());
        extras.put("KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF", mixModeSetting.getScoParam().getRightMfaOnOff());
        extras.put("KEY_HA_MIXMODE_SCO_LEFT_GAIN", mixModeSetting.getScoParam().getLeftGain());
        extras.put("KEY_HA_MIXMODE_SCO_RIGHT_GAIN", mixModeSetting.getScoParam().getRightGain());
        extras.put("KEY_HA_MIXMODE_VP_ONOFF", mixModeSetting.getVpParam().getOnOff());
        extras.put("KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF", mixModeSetting.getVpParam().getLeftDrcOnOff());
        extras.put("KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF", mixModeSetting.getVpParam().getRightDrcOnOff());
        extras.put("KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF", mixModeSetting.getVpParam().getLeftMfaOnOff());
        extras.put("KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF", mixModeSetting.getVpParam().getRightMfaOnOff());
        extras.put("KEY_HA_MIXMODE_VP_LEFT_GAIN", mixModeSetting.getVpParam().getLeftGain());
        extras.put("KEY_HA_MIXMODE_VP_RIGHT_GAIN", mixModeSetting.getVpParam().getRightGain());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_MIX_MODE_SETTING, LorvevelMessageID.HA_MIX_MODE_SETTING,
                extras, listener);
        flow.setExecution(this::doSetMixModeSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setSidetoneAfcSetting(LorvevelHaAfcSetting afcSetting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_SIDETONE_LEFT_AFC_ONOFF", afcSetting.getLeftAfcOnOff());
        extras.put("KEY_SIDETONE_RIGHT_AFC_ONOFF", afcSetting.getRightAfcOnOff());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_AFC_SETTING, LorvevelMessageID.SIDETONE_AFC_SETTING,
                extras, listener);
        flow.setExecution(this::doSetSidetoneAfcSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void restoreSidetoneSetting(int restoreType, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        // The restore type is passed through unchecked; its meaning is left to
        // handleRestoreSidetoneSetting.
        extras.put("KEY_SIDETONE_RESTORE_TYPE", restoreType);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_SIDETONE_SETTING,
                LorvevelMessageID.SIDETONE_RESTORE_SETTING, extras, listener);
        flow.setExecution(this::handleRestoreSidetoneSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * Takes the flow as an argument, in the form of an execution method, and runs the command
     * directly without queuing. The begin and end log lines bracket only the command call, not any
     * reply.
     */
    public final void doGetVividPtGainTableMaxCount(FlowObj o) {
        logger7.d(logTag7, "function = doGetVividPtGainTableMaxCount-begin");
        doGetVividPtGainTableMaxCountCmd(o);
        logger7.d(logTag7, "function = doGetVividPtGainTableMaxCount-end");
    }
}
