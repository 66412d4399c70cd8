package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds and sends HA device commands through haMgr. Each reply is decoded in a completion
 * callback, and parse errors are reported as a failure on the flow.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    public LorvevelSDK sdk;
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public String logTag7 = "LorvevelHaControl";
    public LorvevelConnector connector;
    public LorvevelHaMgr haMgr;

    private int mModeMaxCount;
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;

    /**
     * The partner audiogram is kept between the partner and agent reads. Nothing here clears it
     * after the agent result is built, so a later agent read reuses it.
     */
    private LorvevelAudiogramPoint[] mPartnerAudiogramPoints;

    /**
     * Runs the compensation calculation for each ear on the phone side without sending a device
     * command, then reports EQ gains for both channels.
     */
    private void doCalHaCompensationInfoCmd(FlowObj flowObj) {
        LorvevelHaAudiogramInfo lorvevelHaAudiogramInfo = (LorvevelHaAudiogramInfo) flowObj.getParameter().get("KEY_HA_AUDIOGRAM_INFO");

        // Null arrays are rejected, but empty arrays pass. An empty side skips the calculation and
        // keeps fREF 0 and an empty CR, which gives an empty gain map for that side.
        if (lorvevelHaAudiogramInfo.getLeftAudiogram() == null ||
                lorvevelHaAudiogramInfo.getRightAudiogram() == null ||
                lorvevelHaAudiogramInfo.getLeftFog() == null ||
                lorvevelHaAudiogramInfo.getRightFog() == null) {
            this.logger7.d(this.logTag7, "error = " + "doCalHaCompensationInfo: invalid input.");
            this.rejectUnsupported(flowObj, "doCalHaCompensationInfo: invalid input.");
            return;
        }

        double[] leftCR = {};
        int leftFREF = 0;
        int leftFb = lorvevelHaAudiogramInfo.getLeftAudiogram().length;
        int[] leftAudiogram = new int[leftFb];
        if (leftFb > 0) {
            for (int i = 0; i < leftFb; ++i) {
                leftAudiogram[i] = (int) lorvevelHaAudiogramInfo.getLeftAudiogram()[i].getLevel();
            }
            Object[] calResult = this.haMgr.calHaCompensationInfo(lorvevelHaAudiogramInfo.getLeftFog(), leftAudiogram);
            // dataIdx 0 = fREF => Integer, 1 = CR => double[]
            leftFREF = (int) calResult[0];
            leftCR = (double[]) calResult[1];
        }

        double[] rightCR = {};
        int rightFREF = 0;
        int rightFb = lorvevelHaAudiogramInfo.getRightAudiogram().length;
        int[] rightAudiogram = new int[rightFb];
        if (rightFb > 0) {
            for (int i = 0; i < rightFb; ++i) {
                rightAudiogram[i] = (int) lorvevelHaAudiogramInfo.getRightAudiogram()[i].getLevel();
            }
            Object[] calResult = this.haMgr.calHaCompensationInfo(lorvevelHaAudiogramInfo.getRightFog(), rightAudiogram);
            // dataIdx 0 = fREF => Integer, 1 = CR => double[]
            rightFREF = (int) calResult[0];
            rightCR = (double[]) calResult[1];
        }

        HashMap<Integer, Integer> leftGainMap = new HashMap<>();
        // CR values are paired with audiogram points by index, so CR must not be longer than the
        // audiogram. Points with the same frequency overwrite each other, and the last one wins.
        for (int i = 0; i < leftCR.length; ++i) {
            // The casts truncate toward zero, so a CR of -2.7 becomes -2 and a frequency of 999.9
            // becomes 999.
            leftGainMap.put((int) lorvevelHaAudiogramInfo.getLeftAudiogram()[i].getFreq(), (int) leftCR[i]);
        }

        HashMap<Integer, Integer> rightGainMap = new HashMap<>();
        for (int i = 0; i < rightCR.length; ++i) {
            rightGainMap.put((int) lorvevelHaAudiogramInfo.getRightAudiogram()[i].getFreq(), (int) rightCR[i]);
        }

        HashMap<Integer, Integer> coarseUserEQSettingLeftChannel = this.haMgr.convertGain7to50(leftGainMap);
        HashMap<Integer, Integer> coarseUserEQSettingRightChannel = this.haMgr.convertGain7to50(rightGainMap);
        // Both channels must convert before anything is reported. A failure on either side rejects
        // the whole request.
        if (coarseUserEQSettingLeftChannel == null || coarseUserEQSettingRightChannel == null) {
            this.logger7.d(this.logTag7, "error = " + "coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            this.rejectUnsupported(sdk.runningFlow, "coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            return;
        }

        LorvevelHaUserEQPayload lorvevelHaUserEQPayloadLeft = new LorvevelHaUserEQPayload(0, coarseUserEQSettingLeftChannel);
        LorvevelHaUserEQPayload lorvevelHaUserEQPayloadRight = new LorvevelHaUserEQPayload(0, coarseUserEQSettingRightChannel);
        LorvevelHaUserEQSetting lorvevelHaUserEQSetting = new LorvevelHaUserEQSetting(true, lorvevelHaUserEQPayloadLeft, true, lorvevelHaUserEQPayloadRight);
        // The result carries the caller's audiogram arrays as given, together with the computed
        // fREF values and the EQ for both channels.
        LorvevelHaCompensationInfo lorvevelHaCompensationInfo = new LorvevelHaCompensationInfo(lorvevelHaAudiogramInfo.getLeftAudiogram(), lorvevelHaAudiogramInfo.getRightAudiogram(), leftFREF, rightFREF, lorvevelHaUserEQSetting);

        performResult(flowObj, LorvevelStatusCode.STATUS_SUCCESS, lorvevelHaCompensationInfo);
    }

    private void doGetAudiogramCmd(FlowObj flowObj, AgentPartnerEnum aps) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "READ_NVKEY_RESP_NVID", aps);
        stage.setRequestUInt16("nvkey_id", (short) 0xEF60);
        // Asks for up to 1000 bytes, but only the first 49 are parsed.
        stage.setRequestUInt16("length_of_read_bytes", (short) 1000);
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] audiogramData = ss.getResponseArray("payload");
                LorvevelAudiogramPoint[] lorvevelAudiogramPoint = new LorvevelAudiogramPoint[7];
                for (int i = 0; i < 7; i++) {
                    // Each of the 7 points takes 7 bytes starting at offset 1, so byte 0 is
                    // skipped and point i spans offsets 7i+1 to 7i+7; point 6 ends at offset 48,
                    // so a payload shorter than 49 bytes throws and goes to reportFail.
                    int level = (Converter.bytesToInt32BE(audiogramData[7 * i + 4], audiogramData[7 * i + 3],
                            audiogramData[7 * i + 2], audiogramData[7 * i + 1]
                    ) / 100);
                    // The frequency comes from offsets 7i+5 and 7i+6, passed higher offset first,
                    // and is also divided by 100 with truncation.
                    int freq = (Converter.bytesToShort(audiogramData[7 * i + 6], audiogramData[7 * i + 5]) / 100);
                    lorvevelAudiogramPoint[i] = new LorvevelAudiogramPoint(level, freq);
                }
                // The partner reply is only stored. The agent reply builds the result from
                // whatever is in mPartnerAudiogramPoints, so the partner read must finish first or
                // that side is null.
                if (aps == AgentPartnerEnum.PARTNER) {
                    mPartnerAudiogramPoints = lorvevelAudiogramPoint;
                } else if (aps == AgentPartnerEnum.AGENT) {
                    // The agent's points go on its own side. If the agent is the right device, the
                    // stored partner points become the left audiogram.
                    this.performResult(flowObj, s_result, this.sdk.isAgentRightSideDevice() ? new LorvevelHaAudiogramInfo(mPartnerAudiogramPoints, lorvevelAudiogramPoint) : new LorvevelHaAudiogramInfo(lorvevelAudiogramPoint, mPartnerAudiogramPoints));
                }
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetAvaDstCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "QUERY_RELAY_ID", AgentPartnerEnum.AGENT, false);
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] typeList = ss.getResponseArray("type_list");
                List<Dst> dstList = new ArrayList<>();
                // type_list is (type, id) byte pairs. Stopping at length - 1 drops a trailing
                // unpaired byte.
                for (int i = 0; i < typeList.length - 1; i += 2) {
                    Dst dst = new Dst();
                    dst.Type = typeList[i];
                    dst.Id = typeList[i + 1];
                    dstList.add(dst);
                }
                // relay type 5 is the partner
                Dst awsPeerDst = null;
                for (Dst dst : dstList) {
                    if (dst.Type == 5) {
                        awsPeerDst = dst;
                        break;
                    }
                }
                // A missing partner is only logged. The success path does not call performResult
                // here.
                if (awsPeerDst == null) {
                    this.logger7.d(this.logTag7, "partner not existing");
                }
                // Called even when no type 5 entry exists, so the stored peer becomes null when
                // there is no partner.
                this.haMgr.setAwsPeerDst(awsPeerDst);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetInrSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_INR_CONFIG.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] settings = ss.getResponseArray("data");
                // Left uses bytes 0 and 1, right uses bytes 2 and 3. Bit 0 is the enable flag,
                // bits 1 to 4 hold the level (0 to 15), and bits 0 to 1 of the next byte hold the
                // strength (0 to 3). For example, 0x0B means enabled with level 5.
                boolean isLeftInrEnabled = (settings[0] & (1 << 0)) > 0;
                int leftInrLevelIdx = (settings[0] >> 1) & 0x0F;
                int leftInrStrengthIdx = settings[1] & 0x03;

                boolean isRightInrEnabled = (settings[2] & (1 << 0)) > 0;
                int rightInrLevelIdx = (settings[2] >> 1) & 0x0F;
                int rightInrStrengthIdx = settings[3] & 0x03;
                LorvevelHaInrSetting obj = new LorvevelHaInrSetting(
                        isLeftInrEnabled, leftInrLevelIdx, leftInrStrengthIdx,
                        isRightInrEnabled, rightInrLevelIdx, rightInrStrengthIdx);
                this.performResult(flowObj, s_result, obj);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetHearThroughSwitchOnOffCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_SWITCH.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] switchOnOff = ss.getResponseArray("data");
                // The cast keeps the byte's sign, so a raw 0xFF is reported as -1.
                this.performResult(flowObj, s_result, (int) switchOnOff[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetHearThroughModeCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_MODE.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] modeTypeIdx = ss.getResponseArray("data");
                this.performResult(flowObj, s_result, (int) modeTypeIdx[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetHearingTestModeOnOffCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_HEARINGTESTMODE_SWITCH.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] testModeOnOff = ss.getResponseArray("data");
                this.performResult(flowObj, s_result, (int) testModeOnOff[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetInearDetectionOnOffCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_INEAR_DETECTION.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] inEarDetectionOnOff = ss.getResponseArray("data");
                this.performResult(flowObj, s_result, (int) inEarDetectionOnOff[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetMicControlChannelCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MIC_CONTROL.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] modeTypeIdx = ss.getResponseArray("data");
                this.performResult(flowObj, s_result, (int) modeTypeIdx[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetBeamformingSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.BEAMFORMING_SETTINGS.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] beamformingSetting = ss.getResponseArray("data");
                // Bit 0 is the left side and bit 1 is the right side. The other bits are ignored.
                boolean isLeftBeamformingEnabled = (beamformingSetting[0] & (1 << 0)) > 0;
                boolean isRightBeamformingEnabled = (beamformingSetting[0] & (1 << 1)) > 0;
                LorvevelBeamformingSetting obj = new LorvevelBeamformingSetting(isLeftBeamformingEnabled, isRightBeamformingEnabled);
                this.performResult(flowObj, s_result, obj);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetAfcSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_AFC_CONFIG.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] afcSetting = ss.getResponseArray("data");
                // Same layout as beamforming: bit 0 is left and bit 1 is right.
                boolean isLeftAfcEnabled = (afcSetting[0] & (1 << 0)) > 0;
                boolean isRightAfcEnabled = (afcSetting[0] & (1 << 1)) > 0;
                LorvevelHaAfcSetting obj = new LorvevelHaAfcSetting(isLeftAfcEnabled, isRightAfcEnabled);
                this.performResult(flowObj, s_result, obj);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetHowlingDetectionSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_HOWLING_DETECTION.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] howlingDetectionSetting = ss.getResponseArray("data");
                // Byte 0 is the on/off flag, and any non-zero value counts as on. The delay is
                // built from bytes 1 and 2, with byte 2 passed first, so at least 3 bytes are
                // needed.
                boolean isHowlingDetectionOn = howlingDetectionSetting[0] != 0;
                int delayInterval = Converter.bytesToU16(howlingDetectionSetting[2], howlingDetectionSetting[1]);
                LorvevelHaHowlingDetectionSetting obj = new LorvevelHaHowlingDetectionSetting(isHowlingDetectionOn, delayInterval);
                this.performResult(flowObj, s_result, obj);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetAeaSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_AEA_CONFIGURATION.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] aeaSetting = ss.getResponseArray("data");
                boolean isLeftAeaEnabled = (aeaSetting[0] & (1 << 0)) > 0;
                boolean isRightAeaEnabled = (aeaSetting[0] & (1 << 1)) > 0;
                // Byte 0 holds left in bit 0, right in bit 1 and the hearing class in bits 2 to 3
                // (0 to 3). For example, 0x0D means left on, right off, class 3.
                int aeaHearingClass = (aeaSetting[0] >> 2) & 0x03;
                // The mask stops sign extension, so brightness stays in 0 to 255. A raw byte of
                // -56 becomes 200.
                int aeaBrightness = (int) (aeaSetting[1] & 0xff);
                LorvevelHaAEASetting obj = new LorvevelHaAEASetting(isLeftAeaEnabled, isRightAeaEnabled, aeaHearingClass, aeaBrightness);
                this.performResult(flowObj, s_result, obj);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Caches the level and mode limits as the base object that the level index and sync-switch
     * reads later fill in.
     */
    private void doGetLevelModeMaxCountCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_MODE_MAXCOUNT.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] modeMaxCount = ss.getResponseArray("data");
                // These are signed bytes, so a raw 0x80 or above is stored as a negative count.
                byte maxLevel = modeMaxCount[0];
                byte MaxMode = modeMaxCount[1];
                byte modeLevel = modeMaxCount[2];

                // Only this field and the volume-level object are updated. No result or failure is
                // reported to flowObj from this method, and errors are only logged.
                mModeMaxCount = MaxMode;
                mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting(maxLevel, MaxMode, modeLevel);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetLevelIndexCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_INDEX.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] levelIndex = ss.getResponseArray("data");
                byte levelIdx = levelIndex[0];
                byte modeIdx = levelIndex[1];
                // Writes into the object made by doGetLevelModeMaxCountCmd. If that reply has not
                // arrived, this throws and the error is only logged; flowObj is neither completed
                // nor failed.
                mLorvevelHaVolumeLevelSetting.setLevelIndex(levelIdx, modeIdx);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetLevelSyncSwitchCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_SYNC_SWITCH.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] data = ss.getResponseArray("data");
                byte levelSyncSwitchOnOff = data[0];
                // Same ordering rule as doGetLevelIndexCmd: the volume-level setting must exist
                // before this reply arrives.
                mLorvevelHaVolumeLevelSetting.setLevelSyncSwitchOnOff(levelSyncSwitchOnOff != 0);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetMixModeSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MIXMODE_TOTALSETTING.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] settings = ss.getResponseArray("data");
                LorvevelHaMixModeParameter[] lorvevelHaMixModeParameterAry = new LorvevelHaMixModeParameter[3];
                // The data holds three groups of 3 bytes: a switch byte, the category settings and
                // the firmware category. At least 9 bytes are needed.
                for (int i = 0; i < 3; i++) {
                    byte categorySettings;
                    if (i == 0) {
                        // Group 0 uses a different bit layout from groups 1 and 2: switches at
                        // bits 0, 3, 4, 5 and 6, not bits 0 to 4.
                        boolean isSwitch1Enabled = (settings[(i * 3)] & (1 << 0)) > 0;
                        boolean isSwitch2Enabled = (settings[(i * 3)] & (1 << 3)) > 0;
                        boolean isSwitch3Enabled = (settings[(i * 3)] & (1 << 4)) > 0;
                        boolean isSwitch4Enabled = (settings[(i * 3)] & (1 << 5)) > 0;
                        boolean isSwitch5Enabled = (settings[(i * 3)] & (1 << 6)) > 0;
                        categorySettings = settings[(i * 3) + 1];
                        byte fwCategory = settings[(i * 3) + 2];
                        // The constructor takes the switches in the order 1, 2, 4, then the
                        // category, then 3 and 5. Keep this order when editing either branch.
                        lorvevelHaMixModeParameterAry[i] = new LorvevelHaMixModeParameter(isSwitch1Enabled, isSwitch2Enabled, isSwitch4Enabled, categorySettings, isSwitch3Enabled, isSwitch5Enabled, fwCategory);
                    } else {
                        boolean isSwitch1Enabled = (settings[(i * 3)] & (1 << 0)) > 0;
                        boolean isSwitch2Enabled = (settings[(i * 3)] & (1 << 1)) > 0;
                        boolean isSwitch3Enabled = (settings[(i * 3)] & (1 << 2)) > 0;
                        boolean isSwitch4Enabled = (settings[(i * 3)] & (1 << 3)) > 0;
                        boolean isSwitch5Enabled = (settings[(i * 3)] & (1 << 4)) > 0;
                        categorySettings = settings[(i * 3) + 1];
                        byte fwCategory = settings[(i * 3) + 2];
                        lorvevelHaMixModeParameterAry[i] = new LorvevelHaMixModeParameter(isSwitch1Enabled, isSwitch2Enabled, isSwitch4Enabled, categorySettings, isSwitch3Enabled, isSwitch5Enabled, fwCategory);
                    }
                }
                LorvevelHaMixModeSetting mixModeSetting = new LorvevelHaMixModeSetting(lorvevelHaMixModeParameterAry[0], lorvevelHaMixModeParameterAry[1], lorvevelHaMixModeParameterAry[2]);
                this.performResult(flowObj, s_result, mixModeSetting);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

}
