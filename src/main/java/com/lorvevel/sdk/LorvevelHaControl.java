package com.lorvevel.sdk;
import com.lorvevel.libha.LorvevelHaListener;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.LinkedList;

/**
 * Hearing-aid control that reports each operation's outcome through a FlowObj, using an
 * LorvevelStatusCode or a raw status byte.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    public LorvevelSDK sdk;
    public LorvevelConnector connector;

    public LorvevelDevice device;
    public String address;
    public AbstractHost host;
    public LorvevelHaMgr haMgr;

    private LorvevelHaUserEQSetting mLorvevelHaUserEQSetting;
    /**
     * These blank finals have no initializer, so every constructor must assign each KEY_ field
     * exactly once or the class will not compile.
     */
    private final String KEY_HEAR_THROUGH_SWITCH_ONOFF;
    private final String KEY_HA_LEFT_LEVEL_INDEX;
    private final String KEY_HA_RIGHT_LEVEL_INDEX;
    private final String KEY_HA_LEFT_VOLUME_INDEX;
    private final String KEY_HA_RIGHT_VOLUME_INDEX;
    private final String KEY_HA_LEVEL_SYNC_SWITCH;
    private final String KEY_HA_VOLUME_SYNC_SWITCH;
    private final String KEY_HA_MODE_INDEX;
    private final String KEY_HA_SPECIFIC_MODE_SETTING;

    private final String KEY_HA_AEA_ONOFF;
    private final String KEY_HA_AEA_NR_ONOFF;
    private final String KEY_HA_AEA_NR_LEVEL;
    private final String KEY_HA_AEA_DETECTION_PERIOD;

    private final String KEY_HA_WNR_ONOFF;
    private final String KEY_HA_BEAMFORMING_ONOFF;
    private final String KEY_HA_BEAMFORMING_MODE_CONTROL_ONOFF;
    private final String KEY_HA_LEFT_AFC_ONOFF;
    private final String KEY_HA_RIGHT_AFC_ONOFF;

    private final String KEY_HA_LEFT_INR_ONOFF;
    private final String KEY_HA_LEFT_INR_SENSITIVITY;
    private final String KEY_HA_LEFT_INR_INTENSITY;
    private final String KEY_HA_RIGHT_INR_ONOFF;
    private final String KEY_HA_RIGHT_INR_SENSITIVITY;
    private final String KEY_HA_RIGHT_INR_INTENSITY;

    private final String KEY_HA_USER_EQ_LEFT_ONOFF;
    private final String KEY_HA_USER_EQ_LEFT_OVERALL;
    private final String KEY_HA_USER_EQ_LEFT_BANDS;
    private final String KEY_HA_USER_EQ_RIGHT_ONOFF;
    private final String KEY_HA_USER_EQ_RIGHT_OVERALL;
    private final String KEY_HA_USER_EQ_RIGHT_BANDS;
    private final String KEY_HA_COARSE_USER_EQ_INFO;

    private final String KEY_HA_PURETONE_LEFT_ONOFF;
    private final String KEY_HA_PURETONE_LEFT_FREQ;
    private final String KEY_HA_PURETONE_LEFT_DBFS;

    private final String KEY_HA_PURETONE_RIGHT_ONOFF;
    private final String KEY_HA_PURETONE_RIGHT_FREQ;
    private final String KEY_HA_PURETONE_RIGHT_DBFS;

    private final String KEY_HA_MIXMODE_A2DP_ONOFF;
    private final String KEY_HA_MIXMODE_A2DP_LEFT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_A2DP_LEFT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_A2DP_LEFT_GAIN;
    private final String KEY_HA_MIXMODE_A2DP_RIGHT_GAIN;

    private final String KEY_HA_MIXMODE_SCO_ONOFF;
    private final String KEY_HA_MIXMODE_SCO_LEFT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_SCO_RIGHT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_SCO_LEFT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_SCO_RIGHT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_SCO_LEFT_GAIN;
    private final String KEY_HA_MIXMODE_SCO_RIGHT_GAIN;

    private final String KEY_HA_MIXMODE_VP_ONOFF;
    private final String KEY_HA_MIXMODE_VP_LEFT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_VP_RIGHT_DRC_ONOFF;
    private final String KEY_HA_MIXMODE_VP_LEFT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_VP_RIGHT_MFA_ONOFF;
    private final String KEY_HA_MIXMODE_VP_LEFT_GAIN;
    private final String KEY_HA_MIXMODE_VP_RIGHT_GAIN;
    private final String KEY_HA_TUNINGMODE_STATUS;
    private final String KEY_HA_TESTMODE_STATUS;

    private final String KEY_HA_RESTORE_TYPE;
    private final String KEY_HA_LEFT_MUTE_STATUS;
    private final String KEY_HA_RIGHT_MUTE_STATUS;

    private final String KEY_HA_HOWLING_DETECTION_ONOFF;
    private final String KEY_HA_HOWLING_DETECTION_FRAME_SIZE;

    private final String KEY_HA_MPO_ADJUSTMENT_ONOFF;
    private final String KEY_HA_MPO_ADJUSTMENT_VALUE;

    private final String KEY_HA_INEAR_DETECTION_ONOFF;

    private final String KEY_HA_MIC_CONTROL_CHANNEL;

    private final String KEY_HA_AUDIOGRAM_INFO;
    private final String KEY_HA_COMPENSATION_INFO;
    private final String KEY_HEAR_THROUGH_MODE;
    private final String KEY_HA_MODE_NAME_INDEX;

    private final String KEY_VIVID_PT_AFC_ONOFF;
    private final String KEY_VIVID_PT_LDNR_ONOFF;
    private final String KEY_VIVID_PT_MODE;
    private final String KEY_VIVID_PT_GAIN_TABLE;

    private final String KEY_HEARING_TEST_MODE_ONOFF;

    /**
     * Sidetone keys mirror the hearing-aid keys one for one, including the separate left and right
     * entries and a restore type.
     */
    private final String KEY_SIDETONE_SWITCH_ONOFF;
    private final String KEY_SIDETONE_LEFT_LEVEL_INDEX;
    private final String KEY_SIDETONE_RIGHT_LEVEL_INDEX;
    private final String KEY_SIDETONE_LEFT_VOLUME_INDEX;
    private final String KEY_SIDETONE_RIGHT_VOLUME_INDEX;
    private final String KEY_SIDETONE_LEVEL_SYNC_SWITCH;
    private final String KEY_SIDETONE_VOLUME_SYNC_SWITCH;
    private final String KEY_SIDETONE_MODE_INDEX;
    private final String KEY_SIDETONE_SPECIFIC_MODE_SETTING;
    private final String KEY_SIDETONE_WNR_ONOFF;
    private final String KEY_SIDETONE_BEAMFORMING_ONOFF;
    private final String KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF;
    private final String KEY_SIDETONE_LEFT_AFC_ONOFF;
    private final String KEY_SIDETONE_RIGHT_AFC_ONOFF;
    private final String KEY_SIDETONE_RESTORE_TYPE;

    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelHaSpecificModeSettingList;
    private int mModeMaxCount;
    private int mRunningModeIndex;
    private LorvevelAudiogramPoint[] mPartnerAudiogramPoints;
    /**
     * Sidetone keeps its own volume and level setting, mode list, mode count and running mode
     * index, parallel to the hearing-aid fields above. Updating one set leaves the other
     * unchanged.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelSidetoneSpecificModeSettingList;
    private int mSidetoneModeMaxCount;
    private int mSidetoneRunningModeIndex;
    private LorvevelHaListener mLorvevelHaListener;

    /**
     * Wraps pData in a fresh LorvevelBaseMsg and hands it with the status to the flow object. The
     * result is true only when performUpdate accepts it.
     */
    private boolean performResult(FlowObj obj, LorvevelStatusCode status, Object pData) {
        LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
        // The message id is copied from the flow object so the result carries the same id as the
        // flow it answers.
        resultMsg.setMessageId(obj.getMsgID());
        resultMsg.setMsgContent(pData);
        // A false return is only logged here; no retry or fallback happens, so the caller decides
        // what to do when the flow object does not accept the update.
        if (obj.performUpdate(status, resultMsg)) {
            return true;
        } else {
            logger7.i(logTag7, "ResultUpdate is null, it is old architecture flow.");
            return false;
        }
    }

    // A status byte of 0 means success, anything else a failure.
    private boolean performResult(FlowObj obj, byte statusByte, Object pData) {
        // The initial false is always overwritten, since both branches assign the result.
        boolean result = false;

        // Any nonzero byte counts as failure, including negative values such as 0xFF read as -1.
        // pData is forwarded unchanged in both branches, so a failure still carries its payload.
        if (statusByte == 0) {
            result = performResult(obj, LorvevelStatusCode.STATUS_SUCCESS, pData);
        } else {
            result = performResult(obj, LorvevelStatusCode.STATUS_FAIL, pData);
        }

        return result;
    }

}
