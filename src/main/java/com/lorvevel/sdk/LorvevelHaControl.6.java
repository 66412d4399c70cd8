package com.lorvevel.sdk;

import android.content.Context;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import java.util.LinkedList;

public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;
    private int mRunningModeIndex;
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;
    private int mSidetoneRunningModeIndex;
    public LorvevelSDK mLorvevelSdk;
    public LorvevelConnector mLorvevelConnector;
    public LorvevelHaMgr mHaMgr;

    private void doSetHearThroughSwitchOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) onOff});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, Integer.valueOf(onOff));
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetHearingTestModeOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_HEARINGTESTMODE_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) onOff});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, Integer.valueOf(onOff));
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetHowlingDetectionSettingCmd(FlowObj flowObj, boolean onOff, int percentage) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_HOWLING_DETECTION.getValue());
        haStage.setRequestArray("data", new byte[]{});
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaHowlingDetectionSetting setting = new LorvevelHaHowlingDetectionSetting(onOff, percentage);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetInearDetectionOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_INEAR_DETECTION.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) onOff});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, Integer.valueOf(onOff));
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetInrSettingCmd(FlowObj flowObj, boolean rightEnabled, int rightMode, int rightLevel, boolean leftEnabled, int leftMode, int leftLevel) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_INR_CONFIG.getValue());
        byte[] data = new byte[4];
        data[0] = (byte) (0 | (rightEnabled ? 1 : 0));
        data[0] = (byte) (data[0] | ((rightMode << 1) & 30));
        data[1] = (byte) (0 | (rightLevel & 3));
        data[2] = (byte) (0 | (leftEnabled ? 1 : 0));
        data[2] = (byte) (data[2] | ((leftMode << 1) & 30));
        data[3] = (byte) (0 | (leftLevel & 3));
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaInrSetting setting = new LorvevelHaInrSetting(rightEnabled, rightMode, rightLevel, leftEnabled, leftMode, leftLevel);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetLevelSyncSwitchCmd(FlowObj flowObj, boolean onOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_SYNC_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelHaVolumeLevelSetting.setLevelSyncSwitchOnOff(onOff);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetLevelIndexCmd(FlowObj flowObj, int rightLevelIndex, int leftLevelIndex) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_INDEX.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) rightLevelIndex, (byte) leftLevelIndex});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelHaVolumeLevelSetting.setLevelIndex(rightLevelIndex, leftLevelIndex);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetMicControlChannelCmd(FlowObj flowObj, int value) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_MIC_CONTROL.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) value});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, Integer.valueOf(value));
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetPuretoneGeneratorCmd(FlowObj flowObj, boolean onOff, int frequencyL, int volumeL, boolean sideChain, int frequencyR, int volumeR) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_PURETONE_GENERATOR.getValue());
        byte[] data = new byte[7];
        data[0] = (byte) (0 | (onOff ? 1 : 0));
        data[0] = (byte) (data[0] | ((sideChain ? 1 : 0) << 1));
        data[1] = (byte) (frequencyL & 0xFF);
        data[2] = (byte) ((frequencyL >> 8) & 0xFF);
        data[3] = (byte) (volumeL & 0xFF);
        data[4] = (byte) (frequencyR & 0xFF);
        data[5] = (byte) ((frequencyR >> 8) & 0xFF);
        data[6] = (byte) (volumeR & 0xFF);
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaPuretoneSetting setting = new LorvevelHaPuretoneSetting(onOff, frequencyL, volumeL, sideChain, frequencyR, volumeR);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetMpoAdjustmentSettingCmd(FlowObj flowObj, boolean rightEnabled, int rightLevel) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_MPO_ADJUSTMENT.getValue());
        byte[] data = new byte[1];
        data[0] = (byte) (0 | (rightEnabled ? 1 : 0));
        data[0] = (byte) (data[0] | ((rightLevel << 1) & 0xFE));
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaMpoAdjustmentSetting setting = new LorvevelHaMpoAdjustmentSetting(rightEnabled, rightLevel);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetMixModeSettingCmd(FlowObj flowObj, LorvevelHaMixModeParameter haMixModeParameter0, LorvevelHaMixModeParameter haMixModeParameter1, LorvevelHaMixModeParameter haMixModeParameter2) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_MIXMODE_TOTALSETTING.getValue());
        LorvevelHaMixModeParameter[] haModeParameters = new LorvevelHaMixModeParameter[]{haMixModeParameter0, haMixModeParameter1, haMixModeParameter2};
        byte[] data = new byte[9];
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                data[i * 3] = (byte) (0 | (haModeParameters[i].getOnOff() ? 1 : 0));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getLeftDrcOnOff() ? 1 : 0) << 3));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getRightDrcOnOff() ? 1 : 0) << 4));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getLeftMfaOnOff() ? 1 : 0) << 5));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getRightMfaOnOff() ? 1 : 0) << 6));
                data[i * 3 + 1] = (byte) (haModeParameters[i].getLeftGain() & 0xFF);
                data[i * 3 + 2] = (byte) (haModeParameters[i].getRightGain() & 0xFF);
            } else {
                data[i * 3] = (byte) (0 | (haModeParameters[i].getOnOff() ? 1 : 0));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getLeftDrcOnOff() ? 1 : 0) << 1));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getRightDrcOnOff() ? 1 : 0) << 2));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getLeftMfaOnOff() ? 1 : 0) << 3));
                data[i * 3] = (byte) (data[i * 3] | ((haModeParameters[i].getRightMfaOnOff() ? 1 : 0) << 4));
                data[i * 3 + 1] = (byte) (haModeParameters[i].getLeftGain() & 0xFF);
                data[i * 3 + 2] = (byte) (haModeParameters[i].getRightGain() & 0xFF);
            }
        }
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaMixModeSetting setting = new LorvevelHaMixModeSetting(haMixModeParameter0, haMixModeParameter1, haMixModeParameter2);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetModeIndexCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_MODE_INDEX.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) haSpecificModeSetting.getIndex()});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mRunningModeIndex = haSpecificModeSetting.getIndex();
                if (haSpecificModeSetting.getTable() == null) {
                    LinkedList<LorvevelHaSpecificModeSetting> haSpecificModeSettings = new LinkedList<LorvevelHaSpecificModeSetting>();
                    haSpecificModeSettings.add(haSpecificModeSetting);
                    this.performResult(flowObj, status, haSpecificModeSettings);
                }
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetMuteStatusCmd(FlowObj obj, int rightMuteStatus, int leftMuteStatus) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_MUTE.getValue());
        byte[] statues = new byte[2];
        statues[0] = (byte) rightMuteStatus;
        statues[1] = (byte) leftMuteStatus;
        haStage.setRequestArray("data", statues);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaStatus haStatus = new LorvevelHaStatus(rightMuteStatus, leftMuteStatus);
                this.performResult(obj, status, haStatus);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(obj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneAfcSettingCmd(FlowObj flowObj, boolean rightOnOff, boolean leftOnOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_AFC_CONFIG.getValue());
        byte[] data = new byte[1];
        data[0] = (byte) (0 | (rightOnOff ? 1 : 0));
        data[0] = (byte) (data[0] | ((leftOnOff ? 1 : 0) << 1));
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaAfcSetting setting = new LorvevelHaAfcSetting(rightOnOff, leftOnOff);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneBeamformingSettingCmd(FlowObj flowObj, boolean rightOnOff, boolean leftOnOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_BEAMFORMING_SETTINGS.getValue());
        byte[] data = new byte[1];
        data[0] = (byte) (0 | (rightOnOff ? 1 : 0));
        data[0] = (byte) (data[0] | ((leftOnOff ? 1 : 0) << 1));
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelBeamformingSetting setting = new LorvevelBeamformingSetting(rightOnOff, leftOnOff);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneLevelSyncSwitchCmd(FlowObj flowObj, boolean onOff) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_SYNC_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelSidetoneVolumeLevelSetting.setLevelSyncSwitchOnOff(onOff);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneLevelIndexCmd(FlowObj flowObj, int rightLevelIndex, int leftLevelIndex) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_INDEX.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) rightLevelIndex, (byte) leftLevelIndex});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelSidetoneVolumeLevelSetting.setLevelIndex(rightLevelIndex, leftLevelIndex);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneModeIndexCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_MODE_INDEX.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) haSpecificModeSetting.getIndex()});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mSidetoneRunningModeIndex = haSpecificModeSetting.getIndex();
                if (haSpecificModeSetting.getTable() == null) {
                    LinkedList<LorvevelHaSpecificModeSetting> haSpecificModeSettings = new LinkedList<LorvevelHaSpecificModeSetting>();
                    haSpecificModeSettings.add(haSpecificModeSetting);
                    this.performResult(flowObj, status, haSpecificModeSettings);
                }
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

    private void doSetSidetoneSpecificModeTableCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.mLorvevelConnector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.mHaMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SPECIFIC_MODE_TABLE.getValue());
        byte[] request = new byte[4];
        int index = haSpecificModeSetting.getIndex();
        request[0] = (byte) index;
        request[1] = (byte) (0 | (haSpecificModeSetting.getTable().getLeftMFAOnOff() ? 1 : 0));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getRightMFAOnOff() ? 1 : 0) << 1));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getLeftLowCutOnOff() ? 1 : 0) << 2));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getRightLowCutOnOff() ? 1 : 0) << 3));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getNROnOff() ? 1 : 0) << 4));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getBeamformingOnOff() ? 1 : 0) << 5));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getLeftInrOnOff() ? 1 : 0) << 6));
        request[1] = (byte) (request[1] | ((haSpecificModeSetting.getTable().getRightInrOnOff() ? 1 : 0) << 7));
        request[2] = (byte) (haSpecificModeSetting.getTable().getNRLevel() & 0xFF);
        request[3] = 0;
        haStage.setRequestArray("data", request);
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(index, haSpecificModeSetting.getTable(), index == this.mSidetoneRunningModeIndex ? 1 : 0);
                LinkedList<LorvevelHaSpecificModeSetting> haSpecificModeSettings = new LinkedList<LorvevelHaSpecificModeSetting>();
                haSpecificModeSettings.add(setting);
                this.performResult(flowObj, status, haSpecificModeSettings);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.mHaMgr.sendCmd(haStage);
    }

}
