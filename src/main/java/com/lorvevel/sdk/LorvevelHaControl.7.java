package com.lorvevel.sdk;

import android.content.Context;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaEQBand;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableNode;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public LorvevelConnector connector;
    private int mRunningModeIndex;
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;
    private LorvevelHaUserEQSetting mLorvevelHaUserEQSetting;
    public LorvevelSDK sdk;
    public LorvevelHaMgr haMgr;

    private void doSetSpecificModeTableCmd(FlowObj flow, LorvevelHaSpecificModeSetting setting) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        final int index = setting.getIndex();
        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPECIFIC_MODE_TABLE.getValue());

        byte[] data = new byte[4];
        data[0] = (byte) index;
        data[1] = (byte) 0x00;
        // data[1]: per-side MFA, low cut and INR switches plus NR and beamforming bits
        data[1] |= setting.getTable().getLeftMFAOnOff() ? (byte) 0x01 : (byte) 0x00;
        data[1] |= setting.getTable().getRightMFAOnOff() ? (byte) 0x02 : (byte) 0x00;
        data[1] |= setting.getTable().getLeftLowCutOnOff() ? (byte) 0x04 : (byte) 0x00;
        data[1] |= setting.getTable().getRightLowCutOnOff() ? (byte) 0x08 : (byte) 0x00;
        data[1] |= setting.getTable().getNROnOff() ? (byte) 0x10 : (byte) 0x00;
        data[1] |= setting.getTable().getBeamformingOnOff() ? (byte) 0x20 : (byte) 0x00;
        data[1] |= setting.getTable().getLeftInrOnOff() ? (byte) 0x40 : (byte) 0x00;
        data[1] |= setting.getTable().getRightInrOnOff() ? (byte) 0x80 : (byte) 0x00;

        data[2] = (byte) (setting.getTable().getNRLevel() & 0x00ff);

        data[3] = (byte) 0x00;

        stage.setRequestArray("data", data);


        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                LorvevelHaSpecificModeSetting resultSetting = new LorvevelHaSpecificModeSetting(index, setting.getTable(), index == control.mRunningModeIndex ? 1 : 0);
                List<LorvevelHaSpecificModeSetting> resultSettings = new LinkedList<LorvevelHaSpecificModeSetting>();
                resultSettings.add(resultSetting);

                // notify
                performResult(flow, resultCode, resultSettings);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVolumeIndexCmd(FlowObj flow, int left, int right) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_INDEX.getValue());
        stage.setRequestArray("data", new byte[]{(byte) left, (byte) right});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                control.mLorvevelHaVolumeLevelSetting.setVolumeIndex(left, right);
                LorvevelHaVolumeLevelSetting resultSetting = new LorvevelHaVolumeLevelSetting(-1,-1,-1);
                resultSetting.setLevelIndex(control.mLorvevelHaVolumeLevelSetting.getLeftLevelIndex(), control.mLorvevelHaVolumeLevelSetting.getRightLevelIndex());
                resultSetting.setVolumeIndex(control.mLorvevelHaVolumeLevelSetting.getLeftVolumeIndex(), control.mLorvevelHaVolumeLevelSetting.getRightVolumeIndex());
                resultSetting.setLevelSyncSwitchOnOff(control.mLorvevelHaVolumeLevelSetting.getLevelSyncSwitchOnOff());
                resultSetting.setVolumeSyncSwitchOnOff(control.mLorvevelHaVolumeLevelSetting.getVolumeSyncSwitchOnOff());

                // notify
                performResult(flow, resultCode, resultSetting);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVolumeSyncSwitchCmd(FlowObj flow, boolean onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_SYNC_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                control.mLorvevelHaVolumeLevelSetting.setVolumeSyncSwitchOnOff(onOff);

                // no information to notify
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetUserEQGainCmd(final FlowObj flow, int leftOverll, final HashMap<Integer, Integer> leftBands, int rightOverll, final HashMap<Integer, Integer> rightBands) {

        String stageName = "SET_HA_CONFIG";
        Context context = this.connector.getLorvevelLinker().getContext();
        final HaStage stage = new HaStage(this.haMgr, context, stageName);

        stage.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_GAIN.getValue());

        byte[] data = new byte[102];
        data[0] = (byte) leftOverll;
        for (Map.Entry<Integer, Integer> entry : leftBands.entrySet()) {
            data[(int)(entry.getKey() / 250) + 1] = entry.getValue().byteValue();
        }
        data[51] = (byte) rightOverll;
        for (Map.Entry<Integer, Integer> entry : rightBands.entrySet()) {
            data[(int) (entry.getKey() / 250) + 52] = entry.getValue().byteValue();
        }
        stage.setRequestArray("data", data);
        LorvevelHaControl control = this;
        // handle response
        stage.onSendCompletion((resultCode, stg) -> {
            try {
                final LorvevelHaUserEQPayload leftPayload = new LorvevelHaUserEQPayload(leftOverll,leftBands);
                final LorvevelHaUserEQPayload rightPayload = new LorvevelHaUserEQPayload(rightOverll,rightBands);
                LorvevelHaUserEQSetting userEQSetting = new LorvevelHaUserEQSetting(false,leftPayload,false, rightPayload);
                control.mLorvevelHaUserEQSetting = userEQSetting;

            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }

        });

        this.haMgr.sendCmd(stage);

    }

    private void doSetUserEQSwitchCmd(FlowObj flow, boolean leftOn, boolean rightOn) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_SWITCH.getValue());

        byte[] data = new byte[]{(byte) 0x00};
        data[0] |= leftOn ? (byte)0x01 : (byte)0x00;
        data[0] |= rightOn ? (byte)0x02 : (byte)0x00;
        stage.setRequestArray("data", data);

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                control.mLorvevelHaUserEQSetting.setLeftOnOff(leftOn);
                control.mLorvevelHaUserEQSetting.setRightOnOff(rightOn);

                if (flow.getMsgID() == LorvevelMessageID.HA_EQ_INFO) {

                    // notify
                    performResult(flow, resultCode, control.mLorvevelHaUserEQSetting);

                } else if (flow.getMsgID() == LorvevelMessageID.HA_COARSE_EQ_INFO) {

                    // convert for left
                    HashMap<Integer, Integer> leftEQ50BandHashMap = control.haMgr.convertGain50to16(control.mLorvevelHaUserEQSetting.getLeftBand().getBands());
                    // convert for right
                    HashMap<Integer, Integer> rightEQ50BandHashMap = control.haMgr.convertGain50to16(control.mLorvevelHaUserEQSetting.getRightBand().getBands());

                    // convert error
                    if (leftEQ50BandHashMap == null || rightEQ50BandHashMap == null) {
                        control.logger7.d(control.logTag7, "error = " + "coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.");
                        control.reportFail(flow, "coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.");
                        return;
                    }

                    // transform to arrays sorted by frequency
                    LorvevelHaEQBand[] leftEQ16BandArray = new LorvevelHaEQBand[16];
                    LorvevelHaEQBand[] rightEQ16BandArray = new LorvevelHaEQBand[16];

                    TreeMap<Integer, Integer> treeMapLeftBand = new TreeMap<Integer, Integer>();
                    treeMapLeftBand.putAll(leftEQ50BandHashMap);
                    TreeMap<Integer, Integer> treeMapRightBand = new TreeMap<Integer, Integer>();
                    treeMapRightBand.putAll(rightEQ50BandHashMap);

                    int j = 0, k = 0;
                    for (Map.Entry<Integer, Integer> entry : treeMapLeftBand.entrySet()) {
                        LorvevelHaEQBand coarseUserEQBand = new LorvevelHaEQBand(entry.getKey(), entry.getValue());
                        leftEQ16BandArray[j] = coarseUserEQBand;
                        j++;
                    }
                    for (Map.Entry<Integer, Integer> entry : treeMapRightBand.entrySet()) {
                        LorvevelHaEQBand coarseUserEQBand = new LorvevelHaEQBand(entry.getKey(), entry.getValue());
                        rightEQ16BandArray[k] = coarseUserEQBand;
                        k++;
                    }

                    // parse LeftPayload
                    LorvevelHaCoarseUserEQPayload leftPayload = new LorvevelHaCoarseUserEQPayload(control.mLorvevelHaUserEQSetting.getLeftBand().getOverall(), leftEQ16BandArray);
                    // parse RightPayload
                    LorvevelHaCoarseUserEQPayload rightPayload = new LorvevelHaCoarseUserEQPayload(control.mLorvevelHaUserEQSetting.getRightBand().getOverall(), rightEQ16BandArray);
                    // parse
                    LorvevelHaCoarseUserEQSetting userEQSetting;
                    userEQSetting = new LorvevelHaCoarseUserEQSetting(control.mLorvevelHaUserEQSetting.getLeftOnOff(), leftPayload, control.mLorvevelHaUserEQSetting.getRightOnOff(), rightPayload);

                    // notify
                    performResult(flow, resultCode, new LorvevelHaCoarseUserEQInfo(userEQSetting));

                } else if (flow.getMsgID() == LorvevelMessageID.HA_COMPENSATION_INFO) {

                    LorvevelHaCompensationInfo compensationInfo = (LorvevelHaCompensationInfo) flow.getParameter().get("KEY_HA_COMPENSATION_INFO");

                    // notify
                    performResult(flow, resultCode, compensationInfo);
                }

            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }


    private void doSetWnrOnOffCmd(FlowObj flow, int onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_WNR_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) onOff});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, onOff);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetSidetoneVolumeIndexCmd(FlowObj flow, int left, int right) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_VOLUME_INDEX.getValue());
        stage.setRequestArray("data", new byte[]{(byte) left, (byte) right});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                control.mLorvevelSidetoneVolumeLevelSetting.setVolumeIndex(left, right);
                LorvevelHaVolumeLevelSetting resultSetting = new LorvevelHaVolumeLevelSetting(-1,-1,-1);
                resultSetting.setLevelIndex(control.mLorvevelSidetoneVolumeLevelSetting.getLeftLevelIndex(), control.mLorvevelSidetoneVolumeLevelSetting.getRightLevelIndex());
                resultSetting.setVolumeIndex(control.mLorvevelSidetoneVolumeLevelSetting.getLeftVolumeIndex(), control.mLorvevelSidetoneVolumeLevelSetting.getRightVolumeIndex());
                resultSetting.setLevelSyncSwitchOnOff(control.mLorvevelSidetoneVolumeLevelSetting.getLevelSyncSwitchOnOff());
                resultSetting.setVolumeSyncSwitchOnOff(control.mLorvevelSidetoneVolumeLevelSetting.getVolumeSyncSwitchOnOff());

                // notify
                performResult(flow, resultCode, resultSetting);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetSidetoneVolumeSyncSwitchCmd(FlowObj flow, boolean onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_VOLUME_SYNC_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                control.mLorvevelSidetoneVolumeLevelSetting.setVolumeSyncSwitchOnOff(onOff);

                // no information to notify
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetTestModeStatusCmd(FlowObj flow, int testMode) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MPTESTMODE_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) testMode});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, testMode);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetTuningModeStatusCmd(FlowObj flow, int leftTuningMode, int rightTuningMode) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_HEARINGTUNINGMODE_SWITCH.getValue());

        byte[] data = new byte[]{(byte) 0x00};
        data[0] |= leftTuningMode == 0 ? (byte) 0x00 : (byte) 0x01;
        data[0] |= rightTuningMode == 0 ? (byte) 0x00 : (byte) 0x02;
        stage.setRequestArray("data", data);

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                LorvevelHaStatus status = new LorvevelHaStatus(leftTuningMode, rightTuningMode);

                // notify
                performResult(flow, resultCode, status);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetSidetoneWnrOnOffCmd(FlowObj flow, int onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_WNR_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) onOff});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, onOff);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetSidetoneSwitchOnOffCmd(FlowObj flow, int onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) onOff});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, onOff);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVividPtModeCmd(FlowObj flow, int mode) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_MODE.getValue());
        stage.setRequestArray("data", new byte[]{(byte) mode});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, mode);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVividPtAfcSettingCmd(FlowObj flow, int onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_AFC_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) onOff});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {
            // sync result parameter
            try {
                performResult(flow, resultCode, onOff);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVividPtLdnrSettingCmd(FlowObj flow, int onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_LDNR_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) onOff});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {

                // notify
                performResult(flow, resultCode, onOff);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

    private void doSetVividPtGainTableCmd(FlowObj flow, int indexMode, int gainTableIndex0, int gainTableIndex1, int gainTableIndex2) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_GAINTABLE_INDEX.getValue());
        stage.setRequestArray("data", new byte[]{(byte) indexMode, (byte) gainTableIndex0, (byte) gainTableIndex1, (byte) gainTableIndex2});

        LorvevelHaControl control = this;
        // handle complete event
        stage.onSendCompletion((resultCode, stg) -> {

            // sync result parameter
            try {
                LorvevelVividPtGainTableNode gainTableNode0 = null;
                LorvevelVividPtGainTableNode gainTableNode1 = null;
                LorvevelVividPtGainTableNode gainTableNode2 = null;
                LorvevelVividPtGainTableNode gainTableNode = new LorvevelVividPtGainTableNode(gainTableIndex0, gainTableIndex1, gainTableIndex2);
                if (indexMode == 1) {
                    gainTableNode0 = gainTableNode;
                } else if (indexMode == 2) {
                    gainTableNode1 = gainTableNode;
                } else {
                    gainTableNode2 = gainTableNode;
                }
                LorvevelVividPtGainTable gainTable = new LorvevelVividPtGainTable(gainTableNode0, gainTableNode1, gainTableNode2);

                // notify
                performResult(flow, resultCode, gainTable);
            } catch (Exception e) {
                control.logger7.e(e);
                control.reportFail(flow, e.getMessage());
            }
        });

        this.haMgr.sendCmd(stage);
    }

}
