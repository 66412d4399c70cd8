package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

// Handling of HA (hearing assistance) settings: reading and writing AEA, AFC, beamforming, user EQ,
// hearing-through, howling, in-ear, INR, mic channel, mix mode, MPO, puretone and sidetone parameters,
// plus the result callbacks. The *Cmd methods called here are declared in other parts of this class.
public class LorvevelHaControl extends SDKBaseControl implements HAControl {

    public LorvevelSDK sdk;
    public String logTag = LorvevelHaControl.class.getSimpleName();
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Listeners run on a new thread, so a slow or blocking listener never holds sdk.flowLock or
     * delays runNextFlow. The global handler is called before the flow's own listener, which may
     * be null.
     */
    private void performChangedCallbackByThread(FlowObj flowObj, LorvevelStatusCode status, LorvevelBaseMsg updateMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalChanged(status, updateMsg);
                logger.d(logTag, "state = updateOnChanged: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null)
                    flowObj.getListener().onChanged(status, updateMsg);
            }
        }).start();
    }

    /**
     * Delivers a "changed" result to the flow that is running now, then moves the queue on. The
     * flow is looked up under sdk.flowLock, so it is the one current when the result arrives, not
     * one captured earlier.
     */
    private void performChangedResult(LorvevelStatusCode status, LorvevelBaseMsg updateMsg) {
        logger.d(logTag, "function = performChangedResult");
        // The whole message is serialized with Gson for the debug log on every call.
        logger.d(logTag, "result = " + new Gson().toJson(updateMsg));
        FlowObj runningFlow = null;
        try {
            // A first tryLock() takes the lock at once if it is free, and only otherwise waits up
            // to 3000 ms (3 s). If the lock is not obtained, or the wait is interrupted, no
            // callback is delivered for this result.
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                runningFlow = sdk.runningFlow;
                if (runningFlow != null) {
                    performChangedCallbackByThread(runningFlow, status, updateMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            sdk.flowLock.unlock();
        }
        // Runs after the lock is released and whether or not a running flow was found, so a result
        // that arrives with no flow still advances the queue.
        sdk.runNextFlow();
    }

    /**
     * onGlobalRead runs before the flow listener on the same new thread. Ordering between two
     * results delivered close together is not guaranteed.
     */
    private void performReadCallbackByThread(FlowObj flowObj, LorvevelStatusCode status, LorvevelBaseMsg readMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalRead(status, readMsg);
                logger.d(logTag, "state = updateOnRead: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null)
                    flowObj.getListener().onRead(status, readMsg);
            }
        }).start();
    }

    /**
     * Same lock, timeout and queue handling as performChangedResult, but routed to the onRead
     * callbacks.
     */
    private void performReadResult(LorvevelStatusCode status, LorvevelBaseMsg readMsg) {
        logger.d(logTag, "function = performReadResult");
        logger.d(logTag, "result = " + new Gson().toJson(readMsg));
        FlowObj runningFlow = null;
        try {
            // Non-blocking attempt first, then a bounded wait of 3000 ms. Without the lock, the
            // read result is not delivered.
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                runningFlow = sdk.runningFlow;
                if (runningFlow != null) {
                    performReadCallbackByThread(runningFlow, status, readMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            sdk.flowLock.unlock();
        }
        // Called after unlock on every path, so the next queued flow starts even when this result
        // had no flow to go to.
        sdk.runNextFlow();
    }

    //Hearing Assistance
    public final void doSetAeaSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetAeaSetting-begin");
        // Either HA or PSAP capability is enough for all the HA setters and getters that use this
        // check.
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // Each parameter key must be present and hold a Boolean or Integer. A missing key unboxes
        // null and throws NullPointerException, and a wrong type throws ClassCastException, both
        // before any command is sent.
        boolean aeaOnoff = (boolean)flowObj.getParameter().get("KEY_HA_AEA_ONOFF");
        boolean aeaNROnoff = (boolean)flowObj.getParameter().get("KEY_HA_AEA_NR_ONOFF");
        int aeaNRLevel = (int)flowObj.getParameter().get("KEY_HA_AEA_NR_LEVEL");
        int aeaDetPeriod = (int)flowObj.getParameter().get("KEY_HA_AEA_DETECTION_PERIOD");
        // All four AEA values go to the device in one command; none is range-checked here.
        this.doSetAeaSettingCmd(flowObj, aeaOnoff, aeaNROnoff, aeaNRLevel, aeaDetPeriod);
        logger.d(logTag, "function = doSetAeaSetting-end");
    }

    public final void doSetAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetAfcSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean afcOnoffLeft = (boolean)flowObj.getParameter().get("KEY_HA_LEFT_AFC_ONOFF");
        boolean afcOnoffRight = (boolean)flowObj.getParameter().get("KEY_HA_RIGHT_AFC_ONOFF");
        // Left and right AFC flags are both required, even if only one side changes.
        this.doSetAfcSettingCmd(flowObj, afcOnoffLeft ,afcOnoffRight);
        logger.d(logTag, "function = doSetAfcSetting-end");
    }

    public final void doSetBeamformingSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetBeamformingSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean onOff = (boolean)flowObj.getParameter().get("KEY_HA_BEAMFORMING_ONOFF");
        boolean modeControl = (boolean)flowObj.getParameter().get("KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF");
        this.doSetBeamformingSettingCmd(flowObj, onOff, modeControl);
        logger.d(logTag, "function = doSetBeamformingSetting-end");
    }

    public final void doSetHaCoarseUserEQSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHaCoarseUserEQSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        int leftOverall = (int)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_OVERALL");
        // Unchecked cast: the map's key and value types are not verified here, only when entries
        // are read. Any Map that is not a HashMap throws ClassCastException.
        HashMap<Integer,Integer> leftBand = (HashMap<Integer,Integer>)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_BANDS");
        int rightOverall = (int)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_OVERALL");
        HashMap<Integer,Integer> rightBand = (HashMap<Integer,Integer>)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_BANDS");
        boolean leftOnOff = (boolean)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_ONOFF");
        boolean rightOnOff = (boolean)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_ONOFF");
        // Gains are sent before the on/off switch, and both commands are issued against the same
        // flow. This method and doSetHaUserEQSetting read the same keys and send the same
        // commands.
        this.doSetUserEQGainCmd(flowObj, leftOverall, leftBand, rightOverall, rightBand);
        this.doSetUserEQSwitchCmd(flowObj, leftOnOff, rightOnOff);
        logger.d(logTag, "function = doSetHaCoarseUserEQSetting-end");
    }

    public final void doSetHaUserEQSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHaUserEQSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        int leftOverall = (int)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_OVERALL");
        HashMap<Integer,Integer> leftBand = (HashMap<Integer,Integer>)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_BANDS");
        int rightOverall = (int)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_OVERALL");
        HashMap<Integer,Integer> rightBand = (HashMap<Integer,Integer>)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_BANDS");
        boolean leftOnOff = (boolean)flowObj.getParameter().get("KEY_HA_USER_EQ_LEFT_ONOFF");
        boolean rightOnOff = (boolean)flowObj.getParameter().get("KEY_HA_USER_EQ_RIGHT_ONOFF");
        // Same two commands in the same order as doSetHaCoarseUserEQSetting: gain first, then
        // switch.
        this.doSetUserEQGainCmd(flowObj, leftOverall, leftBand, rightOverall, rightBand);
        this.doSetUserEQSwitchCmd(flowObj, leftOnOff, rightOnOff);
        logger.d(logTag, "function = doSetHaUserEQSetting-end");
    }

    public final void doSetHearThroughMode(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHearThroughMode-begin");
        // No capability check here or in doSetHearThroughSwitchOnOff; the mode value is sent for
        // any device. The switch value is an int, not a boolean.
        int hearThroughMode = (int)flowObj.getParameter().get("KEY_HEAR_THROUGH_MODE");
        this.doSetHearThroughModeCmd(flowObj, hearThroughMode);
        logger.d(logTag, "function = doSetHearThroughMode-end");
    }
    public final void doSetHearThroughSwitchOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHearThroughSwitchOnOff-begin");
        int hearThroughSwitchOnOff = (int)flowObj.getParameter().get("KEY_HEAR_THROUGH_SWITCH_ONOFF");
        this.doSetHearThroughSwitchOnOffCmd(flowObj, hearThroughSwitchOnOff);
        logger.d(logTag, "function = doSetHearThroughSwitchOnOff-end");
    }

    public final void doSetHearingTestModeSwitchOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHearingTestModeSwitchOnOff-begin");
        // The chip check comes before the capability check, so an AB159x device gets the
        // chip-specific rejection even when it reports HA or PSAP support.
        if(sdk.getChipType() == ChipType.AB159x) {
            this.rejectUnsupported(flowObj,  "AB159x does not support this API.");
            return;
        }
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        int hearingTestModeSwitchOnOff = (int)flowObj.getParameter().get("KEY_HEARING_TEST_MODE_ONOFF");
        this.doSetHearingTestModeOnOffCmd(flowObj, hearingTestModeSwitchOnOff);
        logger.d(logTag, "function = doSetHearingTestModeSwitchOnOff-end");
    }


    public final void doSetHowlingDetectionSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHowlingDetectionSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean onOff = (boolean)flowObj.getParameter().get("KEY_HA_HOWLING_DETECTION_ONOFF");
        // The frame size is read and sent whether or not detection is being turned on.
        int framesize = (int)flowObj.getParameter().get("KEY_HA_HOWLING_DETECTION_FRAME_SIZE");
        this.doSetHowlingDetectionSettingCmd(flowObj, onOff, framesize);
        logger.d(logTag, "function = doSetHowlingDetectionSetting-end");
    }

    public final void doSetInEarDetectionOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doSetInEarDetectionOnOff-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // The in-ear switch is read as an int, unlike most other on/off keys in this class, which
        // are booleans.
        int onOff = (int)flowObj.getParameter().get("KEY_HA_INEAR_DETECTION_ONOFF");
        this.doSetInearDetectionOnOffCmd(flowObj, onOff);
        logger.d(logTag, "function = doSetInEarDetectionOnOff-end");
    }

    public final void doSetInrSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetInrSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean leftInrOnOff = (boolean)flowObj.getParameter().get("KEY_HA_LEFT_INR_ONOFF");
        int leftInrSensitivity = (int)flowObj.getParameter().get("KEY_HA_LEFT_INR_SENSITIVITY");
        int leftInrIntensity = (int)flowObj.getParameter().get("KEY_HA_LEFT_INR_INTENSITY");
        boolean rightInrOnOff = (boolean)flowObj.getParameter().get("KEY_HA_RIGHT_INR_ONOFF");
        int rightInrSensitivity = (int)flowObj.getParameter().get("KEY_HA_RIGHT_INR_SENSITIVITY");
        int rightInrIntensity = (int)flowObj.getParameter().get("KEY_HA_RIGHT_INR_INTENSITY");
        // The six values are passed left side first, then right, each as on/off, sensitivity,
        // intensity.
        this.doSetInrSettingCmd(flowObj, leftInrOnOff, leftInrSensitivity, leftInrIntensity,
                rightInrOnOff, rightInrSensitivity, rightInrIntensity);
        logger.d(logTag, "function = doSetInrSetting-end");
    }

    public final void doSetMicControlChannel(FlowObj flowObj) {
        logger.d(logTag, "function = doSetMicControlChannel-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // The channel number is passed through without range checking.
        int channel = (int)flowObj.getParameter().get("KEY_HA_MIC_CONTROL_CHANNEL");
        this.doSetMicControlChannelCmd(flowObj, channel);
        logger.d(logTag, "function = doSetMicControlChannel-end");
    }
    /**
     * Takes no parameters from the flow; only the capability check runs before the command.
     */
    public final void doCalHaCompensationInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doCalHaCompensationInfo-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        this.doCalHaCompensationInfoCmd(flowObj);
        logger.d(logTag, "function = doCalHaCompensationInfo-end");
    }
    public final void doSetMixModeSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetMixModeSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // Fixed slots: index 0 holds A2DP, 1 holds SCO and 2 holds VP. The slots are passed to
        // doSetMixModeSettingCmd in that order.
        LorvevelHaMixModeParameter[] parameter = new LorvevelHaMixModeParameter[3];
        boolean a2dpOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_ONOFF");
        boolean a2dpLeftDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF");
        boolean a2dpRightDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF");
        boolean a2dpLeftMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF");
        boolean a2dpRightMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF");
        int a2dpLeftGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_LEFT_GAIN");
        int a2dpRightGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_A2DP_RIGHT_GAIN");
        boolean scoOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_ONOFF");
        boolean scoLeftDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF");
        boolean scoRightDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF");
        boolean scoLeftMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF");
        boolean scoRightMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF");
        int scoLeftGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_LEFT_GAIN");
        int scoRightGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_SCO_RIGHT_GAIN");
        boolean vpOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_ONOFF");
        boolean vpLeftDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF");
        boolean vpRightDrcOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF");
        boolean vpLeftMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF");
        boolean vpRightMfaOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF");
        int vpLeftGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_LEFT_GAIN");
        int vpRightGain = (int)flowObj.getParameter().get("KEY_HA_MIXMODE_VP_RIGHT_GAIN");
        // The constructor takes all left-side values first (DRC, MFA, gain), then the right side.
        // This differs from the order the keys are read above, so keep arguments matched by side
        // when editing.
        parameter[0] = new LorvevelHaMixModeParameter(a2dpOnOff, a2dpLeftDrcOnOff, a2dpLeftMfaOnOff, a2dpLeftGain,
                a2dpRightDrcOnOff, a2dpRightMfaOnOff, a2dpRightGain);
        parameter[1] = new LorvevelHaMixModeParameter(scoOnOff, scoLeftDrcOnOff, scoLeftMfaOnOff, scoLeftGain,
                scoRightDrcOnOff, scoRightMfaOnOff, scoRightGain);
        parameter[2] = new LorvevelHaMixModeParameter(vpOnOff, vpLeftDrcOnOff, vpLeftMfaOnOff, vpLeftGain,
                vpRightDrcOnOff, vpRightMfaOnOff, vpRightGain);
        this.doSetMixModeSettingCmd(flowObj, parameter[0], parameter[1], parameter[2]);
        logger.d(logTag, "function = doSetMixModeSetting-end");
    }

    public final void doGetAeaSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetAeaSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        this.doGetAeaSettingCmd(flowObj);
        logger.d(logTag, "function = doGetAeaSetting-end");
    }

    public final void doSetMpoAdjustment(FlowObj flowObj) {
        logger.d(logTag, "function = doSetMpoAdjustment-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean mpoAdjustmentOnOff = (boolean)flowObj.getParameter().get("KEY_HA_MPO_ADJUSTMENT_ONOFF");
        // The value is read and sent even when the on/off flag is false.
        int mpoAdjustmentValue = (int)flowObj.getParameter().get("KEY_HA_MPO_ADJUSTMENT_VALUE");
        this.doSetMpoAdjustmentSettingCmd(flowObj, mpoAdjustmentOnOff, mpoAdjustmentValue);
        logger.d(logTag, "function = doSetMpoAdjustment-end");
    }

    public final void doGetAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetAfcSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        this.doGetAfcSettingCmd(flowObj);
        logger.d(logTag, "function = doGetAfcSetting-end");
    }

    public final void doRestoreHaSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doRestoreHaSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // Only the left and right mute status is sent; no other HA value is restored by this
        // method.
        int leftMuteStatus = (int)flowObj.getParameter().get("KEY_HA_LEFT_MUTE_STATUS");
        int rightMuteStatus = (int)flowObj.getParameter().get("KEY_HA_RIGHT_MUTE_STATUS");
        this.doSetMuteStatusCmd(flowObj, leftMuteStatus, rightMuteStatus);
        logger.d(logTag, "function = doRestoreHaSetting-end");
    }

    public final void doGetBeamformingSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetBeamformingSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        this.doGetBeamformingSettingCmd(flowObj);
        logger.d(logTag, "function = doGetBeamformingSetting-end");
    }

    public final void doSetPuretoneGenerator(FlowObj flowObj) {
        logger.d(logTag, "function = doSetPuretoneGenerator-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean leftOnOff = (boolean)flowObj.getParameter().get("KEY_HA_PURETONE_LEFT_ONOFF");
        // Frequency and dBFS are sent for each side even when that side's on/off flag is false.
        int leftFreq = (int)flowObj.getParameter().get("KEY_HA_PURETONE_LEFT_FREQ");
        int leftDbfs = (int)flowObj.getParameter().get("KEY_HA_PURETONE_LEFT_DBFS");
        boolean rightOnOff = (boolean)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_ONOFF");
        int rightFreq = (int)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_FREQ");
        int rightDbfs = (int)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_DBFS");
        this.doSetPuretoneGeneratorCmd(flowObj, leftOnOff, leftFreq, leftDbfs, rightOnOff, rightFreq, rightDbfs);
        logger.d(logTag, "function = doSetPuretoneGenerator-end");
    }

    public final void doGetHaAudiogramInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetHaAudiogramInfo-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // Only logs. The agent audiogram below is still requested when no partner exists.
        if(!sdk.isPartnerExisting()) {
            logger.d(logTag, "doGetHaAudiogramInfo: partner does not exist.");
        }
        // When a partner exists, the AvaDst and partner audiogram requests are issued before the
        // agent request.
        if(sdk.isPartnerExisting()) {
            this.doGetAvaDstCmd(flowObj);
            this.doGetAudiogramCmd(flowObj, AgentPartnerEnum.PARTNER);
        }
        // Issued for the agent on every path that passes the capability check, so at least one
        // audiogram request is always sent.
        this.doGetAudiogramCmd(flowObj, AgentPartnerEnum.AGENT);
        logger.d(logTag, "function = doGetHaAudiogramInfo-end");
    }

    public final void doSetSidetoneAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetSidetoneAfcSetting-begin");
        // Sidetone setters are gated only on sidetone-with-beamforming support, not on HA or PSAP
        // support.
        if(!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean afcOnoffLeft = (boolean)flowObj.getParameter().get("KEY_SIDETONE_LEFT_AFC_ONOFF");
        boolean afcOnoffRight = (boolean)flowObj.getParameter().get("KEY_SIDETONE_RIGHT_AFC_ONOFF");
        this.doSetSidetoneAfcSettingCmd(flowObj, afcOnoffLeft, afcOnoffRight);
        logger.d(logTag, "function = doSetSidetoneAfcSetting-end");
    }

    public final void doGetHaCoarseUserEQSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetHaCoarseUserEQSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // The gain read is issued before the switch read, mirroring the order used by the setters.
        this.doGetUserEQGainCmd(flowObj);
        this.doGetUserEQSwitchCmd(flowObj);
        logger.d(logTag, "function = doGetHaCoarseUserEQSetting-end");
    }

    public final void doSetSidetoneBeamformingSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetSidetoneBeamformingSetting-begin");
        if(!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        boolean onOff = (boolean)flowObj.getParameter().get("KEY_SIDETONE_BEAMFORMING_ONOFF");
        boolean modeControl = (boolean)flowObj.getParameter().get("KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF");
        this.doSetSidetoneBeamformingSettingCmd(flowObj, onOff, modeControl);
        logger.d(logTag, "function = doSetSidetoneBeamformingSetting-end");
    }

}
