package com.lorvevel.sdk;

import android.content.Context;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeName;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeTable;
import com.lorvevel.sdk.api.message.LorvevelHaTestSpeakerRef;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelSpeakerRefTable;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Each getter sends GET_HA_CONFIG with a config_type that selects the setting, then decodes the
 * "data" array in the completion callback.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl{

    
    private void doGetModeIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MODE_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                // Get Running Mode Index
                byte[] bytes = resp.getResponseArray("data");
                mRunningModeIndex = bytes[0];
                // The list is reset before any table request goes out, so the size check in the
                // table callback counts only the responses of this round.
                mLorvevelHaSpecificModeSettingList = new LinkedList<>();
                // Check FlowObj, if need to get all of modes or just 1 mode.
                if(flowObj.getMsgID() == LorvevelMessageID.HA_SPECIFIC_MODE_SETTING){       
                    Object objIndex = flowObj.getParameter().get("KEY_HA_MODE_INDEX");
                    // With no mode index parameter, nothing is requested and the caller gets no
                    // result or failure.
                    if(objIndex != null){
                        // The parameter must unbox as an Integer. Masking with 0xff turns -1 into
                        // 0xff too, so both values mean all modes. For example, 3 & 0xff is 3 and
                        // fetches mode 3 only.
                        int index = (int)objIndex & 0xff;
                        if(index != 0xff){
                            // Get Specific Mode Index -> Get Mode Table
                            doGetSpecificModeTableCmd(flowObj, context, index);
                        }else{
                            // 0xFF -> Get All Modes
                            for(int i = 0; i < mModeMaxCount; i++){
                                doGetSpecificModeTableCmd(flowObj, context, i);
                            }
                        }
                    }
                }else if(flowObj.getMsgID() == LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING){
                    // Running mode path: fetches one table, which reports immediately.
                    doGetSpecificModeTableCmd(flowObj, context, mRunningModeIndex);
                }
            } catch (Exception e) {
                // Failures here are only logged. The flow gets no reportFail, unlike the table
                // callback.
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetMpoAdjustmentSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MPO_ADJUSTMENT.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] adjustData = resp.getResponseArray("data");
                byte Byte = adjustData[0];
                // The shift is arithmetic on a signed byte. For example, 0x05 gives enable true
                // and gain 2, while 0xFF gives enable true and gain -1.
                int gain = Byte >> 1;
                boolean enable = (Byte & 0x01) > 0;
                LorvevelHaMpoAdjustmentSetting mpoSetting = new LorvevelHaMpoAdjustmentSetting(enable, gain);
                performResult(flowObj, status, mpoSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetPuretoneGeneratorCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_PURETONE_GENERATOR.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] toneData = resp.getResponseArray("data");
                byte Byte = toneData[0];
                boolean enable = (Byte & 0x01) > 0;
                // Bit 0 is enable and bit 1 is reverse channel.
                boolean reverseChannel = ((Byte >> 1) & 0x01) > 0;
                // Layout is flags at byte 0, frequency in bytes 1-2, volume at 3, duration in
                // bytes 4-5 and channel at 6. Each pair is passed with the higher position first.
                // Fewer than 7 bytes throws and is reported as a failure.
                int frequency = Converter.bytesToU16(toneData[2], toneData[1]);
                byte volume = toneData[3];
                int duration = Converter.bytesToU16(toneData[5], toneData[4]);
                byte channel = toneData[6];
                LorvevelHaPuretoneSetting puretoneSetting = new LorvevelHaPuretoneSetting(enable, frequency, volume, reverseChannel, duration, channel);
                performResult(flowObj, status, puretoneSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneAfcSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_AFC_CONFIG.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] adjustData = resp.getResponseArray("data");
                byte Byte = adjustData[0];
                // Bit 0 enables AFC and bit 1 enables simulate.
                boolean enableAfc = (Byte & 0x1) > 0;
                boolean enableSimulate = ((Byte >> 1)& 0x01) > 0;
                LorvevelHaAfcSetting afcSetting = new LorvevelHaAfcSetting(enableAfc, enableSimulate);
                performResult(flowObj, status, afcSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneBeamformingSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_BEAMFORMING_SETTINGS.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] bfData = resp.getResponseArray("data");
                byte Byte = bfData[0];
                // Bit 0 is enable and bit 1 is simulate.
                boolean enable = (Byte & 0x1) > 0;
                boolean enableSimulate = ((Byte >> 1)& 0x01) > 0;
                LorvevelBeamformingSetting beamformingSetting = new LorvevelBeamformingSetting(enable, enableSimulate);
                performResult(flowObj, status, beamformingSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneLevelIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] levelIndex = resp.getResponseArray("data");
                byte leftLevel = levelIndex[0];
                byte rightLevel = levelIndex[1];
                // Needs mLorvevelSidetoneVolumeLevelSetting from the max-count command. Before that,
                // the null field throws, and the exception is only logged. This command reports
                // nothing itself; the volume index command reports the combined object.
                mLorvevelSidetoneVolumeLevelSetting.setLevelIndex(leftLevel, rightLevel);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneLevelModeMaxCountCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_MODE_MAXCOUNT.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] modeLevelData = resp.getResponseArray("data");
                byte modeIndex = modeLevelData[0];
                // Index, mode count and level count are bytes 0, 1 and 2 of the response.
                byte modeMaxcount = modeLevelData[1];
                byte levelMaxcount = modeLevelData[2];
                mSidetoneModeMaxCount = modeMaxcount;
                // Replaces the whole setting object. Level index, sync switches and volume index
                // stored earlier are discarded, so this response must be handled before those.
                mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting(modeIndex, modeMaxcount, levelMaxcount);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneLevelSyncSwitchCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_SYNC_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                // Any nonzero byte counts as on.
                byte isSyncSwitch = resp.getResponseArray("data")[0];
                mLorvevelSidetoneVolumeLevelSetting.setLevelSyncSwitchOnOff(isSyncSwitch != 0);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneModeIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_MODE_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                // Get Running Mode Index
                byte[] bytes = resp.getResponseArray("data");
                // The sidetone running index is kept so its table entry can be flagged. The list
                // is reset below for the same size counting as the HA modes.
                mSidetoneRunningModeIndex = bytes[0];
                mLorvevelSidetoneSpecificModeSettingList = new LinkedList<>();
                // Check FlowObj, if need to get all of modes or just 1 mode.
                if(flowObj.getMsgID() == LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING){       
                    Object objIndex = flowObj.getParameter().get("KEY_SIDETONE_MODE_INDEX");
                    if(objIndex != null){
                        int index = (int)objIndex & 0xff;
                        if(index != 0xff){
                            // Get Specific Mode Index -> Get Mode Table
                            doGetSidetoneSpecificModeTableCmd(flowObj, context, index);
                        }else{
                            // 0xFF -> Get All Modes
                            for(int i = 0; i < mSidetoneModeMaxCount; i++){
                                doGetSidetoneSpecificModeTableCmd(flowObj, context, i);
                            }
                        }
                    }
                }else if(flowObj.getMsgID() == LorvevelMessageID.SIDETONE_RUNNING_SPECIFIC_MODE_SETTING){
                    doGetSidetoneSpecificModeTableCmd(flowObj, context, mSidetoneRunningModeIndex);
                }
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneSpecificModeTableCmd(FlowObj flowObj, Context context, int modeIndex){
        HaStage stage = new HaStage(haMgr, context, "GET_HA_SPECIFIC_MODE_TABLE");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SPECIFIC_MODE_TABLE.getValue());
        stage.setRequestUInt8("mode_index", (byte) modeIndex);
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] modeTableByte = resp.getResponseArray("data");
                byte topByte = modeTableByte[0];
                boolean isSupportANC = (topByte & 0x01) > 0;
                // The shift binds tighter than &, so this reads bit 1. For bit 7, sign extension
                // makes topByte >> 7 equal -1, and -1 & 0x01 is still 1.
                boolean isSupportPT = (topByte >> 1 & 0x01) > 0;
                boolean isSupportSidetone = (topByte >> 2 & 0x01) > 0;
                boolean isSupportRelayEnable = (topByte >> 3 & 0x01) > 0;
                boolean isSupportCrossover = (topByte >> 4 & 0x01) > 0;
                boolean isSupportMPOMPT = (topByte >> 5 & 0x01) > 0;
                boolean isSupportHFAuto = (topByte >> 6 & 0x01) > 0;
                boolean isSupportANCaddPT = (topByte >> 7 & 0x01) > 0;
                // The count is read unsigned, 0..255.
                int ModeNumber = modeTableByte[1] & 0xFF;
                LorvevelHaSpecificModeTable table = new LorvevelHaSpecificModeTable(modeIndex, isSupportANC, isSupportPT, isSupportSidetone, isSupportRelayEnable, isSupportCrossover, ModeNumber, isSupportMPOMPT, isSupportHFAuto,isSupportANCaddPT );
                // 1 marks the table of the running mode and 0 marks every other mode.
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(modeIndex, table, modeIndex == mSidetoneRunningModeIndex ? 1 : 0);
                mLorvevelSidetoneSpecificModeSettingList.add(setting);
                // Special case, need to get all of modes.
                if(flowObj.getMsgID() == LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING){       
                    // All Modes         
                    Object objIndex = flowObj.getParameter().get("KEY_SIDETONE_MODE_INDEX");
                    if(objIndex != null){
                        int index = (int)objIndex & 0xff;
                        if(index == 0xff){
                            // 0xFF -> Get All Modes
                            if(mLorvevelSidetoneSpecificModeSettingList.size() != mSidetoneModeMaxCount){
                                // Not completed yet, return to waiting for other modes.
                                return;
                            }
                        }
                    }
                }
                // The single-mode and running-mode requests report right after their one table.
                performResult(flowObj, status, mLorvevelSidetoneSpecificModeSettingList);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneSwitchOnOffCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte onOff = resp.getResponseArray("data")[0];
                // The byte is sign-extended, so values 0x80 and above come out negative.
                performResult(flowObj, status, (int)onOff);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneVolumeIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_VOLUME_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] levelIndex = resp.getResponseArray("data");
                byte leftVolumeIndex = levelIndex[0];
                byte rightVolumeIndex = levelIndex[1];
                mLorvevelSidetoneVolumeLevelSetting.setVolumeIndex(leftVolumeIndex, rightVolumeIndex);
                // Reports the shared setting object, including whatever level, mode and sync
                // values earlier responses stored in it.
                performResult(flowObj, status, mLorvevelSidetoneVolumeLevelSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneVolumeSyncSwitchCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_VOLUME_SYNC_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte isSyncSwitch = resp.getResponseArray("data")[0];
                mLorvevelSidetoneVolumeLevelSetting.setVolumeSyncSwitchOnOff(isSyncSwitch != 0);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSidetoneWnrOnOffCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_WNR_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte onOff = resp.getResponseArray("data")[0];
                performResult(flowObj, status, (int)onOff);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSpeakerRefTableCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPEAKER_REFERENCE.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] data = resp.getResponseArray("data");
                HashMap<Integer, Integer> leftMap = new HashMap<>();
                HashMap<Integer, Integer> rightMap = new HashMap<>();
                // Ten fixed frequency bands. data needs 20 bytes: left values in 0-9 and right
                // values in 10-19, each read unsigned 0..255.
                int frequency[] = { 64, 125, 250, 500, 1000, 2000, 4000, 6000, 8000, 12000 };
                for(int i = 0; i < 10; i++) {
                    leftMap.put(frequency[i], data[i] & 0xff);
                    rightMap.put(frequency[i], data[i + 10] & 0xff);
                }
                LorvevelHaTestSpeakerRef leftSpeakerRef = new LorvevelHaTestSpeakerRef(leftMap);
                LorvevelHaTestSpeakerRef rightSpeakerRef = new LorvevelHaTestSpeakerRef(rightMap);
                LorvevelSpeakerRefTable speakerRefTable = new LorvevelSpeakerRefTable(leftSpeakerRef, rightSpeakerRef);
                performResult(flowObj, status, speakerRefTable);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSpecificModeNameCmd(FlowObj flowObj, int modeIndex){
        // Shortens the shared response timeout to 500 for this name query only. The completion
        // callback restores it before parsing, so a parse failure still puts the timeout back. Any
        // other command sent on haMgr while this one is pending also sees the shorter timeout.
        haMgr.setRespTimeout(500);
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_SPECIFIC_MODE_TABLE");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPECIFIC_MODE_NAME.getValue());
        stage.setRequestUInt8("mode_index", (byte) modeIndex);
        stage.onSendCompletion((status, resp) -> {
            haMgr.setRespTimeout(LorvevelHaMgr.TIMEOUT_RACE_CMD_NOT_RSP);
            try {
                byte[] nameByte = resp.getResponseArray("data");
                // Decodes the whole data array as UTF-8. Any trailing padding bytes stay in the
                // name.
                String name = new String(nameByte, StandardCharsets.UTF_8);
                logger7.d(logTag7, "utf8 encoding mode name: " + name);
                LorvevelHaSpecificModeName modeName = new LorvevelHaSpecificModeName(modeIndex, name);
                performResult(flowObj, status, modeName);
            }catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetSpecificModeTableCmd(FlowObj flowObj, Context context, int modeIndex){
        HaStage stage = new HaStage(haMgr, context, "GET_HA_SPECIFIC_MODE_TABLE");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPECIFIC_MODE_TABLE.getValue());
        stage.setRequestUInt8("mode_index", (byte) modeIndex);
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] modeTableByte = resp.getResponseArray("data");
                byte topByte = modeTableByte[0];
                boolean isSupportANC = (topByte & 0x01) > 0;
                boolean isSupportPT = (topByte >> 1 & 0x01) > 0;
                boolean isSupportSidetone = (topByte >> 2 & 0x01) > 0;
                boolean isSupportRelayEnable = (topByte >> 3 & 0x01) > 0;
                boolean isSupportCrossover = (topByte >> 4 & 0x01) > 0;
                boolean isSupportMPOMPT = (topByte >> 5 & 0x01) > 0;
                boolean isSupportHFAuto = (topByte >> 6 & 0x01) > 0;
                boolean isSupportANCaddPT = (topByte >> 7 & 0x01) > 0;
                int ModeNumber = modeTableByte[1] & 0xFF;
                LorvevelHaSpecificModeTable table = new LorvevelHaSpecificModeTable(modeIndex, isSupportANC, isSupportPT, isSupportSidetone, isSupportRelayEnable, isSupportCrossover, ModeNumber, isSupportMPOMPT, isSupportHFAuto,isSupportANCaddPT );
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(modeIndex, table, modeIndex == mRunningModeIndex ? 1 : 0);
                mLorvevelHaSpecificModeSettingList.add(setting);
                // Special case, need to get all of modes.
                if(flowObj.getMsgID() == LorvevelMessageID.HA_SPECIFIC_MODE_SETTING){       
                    // All Modes         
                    Object objIndex = flowObj.getParameter().get("KEY_HA_MODE_INDEX");
                    if(objIndex != null){
                        int index = (int)objIndex & 0xff;
                        if(index == 0xff){
                            // 0xFF -> Get All Modes
                            if(mLorvevelHaSpecificModeSettingList.size() != mModeMaxCount){
                                // Not completed yet, return to waiting for other modes.
                                return;
                            }
                        }
                    }
                }
                performResult(flowObj, status, mLorvevelHaSpecificModeSettingList);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    private void doGetTestModeStatusCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MPTESTMODE_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte testModeStatus = resp.getResponseArray("data")[0];
                performResult(flowObj, status, (int) testModeStatus);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public String logTag7 = "LorvevelHaControl";
    public LorvevelSDK lorvevelSdk;
    public LorvevelConnector connector;
    public LorvevelHaMgr haMgr;
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;

    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelSidetoneSpecificModeSettingList;

    /**
     * Upper bound for the sidetone all-modes loop and the list size expected before reporting.
     */
    private int mSidetoneModeMaxCount;
    private int mSidetoneRunningModeIndex;

    /**
     * Upper bound for the HA all-modes loop and the list size expected before reporting.
     */
    private int mModeMaxCount;
    /**
     * Compared with each table's mode index to mark the running mode.
     */
    private int mRunningModeIndex;
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelHaSpecificModeSettingList;
    
}
