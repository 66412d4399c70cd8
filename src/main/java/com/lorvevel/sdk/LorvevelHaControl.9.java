package com.lorvevel.sdk;

import androidx.annotation.Nullable;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableNode;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.google.gson.Gson;
import java.util.HashMap;

/**
 * Handles hearing-aid, PSAP, sidetone and VividPt requests. Each flow handler checks the device
 * capabilities first, rejects unsupported calls with STATUS_CANCEL, and then issues the device
 * commands on the same flow.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {

    public String logTag7 = "LorvevelHaControl";

    public LorvevelLogger logger7 = LorvevelLogger.getInstance();

    public LorvevelSDK sdk;
    public LorvevelDevice device;

    public LorvevelHaMgr haMgr;


    public final void getHaUserEqSetting(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHaUserEQSetting-begin");

        // Either HA or PSAP support is enough; the call is rejected only when both are absent.
        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // Gain and switch reads go out in this order on the same flow.
        doGetUserEQGainCmd(flow);
        doGetUserEQSwitchCmd(flow);

        logger7.d(logTag7, "function = " + "doGetHaUserEQSetting-end");
    }


    public final void setSidetoneSpecificModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetSidetoneSpecificModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // The parameter must be an LorvevelHaSpecificModeSetting. A missing entry makes getTable()
        // throw NullPointerException.
        LorvevelHaSpecificModeSetting setTable = (LorvevelHaSpecificModeSetting) flow.getParameter()
                .get("KEY_SIDETONE_SPECIFIC_MODE_SETTING");

        // A null table means only the mode index changes. A non-null table also reads the max mode
        // count and the current index first, and switches the index before the table only when
        // getStatus() is 1.
        if (setTable.getTable() == null) {
            /* Only set sidetone mode index */
            this.doSetSidetoneModeIndexCmd(flow, setTable);
        } else {
            /* Set sidetone mode table */
            this.doGetSidetoneLevelModeMaxCountCmd(flow);
            // These reads are issued on the same flow before any write, so the max count and
            // current index are requested ahead of the table update.
            this.doGetSidetoneModeIndexCmd(flow);

            if (setTable.getStatus() == 1) {
                this.doSetSidetoneModeIndexCmd(flow, setTable);
            }

            this.doSetSidetoneSpecificModeTableCmd(flow, setTable);
        }

        logger7.d(logTag7, "function = " + "doSetSidetoneSpecificModeSetting-end");
    }


    public final void getHearThroughMode2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHearThroughMode-begin");

        this.doGetHearThroughModeCmd(flow);

        logger7.d(logTag7, "function = " + "doGetHearThroughMode-end");
    }


    public final void setSidetoneSwitchOnOff2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetSidetoneSwitchOnOff-begin");

        // The value is cast to Integer, so any other boxed type throws ClassCastException. A
        // missing entry passes null on to the command.
        this.doSetSidetoneSwitchOnOffCmd(flow, (Integer) flow.getParameter()
                .get("KEY_SIDETONE_SWITCH_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetSidetoneSwitchOnOff-end");
    }

    public final void getHearThroughSwitchOnOff2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHearThroughSwitchOnOff-begin");

        this.doGetHearThroughSwitchOnOffCmd(flow);

        logger7.d(logTag7, "function = " + "doGetHearThroughSwitchOnOff-end");
    }

    public final void setSidetoneVolumeLevelSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetSidetoneVolumeLevelSetting-begin");

        // Sidetone volume and level settings need beamforming sidetone support. HA or PSAP support
        // alone is not enough.
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // These casts unbox to primitives, so every one of the six keys must be present and boxed
        // as Boolean or Integer. A missing key throws NullPointerException and a wrong type throws
        // ClassCastException before any check or command runs.
        boolean isSetLevelSyncSwitch = (boolean) flow.getParameter().get("KEY_SIDETONE_LEVEL_SYNC_SWITCH");
        int levelInd1 = (int) flow.getParameter().get("KEY_SIDETONE_LEFT_LEVEL_INDEX");
        int levelInd2 = (int) flow.getParameter().get("KEY_SIDETONE_RIGHT_LEVEL_INDEX");

        boolean isSetVolumeSyncSwitch = (boolean) flow.getParameter().get("KEY_SIDETONE_VOLUME_SYNC_SWITCH");
        int volumeInd1 = (int) flow.getParameter().get("KEY_SIDETONE_LEFT_VOLUME_INDEX");
        int volumeInd2 = (int) flow.getParameter().get("KEY_SIDETONE_RIGHT_VOLUME_INDEX");
        /* check the input parameters */
        if ((levelInd1 != -1 && levelInd2 == -1) || (levelInd1 == -1 && levelInd2 != -1)
                || (volumeInd1 != -1 && volumeInd2 == -1) || (volumeInd1 == -1 && volumeInd2 != -1)) {
            // Reached when a left/right pair is only half set: each pair must be both -1 or both
            // not -1. For example level (3, -1) or volume (-1, 5) lands here, while (-1, -1) and
            // (3, 5) pass. Nothing is sent to the device on this path, and it reports
            // STATUS_CANCEL with a "CANCEL: " message.
            logger7.d(logTag7, "error = " + "SetSidetoneVolumeLevelSetting: " + "doSetSidetoneVolumeLevelSetting: invalid value of index.");
            rejectUnsupported(flow, "doSetSidetoneVolumeLevelSetting: invalid value of index.");
        } else {
            /* Set Level sync switch */
            this.doSetSidetoneLevelSyncSwitchCmd(flow, isSetLevelSyncSwitch);

            /* Set Level index */
            this.doSetSidetoneLevelIndexCmd(flow, levelInd1, levelInd2);

            /* Set Volume sync switch */
            this.doSetSidetoneVolumeSyncSwitchCmd(flow, isSetVolumeSyncSwitch);

            /* Set Volume index */
            this.doSetSidetoneVolumeIndexCmd(flow, volumeInd1, volumeInd2);
        }

        logger7.d(logTag7, "function = " + "doSetSidetoneVolumeLevelSetting-end");
    }

    public final void getHearingTestModeSwitchOnOff2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHearingTestModeSwitchOnOff-begin");

        // The chip check comes before the capability check, so AB159x always gets its own
        // rejection message, even when HA or PSAP support is reported.
        if (sdk.getChipType() == ChipType.AB159x) {
            rejectUnsupported(flow, "AB159x does not support this API.");
            return;
        }

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetHearingTestModeOnOffCmd(flow);

        logger7.d(logTag7, "function = " + "doGetHearingTestModeSwitchOnOff-end");
    }


    public final void setSidetoneWnrOnOff2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetSidetoneWnrOnOff-begin");

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetSidetoneWnrOnOffCmd(flow, (Integer) flow.getParameter().get("KEY_SIDETONE_WNR_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetSidetoneWnrOnOff-end");
    }


    public final void getHowlingDetectionSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHowlingDetectionSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetHowlingDetectionSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetHowlingDetectionSetting-end");
    }


    public final void setSpecificModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetSpecificModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        LorvevelHaSpecificModeSetting setTable = (LorvevelHaSpecificModeSetting) flow.getParameter()
                .get("KEY_HA_SPECIFIC_MODE_TABLE");

        // A null table sets only the mode index. Otherwise the max count and current index are
        // read first, the index is set when getStatus() is 1, and then the table is written.
        if (setTable.getTable() == null) {
            /* Only set mode index */
            this.doSetModeIndexCmd(flow, setTable);
        } else {
            /* Set mode table */
            this.doGetLevelModeMaxCountCmd(flow);
            // The reads go out on the flow before the index and table writes, keeping the same
            // order as the sidetone path.
            this.doGetModeIndexCmd(flow);

            if (setTable.getStatus() == 1) {
                this.doSetModeIndexCmd(flow, setTable);
            }

            this.doSetSpecificModeTableCmd(flow, setTable);
        }

        logger7.d(logTag7, "function = " + "doSetSpecificModeSetting-end");
    }


    public final void getInEarDetectionOnOff(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetInEarDetectionOnOff-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetInearDetectionOnOffCmd(flow);

        logger7.d(logTag7, "function = " + "doGetInEarDetectionOnOff-end");
    }




    public final void setTestModeStatus2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetTestModeStatus-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetTestModeStatusCmd(flow, (Integer) flow.getParameter().get("KEY_HA_TESTMODE_STATUS"));
        logger7.d(logTag7, "function = " + "doSetTestModeStatus-end");
    }


    public final void getInrSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetInrSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetInrSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetInrSetting-end");
    }


    public final void setTuningModeStatus(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetTuningModeStatus-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // A missing KEY_HA_TUNINGMODE_STATUS entry throws NullPointerException here. Left and
        // right status are sent together in one command.
        LorvevelHaStatus status = (LorvevelHaStatus) flow.getParameter().get("KEY_HA_TUNINGMODE_STATUS");

        this.doSetTuningModeStatusCmd(flow, status.getLeftStatus(), status.getRightStatus());

        logger7.d(logTag7, "function = " + "doSetTuningModeStatus-end");
    }

    public final void getMicControlChannel(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetMicControlChannel-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetMicControlChannelCmd(flow);

        logger7.d(logTag7, "function = " + "doGetMicControlChannel-end");
    }


    public final void setVividPtAfcSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetVividPtAfcSetting-begin");

        // The AFC switch is gated on VividPt support. The value must be an Integer under
        // KEY_VIVID_PT_AFC_ONOFF.
        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetVividPtAfcSettingCmd(flow, (Integer) flow.getParameter().get("KEY_VIVID_PT_AFC_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetVividPtAfcSetting-end");
    }


    @Override
    public final boolean processFlow(FlowObj flow) {
        logger7.d(logTag7, "function = " + "execFlow");

        logger7.d(logTag7, "execFlow: " + flow.getFlowEnum());
        // At debug level this serializes the whole flow, parameters included, on every call.
        logger7.d(logTag7, "variable = " + new Gson().toJson(flow));

        // A flow that carries an execution, set through setExecution as in the public getters
        // below, runs here and is reported as handled.
        if (flow.performExecution()) {
            return true;
        }

        logger7.i(logTag7, "FlowExecution is null, it is old architecture flow.");

        /* No old architecture flow is handled here */
        flow.getFlowEnum().ordinal();

        // Flows without an execution are never handled by this class, so the caller receives
        // false.
        return false;
    }

    public final void getMixModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetMixModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetMixModeSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetMixModeSetting-end");
    }

    public final void setVividPtGainTable2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetVividPtGainTable-begin");

        LorvevelVividPtGainTable table = (LorvevelVividPtGainTable) flow.getParameter().get("KEY_VIVID_PT_GAIN_TABLE");
        /* Use the first mode node that is set */
        int mode = 0;
        // If no mode node is set, mode stays 0 and a zero node (0, 0, 0) is sent. Mode 1 wins over
        // 2, and 2 over 3, so a table with modes 2 and 3 set sends mode 2 only.
        LorvevelVividPtGainTableNode node = new LorvevelVividPtGainTableNode(0, 0, 0);
        if (table.getMode1Node() != null) {
            node = table.getMode1Node();
            mode = 1;
        } else if (table.getMode2Node() != null) {
            node = table.getMode2Node();
            mode = 2;
        } else if (table.getMode3Node() != null) {
            node = table.getMode3Node();
            mode = 3;
        }

        this.doSetVividPtGainTableCmd(flow, mode, node.getOverallGainIndex(), node.getLeftBalanceGainIndex(),
                node.getRightBalanceGainIndex());

        logger7.d(logTag7, "function = " + "doSetVividPtGainTable-end");
    }

    public final void getMpoAdjustment2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetMpoAdjustment-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetMpoAdjustmentSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetMpoAdjustment-end");
    }

    public final void setVividPtLdnrSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetVividPtLdnrSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetVividPtLdnrSettingCmd(flow, (Integer) flow.getParameter().get("KEY_VIVID_PT_LDNR_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetVividPtLdnrSetting-end");
    }

    public final void getPuretoneGenerator2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetPuretoneGenerator-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetPuretoneGeneratorCmd(flow);

        logger7.d(logTag7, "function = " + "doGetPuretoneGenerator-end");
    }

    public final void setVividPtMode2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetVividPtMode-begin");

        this.doSetVividPtModeCmd(flow, (Integer) flow.getParameter().get("KEY_VIVID_PT_MODE"));

        logger7.d(logTag7, "function = " + "doSetVividPtMode-end");
    }

    @Override
    public final void calculateHearingAidCompensation(LorvevelHaAudiogramInfo info,
            @Nullable LorvevelDeviceListener listener) {
        // The audiogram goes into the flow parameters under KEY_HA_AUDIOGRAM_INFO. The request is
        // queued through sdk.addFlow instead of running right away, and the result reaches the
        // listener through performReadResult.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_HA_AUDIOGRAM_INFO", info);
        // The listener may be null. The flow is still queued and executed.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.CAL_HA_COMPENSATION,
                LorvevelMessageID.HA_COMPENSATION_INFO,
                params,
                listener);
        flow.setExecution(this::doCalHaCompensationInfo);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }

    @Override
    public int[][] calculateHlcWithFakePrescription(int[] levels, double[] values) {
        // This call runs synchronously on the caller's thread. It goes straight to haMgr and does
        // not queue a flow, so haMgr must be set before it is used.
        return haMgr.calculateHlcWithFakePrescription(levels, values);
    }

    public final void getRunningSpecificModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetRunningSpecificModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // The max mode count is requested before the running mode index.
        this.doGetLevelModeMaxCountCmd(flow); /* Get max mode count */
        this.doGetModeIndexCmd(flow); /* Get mode index */

        logger7.d(logTag7, "function = " + "doGetRunningSpecificModeSetting-end");
    }

    public final void setVolumeLevelSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetVolumeLevelSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // Same rules as the sidetone version: all six keys must be present with Boolean/Integer
        // values, or unboxing throws before validation.
        boolean isSetLevelSyncSwitch = (boolean) flow.getParameter().get("KEY_HA_LEVEL_SYNC_SWITCH");
        int levelInd1 = (int) flow.getParameter().get("KEY_HA_LEFT_LEVEL_INDEX");
        int levelInd2 = (int) flow.getParameter().get("KEY_HA_RIGHT_LEVEL_INDEX");

        boolean isSetVolumeSyncSwitch = (boolean) flow.getParameter().get("KEY_HA_VOLUME_SYNC_SWITCH");
        int volumeInd1 = (int) flow.getParameter().get("KEY_HA_LEFT_VOLUME_INDEX");
        int volumeInd2 = (int) flow.getParameter().get("KEY_HA_RIGHT_VOLUME_INDEX");
        /* check the input parameters */
        if ((levelInd1 != -1 && levelInd2 == -1) || (levelInd1 == -1 && levelInd2 != -1)
                || (volumeInd1 != -1 && volumeInd2 == -1) || (volumeInd1 == -1 && volumeInd2 != -1)) {
            // Only a half-set pair gets here, such as left level 2 with right level -1. No command
            // is issued, and the result is STATUS_CANCEL.
            logger7.d(logTag7, "error = " + "SetVolumeLevelSetting: " + "doSetVolumeLevelSetting: invalid value of index.");
            rejectUnsupported(flow, "doSetVolumeLevelSetting: invalid value of index.");
        } else {
            /* Set Level sync switch */
            this.doSetLevelSyncSwitchCmd(flow, isSetLevelSyncSwitch);

            /* Set Level index */
            this.doSetLevelIndexCmd(flow, levelInd1, levelInd2);

            /* Set Volume sync switch */
            this.doSetVolumeSyncSwitchCmd(flow, isSetVolumeSyncSwitch);

            /* Set Volume index */
            this.doSetVolumeIndexCmd(flow, volumeInd1, volumeInd2);
        }

        logger7.d(logTag7, "function = " + "doSetVolumeLevelSetting-end");
    }

    public final void getSidetoneAfcSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetSidetoneAfcSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetSidetoneAfcSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetSidetoneAfcSetting-end");
    }

    public final void setWnrOnOff2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doSetWnrOnOff-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetWnrOnOffCmd(flow, (Integer) flow.getParameter().get("KEY_HA_WNR_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetWnrOnOff-end");
    }

    public final void getSidetoneBeamformingSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetSidetoneBeamformingSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doGetSidetoneBeamformingSettingCmd(flow);

        logger7.d(logTag7, "function = " + "doGetSidetoneBeamformingSetting-end");
    }

    /**
     * Prefixes the reason with "FAIL: " and reports STATUS_FAIL. For example, "timeout" becomes
     * "FAIL: timeout".
     */
    public final boolean reportFail(FlowObj flow, String failReason) {
        String fail = "FAIL: ";
        fail += failReason;

        return this.performResult(flow, LorvevelStatusCode.STATUS_FAIL, fail);
    }

    /**
     * Prefixes the reason with "CANCEL: " and reports STATUS_CANCEL. For example, the capability
     * message becomes "CANCEL: Device does not support this API.". Both the unsupported-feature
     * checks and the bad-index checks use this.
     */
    public final boolean rejectUnsupported(FlowObj flow ,String unsupported) {
        String errorStr = "CANCEL: " + unsupported;
        return this.performResult(flow, LorvevelStatusCode.STATUS_CANCEL, errorStr);
    }


    public final void getSidetoneRunningSpecificModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetSidetoneRunningSpecificModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // The sidetone max mode count is requested before the sidetone mode index, in the same
        // order as the HA variant.
        this.doGetSidetoneLevelModeMaxCountCmd(flow); /* Get sidetone max mode count */
        this.doGetSidetoneModeIndexCmd(flow); /* Get sidetone mode index */

        logger7.d(logTag7, "function = " + "doGetSidetoneRunningSpecificModeSetting-end");
    }

    @Override
    public final void getAEASetting(@Nullable  LorvevelDeviceListener listener) {
        // The flow is queued on the SDK, and processFlow later runs doGetAeaSetting through the
        // execution set below. Read results are reported through performReadResult.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_AEA_SETTING,
                LorvevelMessageID.HA_AEA_SETTING,
                listener);
        flow.setExecution(this::doGetAeaSetting);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }

    @Override
    public final LorvevelHaMgr getLorvevelHaMgr() {
        return haMgr;
    }

    @Override
    public final void getAudiogramInfo(@Nullable  LorvevelDeviceListener listener) {
        // This uses the same queued pattern as the other public getters: the execution and the
        // update callback must both be set before addFlow.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUDIOGRAM_INFO,
                LorvevelMessageID.HA_AUDIOGRAM_INFO,
                listener);
        flow.setExecution(this::doGetHaAudiogramInfo);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }


    @Override
    public final void getAfcSetting(@Nullable  LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_AFC_SETTING,
                LorvevelMessageID.HA_AFC_SETTING,
                listener);
        flow.setExecution(this::doGetAfcSetting);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }

    @Override
    public final void getBeamformingSetting(@Nullable  LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_BEAMFORMING_SETTING,
                LorvevelMessageID.HA_BEAMFORMING_SETTING,
                listener);
        flow.setExecution(this::doGetBeamformingSetting);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }


    public final LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public final void getHaCoarseUserEQInfo(@Nullable  LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_COARSE_USER_EQ_SETTING,
                LorvevelMessageID.HA_COARSE_EQ_INFO,
                listener);
        flow.setExecution(this::doGetHaCoarseUserEQSetting);
        flow.setUpdate((s, m)->
        { this.performReadResult(s, m); });
        this.sdk.addFlow(flow);
    }


}
