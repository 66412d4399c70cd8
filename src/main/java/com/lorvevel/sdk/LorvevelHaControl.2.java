package com.lorvevel.sdk;
import com.lorvevel.libha.LorvevelHaListener;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeName;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

// Hearing aid (HA) control
public class LorvevelHaControl extends SDKBaseControl implements HAControl{
    /**
     * This tag is used both for logging and as the name the listener is registered under with the
     * manager.
     */
    public String logTag7="LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    // Keys of the HA settings
    private final String KEY_HEAR_THROUGH_SWITCH_ONOFF = "KEY_HEAR_THROUGH_SWITCH_ONOFF";
    private final String KEY_HA_LEFT_LEVEL_INDEX = "KEY_HA_LEFT_LEVEL_INDEX";
    private final String KEY_HA_RIGHT_LEVEL_INDEX = "KEY_HA_RIGHT_LEVEL_INDEX";
    private final String KEY_HA_LEFT_VOLUME_INDEX = "KEY_HA_LEFT_VOLUME_INDEX";
    private final String KEY_HA_RIGHT_VOLUME_INDEX = "KEY_HA_RIGHT_VOLUME_INDEX";
    private final String KEY_HA_LEVEL_SYNC_SWITCH = "KEY_HA_LEVEL_SYNC_SWITCH";
    private final String KEY_HA_VOLUME_SYNC_SWITCH = "KEY_HA_VOLUME_SYNC_SWITCH";
    private final String KEY_HA_MODE_INDEX = "KEY_HA_MODE_INDEX";
    /**
     * The stored key string differs from the constant's name. Anything that reads or writes this
     * setting goes by the string value.
     */
    private final String KEY_HA_SPECIFIC_MODE_SETTING = "KEY_HA_SPECIFIC_MODE_TABLE";
    private final String KEY_HA_AEA_ONOFF = "KEY_HA_AEA_ONOFF";
    private final String KEY_HA_AEA_NR_ONOFF = "KEY_HA_AEA_NR_ONOFF";
    private final String KEY_HA_AEA_NR_LEVEL = "KEY_HA_AEA_NR_LEVEL";
    private final String KEY_HA_AEA_DETECTION_PERIOD = "KEY_HA_AEA_DETECTION_PERIOD";
    private final String KEY_HA_WNR_ONOFF = "KEY_HA_WNR_ONOFF";
    private final String KEY_HA_BEAMFORMING_ONOFF = "KEY_HA_BEAMFORMING_ONOFF";
    private final String KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF = "KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF";
    private final String KEY_HA_LEFT_AFC_ONOFF = "KEY_HA_LEFT_AFC_ONOFF";
    private final String KEY_HA_RIGHT_AFC_ONOFF = "KEY_HA_RIGHT_AFC_ONOFF";
    private final String KEY_HA_LEFT_INR_ONOFF = "KEY_HA_LEFT_INR_ONOFF";
    private final String KEY_HA_LEFT_INR_SENSITIVITY = "KEY_HA_LEFT_INR_SENSITIVITY";
    private final String KEY_HA_LEFT_INR_INTENSITY = "KEY_HA_LEFT_INR_INTENSITY";
    private final String KEY_HA_RIGHT_INR_ONOFF = "KEY_HA_RIGHT_INR_ONOFF";
    private final String KEY_HA_RIGHT_INR_SENSITIVITY = "KEY_HA_RIGHT_INR_SENSITIVITY";
    private final String KEY_HA_RIGHT_INR_INTENSITY = "KEY_HA_RIGHT_INR_INTENSITY";
    private final String KEY_HA_USER_EQ_LEFT_ONOFF = "KEY_HA_USER_EQ_LEFT_ONOFF";
    private final String KEY_HA_USER_EQ_LEFT_OVERALL = "KEY_HA_USER_EQ_LEFT_OVERALL";
    private final String KEY_HA_USER_EQ_LEFT_BANDS = "KEY_HA_USER_EQ_LEFT_BANDS";
    private final String KEY_HA_USER_EQ_RIGHT_ONOFF = "KEY_HA_USER_EQ_RIGHT_ONOFF";
    private final String KEY_HA_USER_EQ_RIGHT_OVERALL = "KEY_HA_USER_EQ_RIGHT_OVERALL";
    private final String KEY_HA_USER_EQ_RIGHT_BANDS = "KEY_HA_USER_EQ_RIGHT_BANDS";
    private final String KEY_HA_COARSE_USER_EQ_INFO = "KEY_HA_COARSE_USER_EQ_INFO";
    private final String KEY_HA_PURETONE_LEFT_ONOFF = "KEY_HA_PURETONE_LEFT_ONOFF";
    private final String KEY_HA_PURETONE_LEFT_FREQ = "KEY_HA_PURETONE_LEFT_FREQ";
    private final String KEY_HA_PURETONE_LEFT_DBFS = "KEY_HA_PURETONE_LEFT_DBFS";
    private final String KEY_HA_PURETONE_RIGHT_ONOFF = "KEY_HA_PURETONE_RIGHT_ONOFF";
    private final String KEY_HA_PURETONE_RIGHT_FREQ = "KEY_HA_PURETONE_RIGHT_FREQ";
    private final String KEY_HA_PURETONE_RIGHT_DBFS = "KEY_HA_PURETONE_RIGHT_DBFS";
    private final String KEY_HA_MIXMODE_A2DP_ONOFF = "KEY_HA_MIXMODE_A2DP_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_A2DP_LEFT_GAIN = "KEY_HA_MIXMODE_A2DP_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_GAIN = "KEY_HA_MIXMODE_A2DP_RIGHT_GAIN";
    private final String KEY_HA_MIXMODE_SCO_ONOFF = "KEY_HA_MIXMODE_SCO_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_SCO_LEFT_GAIN = "KEY_HA_MIXMODE_SCO_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_SCO_RIGHT_GAIN = "KEY_HA_MIXMODE_SCO_RIGHT_GAIN";
    private final String KEY_HA_MIXMODE_VP_ONOFF = "KEY_HA_MIXMODE_VP_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF = "KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF = "KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF = "KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF = "KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF";
    private final String KEY_HA_MIXMODE_VP_LEFT_GAIN = "KEY_HA_MIXMODE_VP_LEFT_GAIN";
    private final String KEY_HA_MIXMODE_VP_RIGHT_GAIN = "KEY_HA_MIXMODE_VP_RIGHT_GAIN";
    private final String KEY_HA_TUNINGMODE_STATUS = "KEY_HA_TUNINGMODE_STATUS";
    private final String KEY_HA_TESTMODE_STATUS = "KEY_HA_TESTMODE_STATUS";
    private final String KEY_HA_RESTORE_TYPE = "KEY_HA_RESTORE_TYPE";
    private final String KEY_HA_LEFT_MUTE_STATUS = "KEY_HA_LEFT_MUTE_STATUS";
    private final String KEY_HA_RIGHT_MUTE_STATUS = "KEY_HA_RIGHT_MUTE_STATUS";
    private final String KEY_HA_INEAR_DETECTION_ONOFF = "KEY_HA_INEAR_DETECTION_ONOFF";

    /**
     * The constructor sets up the key names and empty caches first, then builds the listener,
     * resolves the link to the device, and creates the HA manager that sends notifications back
     * through that listener.
     */
    public LorvevelHaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        // These keys are assigned in the constructor, unlike the final keys declared above.
        KEY_HA_HOWLING_DETECTION_ONOFF = "KEY_HA_HOWLING_DETECTION_ONOFF";
        KEY_HA_HOWLING_DETECTION_FRAME_SIZE = "KEY_HA_HOWLING_DETECTION_FRAME_SIZE";
        KEY_HA_MPO_ADJUSTMENT_ONOFF = "KEY_HA_MPO_ADJUSTMENT_ONOFF";
        KEY_HA_MPO_ADJUSTMENT_VALUE = "KEY_HA_MPO_ADJUSTMENT_VALUE";
        KEY_HA_MIC_CONTROL_CHANNEL = "KEY_HA_MIC_CONTROL_CHANNEL";
        KEY_HA_AUDIOGRAM_INFO = "KEY_HA_AUDIOGRAM_INFO";
        KEY_HA_COMPENSATION_INFO = "KEY_HA_COMPENSATION_INFO";
        KEY_HEAR_THROUGH_MODE = "KEY_HEAR_THROUGH_MODE";
        KEY_HA_MODE_NAME_INDEX = "KEY_HA_MODE_NAME_INDEX";
        KEY_VIVID_PT_AFC_ONOFF = "KEY_VIVID_PT_AFC_ONOFF";
        KEY_VIVID_PT_LDNR_ONOFF = "KEY_VIVID_PT_LDNR_ONOFF";
        KEY_VIVID_PT_MODE = "KEY_VIVID_PT_MODE";
        KEY_VIVID_PT_GAIN_TABLE = "KEY_VIVID_PT_GAIN_TABLE";
        KEY_HEARING_TEST_MODE_ONOFF = "KEY_HEARING_TEST_MODE_ONOFF";
        KEY_SIDETONE_SWITCH_ONOFF = "KEY_SIDETONE_SWITCH_ONOFF";
        KEY_SIDETONE_LEFT_LEVEL_INDEX = "KEY_SIDETONE_LEFT_LEVEL_INDEX";
        KEY_SIDETONE_RIGHT_LEVEL_INDEX = "KEY_SIDETONE_RIGHT_LEVEL_INDEX";
        KEY_SIDETONE_LEFT_VOLUME_INDEX = "KEY_SIDETONE_LEFT_VOLUME_INDEX";
        KEY_SIDETONE_RIGHT_VOLUME_INDEX = "KEY_SIDETONE_RIGHT_VOLUME_INDEX";
        KEY_SIDETONE_LEVEL_SYNC_SWITCH = "KEY_SIDETONE_LEVEL_SYNC_SWITCH";
        KEY_SIDETONE_VOLUME_SYNC_SWITCH = "KEY_SIDETONE_VOLUME_SYNC_SWITCH";
        KEY_SIDETONE_MODE_INDEX = "KEY_SIDETONE_MODE_INDEX";
        KEY_SIDETONE_SPECIFIC_MODE_SETTING = "KEY_SIDETONE_SPECIFIC_MODE_SETTING";
        KEY_SIDETONE_WNR_ONOFF = "KEY_SIDETONE_WNR_ONOFF";
        KEY_SIDETONE_BEAMFORMING_ONOFF = "KEY_SIDETONE_BEAMFORMING_ONOFF";
        KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF = "KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF";
        KEY_SIDETONE_LEFT_AFC_ONOFF = "KEY_SIDETONE_LEFT_AFC_ONOFF";
        KEY_SIDETONE_RIGHT_AFC_ONOFF = "KEY_SIDETONE_RIGHT_AFC_ONOFF";
        KEY_SIDETONE_RESTORE_TYPE = "KEY_SIDETONE_RESTORE_TYPE";
        // The caches start empty and the counts and indexes start at zero. This holds until the
        // device reports real values.
        mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
        mLorvevelHaSpecificModeSettingList = new LinkedList<>();
        mModeMaxCount = 0;
        mRunningModeIndex = 0;
        // This is an empty array rather than null, so its length is 0 before any partner audiogram
        // data arrives.
        mPartnerAudiogramPoints = new LorvevelAudiogramPoint[0];
        mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
        mLorvevelSidetoneSpecificModeSettingList = new LinkedList<>();
        mSidetoneModeMaxCount = 0;
        mSidetoneRunningModeIndex = 0;
        mLorvevelHaListener = new LorvevelHaListener() {

            @Override
            public void OnRespSuccess(String result) {
            }

            // Parses the HA notifications of the device into messages for the global listeners
            @Override
            public void notifyUpdateDeviceData(int notifyId, Object notifyData){
                // Only these notification ids are turned into messages. All others are ignored
                // without any callback.
                if (notifyId == LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_LEVEL_INDEX.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_VOLUME_INDEX.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MODE_INDEX.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_AEA_CONFIGURATION.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_BEAMFORMING_SETTING.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TURNING_MODE_SWITCH.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TEST_MODE_SWITCH.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MIC_CONTROL_CNANNEL.getValue()
                        || notifyId == LorvevelNotifyModuleId.NOTIFY_HA_SPECIFIC_MODE_NAME.getValue()){
                    LorvevelBaseMsg notifyMsg = new LorvevelBaseMsg();
                    // Every id accepted above must carry a byte[]. Any other type throws
                    // ClassCastException, and null fails on the length check below.
                    byte[] temp=(byte[])notifyData;

                    if(notifyId == LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue()){
                        // A payload too short for its id is dropped silently, and no global result
                        // is sent for it.
                        if(temp.length < 1)
                            return ;
                        notifyMsg.setMessageId(LorvevelMessageID.HEAR_THROUGH_SWITCH);
                        // The cast sign-extends, so a raw byte of 0x80 or more is reported as a
                        // negative value. For example, 0xFF becomes -1.
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_LEVEL_INDEX.getValue()){
                        if(temp.length < 2)
                            return;
                        LorvevelHaVolumeLevelSetting volumeLevelSetting = new LorvevelHaVolumeLevelSetting();
                        volumeLevelSetting.setLevelIndex(temp[0], temp[1]);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                        notifyMsg.setMsgContent(volumeLevelSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_VOLUME_INDEX.getValue()){
                        if(temp.length < 2)
                            return;
                        LorvevelHaVolumeLevelSetting volumeLevelSetting = new LorvevelHaVolumeLevelSetting();
                        volumeLevelSetting.setVolumeIndex(temp[0],temp[1]);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                        notifyMsg.setMsgContent(volumeLevelSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MODE_INDEX.getValue()) {
                        if (temp.length < 1)
                            return;
                        // The notification carries only the mode index, so the setting is built
                        // without the rest of the mode data.
                        LorvevelHaSpecificModeSetting specificModeSetting = new LorvevelHaSpecificModeSetting(temp[0], null, 1);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                        notifyMsg.setMsgContent(specificModeSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_AEA_CONFIGURATION.getValue()) {
                        if(temp.length < 2)
                            return;
                        // Byte 0 is a bit field. Bit 0 is AEA, bit 1 is NR, and bits 2-3 are the
                        // NR level (0..3). For example, 0x0B (1011b) gives AEA on, NR on, level 2.
                        // Masking after the shift keeps these bits correct even when the byte is
                        // negative.
                        boolean aeaEnable = (temp[0] & 0x01) > 0;
                        boolean nrEnable = ((temp[0] >> 1) & 0x01) > 0;
                        int nrLevel = (temp[0] >> 2) & 0x03;
                        // Byte 1 is read unsigned, so the detection period ranges from 0 to 255.
                        // For example, (byte)0xC8 gives 200, not -56.
                        int detPeriod = (int)(temp[1] & 0xFF);
                        LorvevelHaAEASetting aeaSetting = new LorvevelHaAEASetting(aeaEnable, nrEnable, nrLevel, detPeriod);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_AEA_SETTING);
                        notifyMsg.setMsgContent(aeaSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_BEAMFORMING_SETTING.getValue()) {
                        if(temp.length < 1)
                            return;
                        boolean bfEnable = (temp[0] & 0x01) > 0;
                        boolean bfModeControl = ((temp[0] >> 1) & 0x01) > 0;
                        LorvevelBeamformingSetting bfSetting = new LorvevelBeamformingSetting(bfEnable, bfModeControl);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_BEAMFORMING_SETTING);
                        notifyMsg.setMsgContent(bfSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TURNING_MODE_SWITCH.getValue()){
                        if(temp.length < 1)
                            return;
                        // Bit 0 gives in-use and bit 1 gives visible. Each is reduced to 1 or 0,
                        // so higher bits are ignored.
                        int inUse = (temp[0]&(byte)0x01)>0 ? 1:0;
                        int visible = (temp[0]&(byte)0x02)>0 ? 1:0;
                        LorvevelHaStatus tuningMode = new LorvevelHaStatus(inUse, visible);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_TUNING_MODE_STATUS);
                        notifyMsg.setMsgContent(tuningMode);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TEST_MODE_SWITCH.getValue()){
                        if(temp.length < 1)
                            return;
                        notifyMsg.setMessageId(LorvevelMessageID.HA_TEST_MODE_STATUS);
                        // The same sign extension applies here: 0xFF is reported as -1.
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MIC_CONTROL_CNANNEL.getValue()){
                        if(temp.length < 1)
                            return ;
                        notifyMsg.setMessageId(LorvevelMessageID.HA_MIC_CONTROL_CHANNEL);
                        // The same sign extension applies here: 0xFF is reported as -1.
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_SPECIFIC_MODE_NAME.getValue()){
                        // The payload must be at least 41 bytes: one mode-index byte followed by
                        // the name. Every remaining byte goes into the name, so 41 bytes give a
                        // 40-byte name. Zero padding is kept as NUL characters in the String, and
                        // invalid UTF-8 sequences are replaced rather than rejected.
                        if(temp.length < 41)
                            return;
                        byte modeIndex = temp[0];
                        byte[] nameInBytes = new byte[temp.length - 1];
                        System.arraycopy(temp, 1, nameInBytes, 0, nameInBytes.length);
                        String modeName=new String(nameInBytes, StandardCharsets.UTF_8);

                        logger7.d(logTag7, "utf8 encoding mode name: "+modeName);

                        LorvevelHaSpecificModeName mSpecificModeName = new LorvevelHaSpecificModeName(modeIndex, modeName);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_NAME);
                        notifyMsg.setMsgContent(mSpecificModeName);
                    }
                    // This is reached only after the length check for the matching id has passed,
                    // and it always reports success.
                    updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, notifyMsg);
                }
            }

            @Override
            public void notifyUpdateDeviceStatus(int statusId, int statusValue) {
            }

            @Override
            public void onResponseTimeout() {
                // A timeout is reported against whatever flow is running at the time. If no flow
                // is running, it is only logged.
                FlowObj curFlow = sdk.runningFlow;
                if(null == curFlow) {
                    logger7.d(logTag7, "state = mRunningFlow is null");
                    return;
                }
                reportTimeoutResult(curFlow, sdk.runningFlow.getFlowEnum()+"");
            }

            @Override
            public void onStopped(String reason) {
                logger7.d(logTag7, "function = onStopped: "+reason);

                // A stop is reported as a failure of the running flow, using the manager's reason.
                // If no flow is running, it is only logged.
                FlowObj curFlow = sdk.runningFlow;
                if(null == curFlow) {
                    logger7.d(logTag7, "state = mRunningFlow is null");
                    return;
                }
                reportFail(curFlow, reason);
            }
        };
        // The listener above uses the constructor's sdk argument directly, so it does not depend
        // on these fields being set first.
        this.sdk = sdk;
        this.connector = connector;
        this.device = connector.getDevice();
        this.address = device.getTargetAddr();
        // The host is looked up by the device's target address, so address must be set before this
        // line.
        this.host = this.connector.getLorvevelLinker().getHost(address);

        LinkParam linkParam;
        // BLE and LE Audio devices use a GATT link that also carries the related device address.
        // Every other protocol uses SPP.
        if(device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
            linkParam = new GattLinkParam(device.getTargetAddr());
            ((GattLinkParam)linkParam).setRelatedAddress(device.getRelatedDeviceMAC());
        }else{
            linkParam = new SppLinkParam(device.getTargetAddr());
        }

        // The manager needs address, host and the link parameters, so it must be created after
        // them. It runs on the SDK's handler.
        this.haMgr = new LorvevelHaMgr(this.address, this.host, linkParam, this.sdk.handler);
        // The listener is registered under logTag7, so that name identifies this control's
        // listener in the manager.
        this.haMgr.addListener(logTag7, mLorvevelHaListener);
        // With this set, a failure stops the manager. The stop arrives in onStopped above and ends
        // the running flow with reportFail.
        this.haMgr.setMgrStopWhenFail(true);
    }

}
