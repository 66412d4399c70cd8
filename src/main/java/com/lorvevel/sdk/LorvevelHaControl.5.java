package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaEQBand;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableMaxCount;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableNode;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds hearing-aid config commands as HaStage objects and sends them through haMgr. Each reply
 * is turned into a result or a failure on the given FlowObj. A GET reads values from the reply's
 * data array, while a SET reports back the values it was asked to write.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public LorvevelSDK sdk;
    public LorvevelConnector connector;
    public LorvevelHaMgr haMgr;

    /**
     * This cached setting is filled in across several replies (volume index and volume sync
     * switch) and returned as a single object.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;
    /**
     * This field is written by the EQ gain reply and completed by the EQ switch reply. It is
     * shared by the fine, coarse and compensation result paths.
     */
    private LorvevelHaUserEQSetting mLorvevelHaUserEQSetting;

    private void doSetHearThroughModeCmd(FlowObj flowObj, int hearThroughModeIndex) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setHearThroughModeCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");

        setHearThroughModeCmd.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_MODE.getValue());
        // The mode index goes in byte 0 and is truncated to its low 8 bits. The remaining four
        // bytes are zero padding that completes the 5-byte payload.
        setHearThroughModeCmd.setRequestArray("data", new byte[] {(byte) hearThroughModeIndex, 0x00, 0x00, 0x00, 0x00});
        setHearThroughModeCmd.onSendCompletion((byte status, HaStage response) -> {
            try {
                // The result echoes the requested index, not a value read from the reply.
                this.performResult(flowObj, status, hearThroughModeIndex);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setHearThroughModeCmd);
    }

    private void doGetVividPtModeCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtModecmd = new HaStage(haMgr, currentContext, "GET_HA_CONFIG");
        getVividPtModecmd.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_MODE.getValue());
        getVividPtModecmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] gainTable = response.getResponseArray("data");
                // The first data byte is a signed Java byte, so raw values above 127 come through
                // as negative ints.
                int mode = gainTable[0];
                this.performResult(flowObj, status,mode);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(getVividPtModecmd);
    }

    private void doGetVividPtLdnrSettingCmd(FlowObj flowObj){
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtLdnr = new HaStage(haMgr,currentContext,"GET_HA_CONFIG");
        getVividPtLdnr.setRequestUInt16("config_type",(short)ConfigType.VIVIDPT_LDNR_SWITCH.getValue());
        getVividPtLdnr.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] gainTable = response.getResponseArray("data");
                // Only byte 0 of the reply is read. Any non-zero value counts as enabled to the
                // caller only if the caller treats it that way, since the raw value is passed
                // through.
                int ldnrEnabled = gainTable[0];
                this.performResult(flowObj,status,ldnrEnabled);
            }catch (Exception e){
                this.logger7.e(e);
                this.reportFail(flowObj,e.getMessage());
            }
        });
        haMgr.sendCmd(getVividPtLdnr);
    }

    private void doGetVividPtAfcSettingCmd(FlowObj flowObj){
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtLdnr = new HaStage(haMgr,currentContext,"GET_HA_CONFIG");
        getVividPtLdnr.setRequestUInt16("config_type",(short)ConfigType.VIVIDPT_AFC_SWITCH.getValue());
        getVividPtLdnr.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] gainTable = response.getResponseArray("data");
                int afcEnabled = gainTable[0];
                this.performResult(flowObj,status,afcEnabled);
            }catch (Exception e){
                this.logger7.e(e);
                this.reportFail(flowObj,e.getMessage());
            }
        });
        haMgr.sendCmd(getVividPtLdnr);
    }

    private void doGetTuningModeStatusCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getTuningModeCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");

        getTuningModeCmd.setRequestUInt16("config_type", (short) ConfigType.HA_HEARINGTUNINGMODE_SWITCH.getValue());

        getTuningModeCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] tuningMode = response.getResponseArray("data");
                // Bit 0 of the single status byte is the hear-through enable and bit 1 is the pm
                // flag. Example: 0x02 gives hea = 0 and pm = 1; 0x03 gives both 1.
                byte hearthroughModeEnable = tuningMode[0];
                byte pmStatus = (byte) (tuningMode[0] >> 1);
                int hea = ((int) (hearthroughModeEnable & 0x01 ) > 0) ? 1 : 0;
                int pm = ((int) (pmStatus & 0x01) > 0) ? 1 : 0;
                LorvevelHaStatus LorvevelHaStatus = new LorvevelHaStatus(hea, pm);
                this.performResult(flowObj, status, LorvevelHaStatus);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getTuningModeCmd);
    }

    private void doGetUserEQGainCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getUserEQGainCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");

        getUserEQGainCmd.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_GAIN.getValue());

        getUserEQGainCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                int postGain = 0;
                byte[] gainTable = response.getResponseArray("data");

                // Left channel: overall at 0, bands at 1..50; right channel: overall at 51, bands at 52..101
                HashMap<Integer, Integer> leftBands = new HashMap<>();
                HashMap<Integer, Integer> rightBands = new HashMap<>();
                for (int index = 0; index < 50; index++) {
                    // Band keys are frequencies spaced 250 apart, from 0 up to 49 * 250 = 12250.
                    // The reply must hold at least 102 bytes (indices 0..101), or the
                    // out-of-bounds exception becomes reportFail.
                    leftBands.put(index * 250, (int)gainTable[index + 1]);
                    rightBands.put(index * 250, (int)gainTable[index + 52]);
                }
                LorvevelHaUserEQPayload mLorvevelHaUserEQLeftChannelPayload = new LorvevelHaUserEQPayload(gainTable[postGain], leftBands);
                LorvevelHaUserEQPayload mLorvevelHaUserEQRightChannelPayload = new LorvevelHaUserEQPayload(gainTable[51], rightBands);
                // This command never calls performResult; it only caches the parsed gains in
                // mLorvevelHaUserEQSetting, and doGetUserEQSwitchCmd reads that cache later. If the
                // switch reply is handled before this one has stored a setting, the field is null
                // there, and the resulting exception is reported as a failure.
                this.mLorvevelHaUserEQSetting = new LorvevelHaUserEQSetting(false, mLorvevelHaUserEQLeftChannelPayload, false, mLorvevelHaUserEQRightChannelPayload);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getUserEQGainCmd);
    }

    private void doGetUserEQSwitchCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getUserEQGainCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getUserEQGainCmd.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_SWITCH.getValue());

        getUserEQGainCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] switchTable = response.getResponseArray("data");
                byte leftSwitch = (byte) (switchTable[0] & 0x01);
                // Bit 0 is the left switch and bit 1 is the right. Example: 0x02 gives left off
                // and right on; 0x03 gives both on.
                byte rightSwitch = (byte) ((switchTable[0] >> 1) & 0x01);

                // This mutates the setting cached by doGetUserEQGainCmd, so the gains come from
                // that earlier reply and only the on/off flags come from this one.
                this.mLorvevelHaUserEQSetting.setLeftOnOff((leftSwitch != 0));
                this.mLorvevelHaUserEQSetting.setRightOnOff((rightSwitch != 0));

                // The same switch reply serves three message IDs. For any other ID, no result or
                // failure is reported for this flow.
                if(flowObj.getMsgID() == LorvevelMessageID.HA_EQ_INFO) {
                    this.performResult(flowObj, status,   this.mLorvevelHaUserEQSetting  );
                } else if (flowObj.getMsgID() == LorvevelMessageID.HA_COARSE_EQ_INFO) {
                    HashMap<Integer, Integer> newLeftBands = haMgr.convertGain50to16(this.mLorvevelHaUserEQSetting.getLeftBand().getBands());
                    HashMap<Integer, Integer> newRightBands = haMgr.convertGain50to16(this.mLorvevelHaUserEQSetting.getRightBand().getBands());

                    // convertGain50to16 signals failure with null. Failing here keeps a partial
                    // coarse setting from being built.
                    if (newLeftBands == null || newRightBands == null) {
                        logger7.d(logTag7, new StringBuilder().append("error = ").append("coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.").toString());
                        this.reportFail(flowObj,
                                new StringBuilder().append("coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.").toString());
                        return;
                    }

                    int idx = 0;
                    // Exactly 16 slots are allocated. More than 16 converted bands overflow the
                    // array and end in reportFail. Fewer than 16 leave the trailing slots null.
                    LorvevelHaEQBand[] sortNewLeftBands = new LorvevelHaEQBand[16];
                    LorvevelHaEQBand[] sortNewRightBands = new LorvevelHaEQBand[16];
                    // The TreeMap orders bands by ascending frequency key, so the arrays below are
                    // sorted whatever order the HashMap gave.
                    TreeMap<Integer, Integer> leftTree = new TreeMap<>();
                    leftTree.putAll(newLeftBands);
                    TreeMap<Integer, Integer> rightTree = new TreeMap<>();
                    rightTree.putAll(newRightBands);
                    for (Map.Entry<Integer, Integer> entry : leftTree.entrySet()) {
                        sortNewLeftBands[idx ++] = new LorvevelHaEQBand(entry.getKey(), entry.getValue());
                    }
                    idx = 0;
                    for (Map.Entry<Integer, Integer> entry : rightTree.entrySet()) {
                        sortNewRightBands[idx ++] = new LorvevelHaEQBand(entry.getKey(), entry.getValue());
                    }



                    LorvevelHaCoarseUserEQPayload newLeftChannel = new LorvevelHaCoarseUserEQPayload(
                            this.mLorvevelHaUserEQSetting.getLeftBand().getOverall(),
                            sortNewLeftBands);

                    LorvevelHaCoarseUserEQPayload newRightChannel = new LorvevelHaCoarseUserEQPayload(
                            this.mLorvevelHaUserEQSetting.getRightBand().getOverall(),
                            sortNewRightBands);

                    LorvevelHaCoarseUserEQSetting coarseUserEQSetting = new LorvevelHaCoarseUserEQSetting(
                            this.mLorvevelHaUserEQSetting.getLeftOnOff(),
                            newLeftChannel,
                            this.mLorvevelHaUserEQSetting.getRightOnOff(),
                            newRightChannel);

                    LorvevelHaCoarseUserEQInfo mLorvevelHaCoarseUserEQSetting = new LorvevelHaCoarseUserEQInfo(coarseUserEQSetting);

                    this.performResult(flowObj, status,   mLorvevelHaCoarseUserEQSetting  );
                } else if (flowObj.getMsgID() == LorvevelMessageID.HA_COMPENSATION_INFO) {
                    this.performResult(flowObj, status,
                            (LorvevelHaCompensationInfo) flowObj.getParameter().get("KEY_HA_COMPENSATION_INFO"));
                }
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getUserEQGainCmd);
    }

    private void doGetWnrOnOffCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getWnrOnOffCmd = new HaStage(haMgr, currentContext, "GET_HA_CONFIG");
        getWnrOnOffCmd.setRequestUInt16("config_type", (short) ConfigType.HA_WNR_SWITCH.getValue());

        getWnrOnOffCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] wrnSwitchConfig = response.getResponseArray("data");
                // The raw first byte is reported as the switch value without being reduced to 0 or
                // 1.
                int wrnSwitch = wrnSwitchConfig[0];
                this.performResult(flowObj, status, wrnSwitch);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getWnrOnOffCmd);
    }

    private void doGetVolumeIndexCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVolumeLevelCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVolumeLevelCmd.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_INDEX.getValue());

        getVolumeLevelCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] volumeLevelConfig = response.getResponseArray("data");
                // Byte 0 is the AAC volume index and byte 1 the LC3 one. A reply shorter than 2
                // bytes fails through the catch below.
                byte aacVolumeLevelValue = volumeLevelConfig[0];
                byte lc3VolumeLevelValue = volumeLevelConfig[1];

                // The cached setting object is updated in place and then returned, so callers
                // holding an earlier result see it change. It must already exist, or the exception
                // turns into reportFail.
                this.mLorvevelHaVolumeLevelSetting.setVolumeIndex(aacVolumeLevelValue, lc3VolumeLevelValue);
                this.performResult(flowObj, status, this.mLorvevelHaVolumeLevelSetting);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getVolumeLevelCmd);
    }

    private void doGetVolumeSyncSwitchCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVolumeSyncSwitchCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVolumeSyncSwitchCmd.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_SYNC_SWITCH.getValue());

        getVolumeSyncSwitchCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] volumeSyncSwitchConfig = response.getResponseArray("data");
                boolean volumeSyncSwitchOnOff = (volumeSyncSwitchConfig[0] != 0);
                // This only updates the cached volume setting. It reports no result and, on error,
                // only logs, so the flow gets its answer from another command, such as the volume
                // index one that returns this same object.
                this.mLorvevelHaVolumeLevelSetting.setVolumeSyncSwitchOnOff(volumeSyncSwitchOnOff);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        this.haMgr.sendCmd(getVolumeSyncSwitchCmd);
    }

    private void doSetAeaSettingCmd(FlowObj flowObj, boolean optEnable, boolean gainValueEnable, int optNoiseGateValue, int optGainValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setAeaSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setAeaSettingCmd.setRequestUInt16("config_type", (short) ConfigType.HA_AEA_CONFIGURATION.getValue());

        // Byte 0: bit 0 enable, bit 1 gain value enable, bits 2+ noise gate value; byte 1: gain value
        byte[] aeaSettingConfig = new byte[] {0x00, 0x00, 0x00};
        // The noise gate value is shifted by 2 before the byte cast, so only its low 6 bits
        // survive. Example: enable true, gain enable false, noise gate 3 gives 1 | 0 | (3 << 2) =
        // 0x0D.
        aeaSettingConfig[0] = (byte) ((optEnable ? 1 : 0) | ((gainValueEnable ? 1 : 0) << 1) | ((optNoiseGateValue) << 2));
        // Only the low 8 bits of the gain are sent. For example, -1 goes out as 0xFF.
        aeaSettingConfig[1] = (byte)(optGainValue & 0xff);
        aeaSettingConfig[2] = (byte) 0;
        setAeaSettingCmd.setRequestArray("data", aeaSettingConfig);

        setAeaSettingCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                // The reported setting echoes the requested values, not values read back from the
                // device.
                LorvevelHaAEASetting setting = new LorvevelHaAEASetting(
                        optEnable,
                        gainValueEnable,
                        optNoiseGateValue,
                        optGainValue);
                this.performResult(flowObj, status,
                        setting);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setAeaSettingCmd);
    }

    private void doRestoreSidetoneSettingCmd(FlowObj flowObj, int restoreValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage restoreConfig = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        restoreConfig.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_RESTORE_SETTING.getValue());
        // The restore value is sent as a single byte, so only its low 8 bits reach the device.
        restoreConfig.setRequestArray("data", new byte[] {(byte) restoreValue});
        restoreConfig.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                this.performResult(flowObj, status, restoreValue);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(restoreConfig);
    }

    private void doRestoreSettingCmd(FlowObj flowObj, int ResoreValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage ResoreChangeEQPresetCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        ResoreChangeEQPresetCmd.setRequestUInt16("config_type", (short) ConfigType.HA_RESTORE_SETTING.getValue());
        // As with the sidetone restore, only the low 8 bits of the value are sent, and the same
        // value is echoed back as the result.
        ResoreChangeEQPresetCmd.setRequestArray("data", new byte[]{(byte) ResoreValue});

        ResoreChangeEQPresetCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                this.performResult(flowObj, status, ResoreValue);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(ResoreChangeEQPresetCmd);
    }

    private void doGetVividPtGainTableMaxCountCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtGainTableMaxCountCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVividPtGainTableMaxCountCmd.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_GAINTABLE_MAXCOUNT.getValue());

        getVividPtGainTableMaxCountCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] vividPtGainTableMaxCountConfig = response.getResponseArray("data");
                // Byte 0 is the default max count and byte 1 the custom4 max count.
                byte vividPtGainTableDefaultMaxCountValue = vividPtGainTableMaxCountConfig[0];
                byte vividPtGainTableCustom4MaxCountValue = vividPtGainTableMaxCountConfig[1];
                LorvevelVividPtGainTableMaxCount vividPtGainTableMaxCount = new LorvevelVividPtGainTableMaxCount(vividPtGainTableDefaultMaxCountValue, vividPtGainTableCustom4MaxCountValue);
                this.performResult(flowObj, status, vividPtGainTableMaxCount);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getVividPtGainTableMaxCountCmd);
    }

    private void doGetVividPtGainTableCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtGainTableCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVividPtGainTableCmd.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_GAINTABLE_INDEX.getValue());

        getVividPtGainTableCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] vividPtGainTableConfig = response.getResponseArray("data");
                int vividPtGainTableTypeIndex;
                byte vividPtGainTableType;
                byte vividPtGainTableGainSelectedByteValue;
                int vividPtGainTableGainSelectedIndex;
                byte vividPtGainTableGainMinValue;
                int vividPtGainTableGainMinIndex;
                byte vividPtGainTableGainMaxValue;
                int vividPtGainTableGainMaxIndex;
                LorvevelVividPtGainTableNode vividPtGainTableCustom1Node = null;
                LorvevelVividPtGainTableNode vividPtGainTableCustom2Node = null;
                LorvevelVividPtGainTableNode vividPtGainTableCustom4Node = null;
                // Each entry is 4 bytes: type, selected gain, min gain, max gain
                for (int i=0; (i * 4) < vividPtGainTableConfig.length; i++) {
                    vividPtGainTableTypeIndex = (i) * 4;
                    vividPtGainTableGainSelectedIndex = vividPtGainTableTypeIndex + 1;
                    vividPtGainTableGainMinIndex = vividPtGainTableGainSelectedIndex + 1;
                    vividPtGainTableGainMaxIndex = vividPtGainTableGainMinIndex + 1;
                    vividPtGainTableType = vividPtGainTableConfig[vividPtGainTableTypeIndex];
                    vividPtGainTableGainSelectedByteValue = vividPtGainTableConfig[vividPtGainTableGainSelectedIndex++];
                    vividPtGainTableGainMinValue = vividPtGainTableConfig[vividPtGainTableGainMinIndex];
                    vividPtGainTableGainMaxValue = vividPtGainTableConfig[vividPtGainTableGainMaxIndex];
                    LorvevelVividPtGainTableNode  vividPtGainTableNode = new LorvevelVividPtGainTableNode(vividPtGainTableGainSelectedByteValue, vividPtGainTableGainMinValue, vividPtGainTableGainMaxValue);
                    // Type 1 maps to custom1, type 2 to custom2, and every other type to custom4.
                    // A later entry with the same type replaces an earlier one, and types that
                    // never appear stay null in the result.
                    if (vividPtGainTableType == 1) {
                        vividPtGainTableCustom1Node = vividPtGainTableNode;
                    } else if (vividPtGainTableType == 2) {
                        vividPtGainTableCustom2Node = vividPtGainTableNode;
                    } else {
                        vividPtGainTableCustom4Node = vividPtGainTableNode;
                    }
                }
                LorvevelVividPtGainTable vividPtGainTable = new LorvevelVividPtGainTable(vividPtGainTableCustom1Node, vividPtGainTableCustom2Node, vividPtGainTableCustom4Node);
                this.performResult(flowObj, status,
                        vividPtGainTable);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });

        this.haMgr.sendCmd(getVividPtGainTableCmd);
    }

    private void doSetBeamformingSettingCmd(FlowObj flowObj, boolean leftOnOff, boolean rightOnOff) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setBeamformingSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setBeamformingSettingCmd.setRequestUInt16("config_type", (short) ConfigType.BEAMFORMING_SETTINGS.getValue());

        byte[] BeamformingConfig = new byte[] {0x00};
        // Bit 0 carries the left switch and bit 1 the right. Example: left on and right off gives
        // 0x01; both on gives 0x03.
        BeamformingConfig[0] = (byte) ((leftOnOff ? 1 : 0) | ((rightOnOff ? 1 : 0) << 1));
        setBeamformingSettingCmd.setRequestArray("data",BeamformingConfig);
        setBeamformingSettingCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                LorvevelBeamformingSetting beamformingSetting = new LorvevelBeamformingSetting(leftOnOff, rightOnOff);
                this.performResult(flowObj, status, beamformingSetting);
            } catch (Exception e){
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setBeamformingSettingCmd);
    }

    private void doSetAfcSettingCmd(FlowObj flowObj, boolean optEnable, boolean gainValueEnable) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setAfcSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setAfcSettingCmd.setRequestUInt16("config_type", (short) ConfigType.HA_AFC_CONFIG.getValue());

        byte[] afcSettingConfig = new byte[] {0x00};
        // Bit 0 is the enable flag and bit 1 the gain value enable, packed into the single payload
        // byte. Example: false, true gives 0x02.
        afcSettingConfig[0] = (byte) ((optEnable ? 1 : 0) | ((gainValueEnable ? 1 : 0) << 1));
        setAfcSettingCmd.setRequestArray("data",afcSettingConfig);

        setAfcSettingCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                // The reported AFC setting is built from the requested flags, not parsed from the
                // reply.
                LorvevelHaAfcSetting AfcSetting = new LorvevelHaAfcSetting(optEnable, gainValueEnable);
                this.performResult(flowObj, status,
                         AfcSetting);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setAfcSettingCmd);
    }

    private void doSetAudiogramCmd(FlowObj flowObj, HashMap<Integer, Integer> audioGram, AgentPartnerEnum agentPartner) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();

        // This writes an NV key rather than an HA config. The agentPartner argument selects which
        // side receives it.
        HaStage setAudihgramCmd = new HaStage(this.haMgr, currentContext, "UPDATE_NVKEY_RESP_NVID", agentPartner );
        setAudihgramCmd.setRequestUInt16("nvkey_id", (short) 0xEF60);
        // The TreeMap sorts entries by ascending frequency, so the payload order does not depend
        // on the caller's map.
        TreeMap<Integer, Integer> sortAudioGram = new TreeMap<>();
        sortAudioGram.putAll(audioGram);
        // Each entry is 7 bytes: marker 1, frequency * 100 (4 bytes), gain * 100 (2 bytes)
        byte[] audioGramByte = new byte[7 * audioGram.size()];
        int index = 0;
        for (Map.Entry<Integer, Integer> entry : sortAudioGram.entrySet()) {
            // Frequency and gain are scaled by 100 before encoding. Example: 1000 and 25 become
            // 100000 and 2500.
            byte[] frequency = Converter.intToBytes(entry.getKey()*100);
            // The scaled gain is cast to short, so gains above 327 or below -327 wrap around. For
            // example, 328 * 100 = 32800 does not fit.
            byte[] gain = Converter.shortToBytes((short)(entry.getValue()*100));
            audioGramByte[(index)*7] = (byte)1;
            audioGramByte[(index)*7+1] = frequency[0];
            audioGramByte[(index)*7+2] = frequency[1];
            audioGramByte[(index)*7+3] = frequency[2];
            audioGramByte[(index)*7+4] = frequency[3];
            audioGramByte[(index)*7+5] = gain[0];
            audioGramByte[(index)*7+6] = gain[1];
            index++;
        }
        setAudihgramCmd.setRequestArray("payload", audioGramByte);

        setAudihgramCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                // No data is returned on success. Only the completion status reaches the caller.
                this.performResult(flowObj, status, null);
            } catch (Exception e) {
                this.logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setAudihgramCmd);
    }
}
