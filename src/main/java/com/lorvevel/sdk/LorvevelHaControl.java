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
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeName;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import java.nio.charset.StandardCharsets;
import android.content.Context;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeParameter;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQPayload;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeTable;
import com.lorvevel.sdk.api.message.LorvevelHaTestSpeakerRef;
import com.lorvevel.sdk.api.message.LorvevelSpeakerRefTable;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQPayload;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaEQBand;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableMaxCount;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTableNode;
import java.util.Map;
import java.util.TreeMap;
import com.lorvevel.sdk.api.utils.ChipType;
import com.google.gson.Gson;
import java.util.concurrent.TimeUnit;
import androidx.annotation.Nullable;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

/**
 * Hearing-aid control that reports each operation's outcome through a FlowObj, using an
 * LorvevelStatusCode or a raw status byte.
 */
public class LorvevelHaControl extends SDKBaseControl implements HAControl {
    /**
     * Tag and logger used by most methods. The logTag and logger fields declared near the
     * flow-result helpers hold the same tag text, because the simple name of this class is
     * LorvevelHaControl.
     */
    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();
    /**
     * The SDK supplies the flow queue (addFlow, runNextFlow), the running flow and its lock, the
     * handler passed to haMgr, and the capability, chip and side checks that gate the execution
     * methods.
     */
    public LorvevelSDK sdk;
    public LorvevelConnector connector;

    /**
     * Device, address and host are fixed in the constructor from the connector. The address also
     * selects the linker host and is handed to the manager, so one control object serves one
     * device for its whole life.
     */
    public LorvevelDevice device;
    public String address;
    public AbstractHost host;
    /**
     * Every HaStage in this class is built on and sent through this one manager. It also provides
     * the EQ gain conversions and the compensation math, which run locally with no device traffic.
     */
    public LorvevelHaMgr haMgr;

    /**
     * Starts null. The gain read and the gain write replace it in their completion callbacks with
     * both switches off; the switch read and the switch write then set the switches on this same
     * object and report from it.
     */
    private LorvevelHaUserEQSetting mLorvevelHaUserEQSetting;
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
     * Unlike its neighbours, this constant's value differs from its name: it holds
     * "KEY_HA_SPECIFIC_MODE_TABLE", which is the literal that setSpecificModeSetting stores the
     * setting under and setSpecificModeSetting2 reads back.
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

    /**
     * These are blank finals, so the constructor must assign each of them. Any constructor added
     * later has to assign them too, or the class will not compile.
     */
    private final String KEY_HA_HOWLING_DETECTION_ONOFF;
    private final String KEY_HA_HOWLING_DETECTION_FRAME_SIZE;

    private final String KEY_HA_MPO_ADJUSTMENT_ONOFF;
    private final String KEY_HA_MPO_ADJUSTMENT_VALUE;
    private final String KEY_HA_INEAR_DETECTION_ONOFF = "KEY_HA_INEAR_DETECTION_ONOFF";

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

    /**
     * Accumulator for the multi-command volume-level read. The max-count reply replaces it, the
     * level-index, sync-switch and volume-index replies fill it in, and the volume-index read
     * reports this object itself. The set commands also write to it, so it keeps the values a set
     * left behind until getVolumeLevelSetting or a max-count reply replaces it.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelHaVolumeLevelSetting;
    /**
     * Mode settings collected for the current mode read. It is replaced with a new list on each
     * mode-index reply and appended to by each table reply, and the list object itself is what
     * gets reported.
     */
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelHaSpecificModeSettingList;
    /**
     * Mode count taken from byte 1 of the max-count reply, and 0 until one arrives. It bounds the
     * all-modes table loop and decides when the all-modes list is complete.
     */
    private int mModeMaxCount;
    /**
     * Index of the running mode, set from the signed mode-index reply or from a successful
     * mode-index set. Table replies compare their own index with it to give each setting status 1
     * or 0.
     */
    private int mRunningModeIndex;
    /**
     * Partner audiogram from the last partner NV-key read; the agent read reports it together with
     * the agent's own points. Starts as an empty array, so an agent-only read still has a partner
     * side to report.
     */
    private LorvevelAudiogramPoint[] mPartnerAudiogramPoints;
    /**
     * Sidetone counterparts of the four fields above, filled and read by the sidetone commands in
     * the same way as the hearing-aid versions.
     */
    private LorvevelHaVolumeLevelSetting mLorvevelSidetoneVolumeLevelSetting;
    private LinkedList<LorvevelHaSpecificModeSetting> mLorvevelSidetoneSpecificModeSettingList;
    private int mSidetoneModeMaxCount;
    private int mSidetoneRunningModeIndex;
    /**
     * Registered on haMgr at the end of the constructor. It turns device data notifications into
     * global pushes, and turns transport timeouts or stops into results on the running flow.
     */
    private LorvevelHaListener mLorvevelHaListener;

    /**
     * Wraps pData in a fresh LorvevelBaseMsg and hands it with the status to the flow object. The
     * result is true only when performUpdate accepts it.
     */
    private boolean performResult(FlowObj obj, LorvevelStatusCode status, Object pData) {
        LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
        resultMsg.setMessageId(obj.getMsgID());
        resultMsg.setMsgContent(pData);
        // A false return from performUpdate is only logged: no listener hears of the result.
        // reportFail, rejectUnsupported and reportTimeoutResult pass this boolean on to their
        // callers; the command callbacks ignore it.
        if (obj.performUpdate(status, resultMsg)) {
            return true;
        } else {
            logger7.i(logTag7, "ResultUpdate is null, it is old architecture flow.");
            return false;
        }
    }

    // A status byte of 0 means success, anything else a failure.
    private boolean performResult(FlowObj obj, byte statusByte, Object pData) {
        boolean result = false;

        // Example: a reply status byte of 0 maps to STATUS_SUCCESS, while 1, 0x7F or a negative
        // byte such as (byte) 0xFF all map to STATUS_FAIL. Callers pass the stage status even
        // after they decoded data, so a failed reply still carries whatever content was parsed.
        if (statusByte == 0) {
            result = performResult(obj, LorvevelStatusCode.STATUS_SUCCESS, pData);
        } else {
            result = performResult(obj, LorvevelStatusCode.STATUS_FAIL, pData);
        }

        return result;
    }

    /**
     * Binds this control to one device: it reads the target address from the connector's device,
     * looks up the linker host for that address, picks a GATT or SPP link parameter from the
     * preferred protocol, and builds the LorvevelHaMgr on the SDK's handler. connector.getDevice()
     * must return a device, or the constructor throws before haMgr exists.
     */
    public LorvevelHaControl(LorvevelSDK sdk, LorvevelConnector connector) {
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
        // Gives every shared accumulator a usable start: empty settings objects, empty mode lists,
        // zero counts and indices, and an empty partner audiogram array.
        mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
        mLorvevelHaSpecificModeSettingList = new LinkedList<>();
        mModeMaxCount = 0;
        mRunningModeIndex = 0;
        mPartnerAudiogramPoints = new LorvevelAudiogramPoint[0];
        mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();
        mLorvevelSidetoneSpecificModeSettingList = new LinkedList<>();
        mSidetoneModeMaxCount = 0;
        mSidetoneRunningModeIndex = 0;
        // The callbacks run when haMgr calls them, so the anonymous class only reaches the SDK
        // through the captured sdk parameter, which is the same object later stored in this.sdk.
        mLorvevelHaListener = new LorvevelHaListener() {

            @Override
            public void OnRespSuccess(String result) {
            }

            // Parses the HA notifications of the device into messages for the global listeners
            @Override
            public void notifyUpdateDeviceData(int notifyId, Object notifyData){
                // Only these ten notification IDs are decoded; any other ID is dropped without a
                // log line. The payload is cast to byte[], so a non-array notifyData for one of
                // these IDs throws ClassCastException on the notifying thread.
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
                    byte[] temp=(byte[])notifyData;

                    if(notifyId == LorvevelNotifyModuleId.NOTIFY_HEAR_THROUGH_SWITCH.getValue()){
                        // Each branch checks its minimum payload length first and returns silently
                        // when the payload is short, so a truncated notification produces no
                        // message at all rather than a partial one.
                        if(temp.length < 1)
                            return ;
                        notifyMsg.setMessageId(LorvevelMessageID.HEAR_THROUGH_SWITCH);
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_LEVEL_INDEX.getValue()){
                        if(temp.length < 2)
                            return;
                        LorvevelHaVolumeLevelSetting volumeLevelSetting = new LorvevelHaVolumeLevelSetting();
                        // Bytes 0 and 1 go to setLevelIndex in that order on a fresh object. Only
                        // the level fields are set; the volume fields keep whatever the
                        // no-argument constructor gives them.
                        volumeLevelSetting.setLevelIndex(temp[0], temp[1]);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                        notifyMsg.setMsgContent(volumeLevelSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_VOLUME_INDEX.getValue()){
                        if(temp.length < 2)
                            return;
                        LorvevelHaVolumeLevelSetting volumeLevelSetting = new LorvevelHaVolumeLevelSetting();
                        // The volume push mirrors the level push: bytes 0 and 1 go to
                        // setVolumeIndex on a fresh object. Both pushes are reported under
                        // HA_VOLUME_LEVEL_SETTING and differ only in which fields were set.
                        volumeLevelSetting.setVolumeIndex(temp[0],temp[1]);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_VOLUME_LEVEL_SETTING);
                        notifyMsg.setMsgContent(volumeLevelSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MODE_INDEX.getValue()) {
                        if (temp.length < 1)
                            return;
                        // A mode-index push carries no table, so the setting is built with a null
                        // table and status 1, the same value the table readers give to the running
                        // mode.
                        LorvevelHaSpecificModeSetting specificModeSetting = new LorvevelHaSpecificModeSetting(temp[0], null, 1);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_SPECIFIC_MODE_SETTING);
                        notifyMsg.setMsgContent(specificModeSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_AEA_CONFIGURATION.getValue()) {
                        if(temp.length < 2)
                            return;
                        // Example: temp = {0x0B, 0xC8} gives aeaEnable true (bit 0), nrEnable true
                        // (bit 1), nrLevel (0x0B >> 2) & 3 = 2 and detPeriod 0xC8 & 0xFF = 200.
                        // The mask on byte 1 keeps the period unsigned, 0 to 255.
                        boolean aeaEnable = (temp[0] & 0x01) > 0;
                        boolean nrEnable = ((temp[0] >> 1) & 0x01) > 0;
                        int nrLevel = (temp[0] >> 2) & 0x03;
                        int detPeriod = temp[1] & 0xFF;
                        LorvevelHaAEASetting aeaSetting = new LorvevelHaAEASetting(aeaEnable, nrEnable, nrLevel, detPeriod);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_AEA_SETTING);
                        notifyMsg.setMsgContent(aeaSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_BEAMFORMING_SETTING.getValue()) {
                        if(temp.length < 1)
                            return;
                        // Example: 0x02 gives bfEnable false and bfModeControl true; higher bits
                        // of byte 0 are ignored.
                        boolean bfEnable = (temp[0] & 0x01) > 0;
                        boolean bfModeControl = ((temp[0] >> 1) & 0x01) > 0;
                        LorvevelBeamformingSetting bfSetting = new LorvevelBeamformingSetting(bfEnable, bfModeControl);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_BEAMFORMING_SETTING);
                        notifyMsg.setMsgContent(bfSetting);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TURNING_MODE_SWITCH.getValue()){
                        if(temp.length < 1)
                            return;
                        // The byte masks promote to int before the comparison, so 0x03 gives inUse
                        // 1 and visible 1, 0x02 gives 0 and 1, and bits above bit 1 are ignored.
                        int inUse = (temp[0]&(byte)0x01)>0 ? 1:0;
                        int visible = (temp[0]&(byte)0x02)>0 ? 1:0;
                        LorvevelHaStatus tuningMode = new LorvevelHaStatus(inUse, visible);
                        notifyMsg.setMessageId(LorvevelMessageID.HA_TUNING_MODE_STATUS);
                        notifyMsg.setMsgContent(tuningMode);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_TEST_MODE_SWITCH.getValue()){
                        if(temp.length < 1)
                            return;
                        notifyMsg.setMessageId(LorvevelMessageID.HA_TEST_MODE_STATUS);
                        // The byte is widened with its sign, so 0x01 arrives as 1 but 0xFF arrives
                        // as -1. The mic-control branch below does the same.
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_MIC_CONTROL_CNANNEL.getValue()){
                        if(temp.length < 1)
                            return ;
                        notifyMsg.setMessageId(LorvevelMessageID.HA_MIC_CONTROL_CHANNEL);
                        notifyMsg.setMsgContent((int) temp[0]);
                    }else if(notifyId == LorvevelNotifyModuleId.NOTIFY_HA_SPECIFIC_MODE_NAME.getValue()){
                        // A name push needs the index byte plus at least 40 name bytes. Every byte
                        // after the index is decoded as UTF-8, padding included, so a 41-byte push
                        // holding a 5-character ASCII name yields a 40-character string ending in
                        // 35 U+0000 characters.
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
                    // Pushes are reported as success. updateGlobalResult then decides whether the
                    // message ID is forwarded to the global listeners; every ID built above is on
                    // its list.
                    updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, notifyMsg);
                }
            }

            @Override
            public void notifyUpdateDeviceStatus(int statusId, int statusValue) {
            }

            @Override
            public void onResponseTimeout() {
                // Timeouts are not tied to a stage here: the failure goes to whatever flow is
                // running at that moment, with the flow enum's name as the message, so listeners
                // see "TIMEOUT: " followed by that name and STATUS_TIMEOUT.
                FlowObj curFlow = sdk.runningFlow;
                if(null == curFlow) {
                    logger7.d(logTag7, "state = mRunningFlow is null");
                    return;
                }
                reportTimeoutResult(curFlow, sdk.runningFlow.getFlowEnum()+"");
            }

            @Override
            public void onStopped(String reason) {
                // A stop is reported as a failure on the running flow with "FAIL: " plus the
                // reason; with no running flow it is only logged.
                logger7.d(logTag7, "function = onStopped: "+reason);

                FlowObj curFlow = sdk.runningFlow;
                if(null == curFlow) {
                    logger7.d(logTag7, "state = mRunningFlow is null");
                    return;
                }
                reportFail(curFlow, reason);
            }
        };
        // The fields are assigned after the listener is created. The listener only runs when haMgr
        // calls it, and haMgr does not exist until the end of this constructor.
        this.sdk = sdk;
        this.connector = connector;
        this.device = connector.getDevice();
        this.address = device.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(address);

        LinkParam linkParam;
        // BLE and LEA connections use a GATT parameter that also carries the related device's MAC;
        // every other preferred protocol falls back to an SPP parameter on the same target
        // address.
        if(device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
            linkParam = new GattLinkParam(device.getTargetAddr());
            ((GattLinkParam)linkParam).setRelatedAddress(device.getRelatedDeviceMAC());
        }else{
            linkParam = new SppLinkParam(device.getTargetAddr());
        }

        // The manager is created last because it needs the address, the host and the link
        // parameter. The listener is then registered under logTag7 as its key.
        this.haMgr = new LorvevelHaMgr(this.address, this.host, linkParam, this.sdk.handler);
        this.haMgr.addListener(logTag7, mLorvevelHaListener);
        this.haMgr.setMgrStopWhenFail(true);
    }

    /**
     * Computes compensation locally without sending any command. For each side, the audiogram
     * levels and that side's FOG go to haMgr.calHaCompensationInfo; the returned ratios become a
     * frequency-to-gain map, and convertGain7to50 expands the map to the 50-band user EQ. The
     * result is reported at once as success.
     */
    private void doCalHaCompensationInfoCmd(FlowObj flowObj) {
        // The audiogram info must be present: a missing key gives a NullPointerException on the
        // next line, thrown out of the flow's execution before anything is reported.
        LorvevelHaAudiogramInfo lorvevelHaAudiogramInfo = (LorvevelHaAudiogramInfo) flowObj.getParameter().get("KEY_HA_AUDIOGRAM_INFO");

        // All four arrays must be non-null, but they may be empty. An empty side skips the
        // calculation and ends with fREF 0 and an empty gain map, which is still passed to
        // convertGain7to50.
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
        // The two sides may have different point counts; each side is measured and calculated on
        // its own, and the level array for a side holds only the levels, in the audiogram's order.
        int leftFb = lorvevelHaAudiogramInfo.getLeftAudiogram().length;
        int[] leftAudiogram = new int[leftFb];
        if (leftFb > 0) {
            for (int i = 0; i < leftFb; ++i) {
                leftAudiogram[i] = lorvevelHaAudiogramInfo.getLeftAudiogram()[i].getLevel();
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
                rightAudiogram[i] = lorvevelHaAudiogramInfo.getRightAudiogram()[i].getLevel();
            }
            Object[] calResult = this.haMgr.calHaCompensationInfo(lorvevelHaAudiogramInfo.getRightFog(), rightAudiogram);
            // dataIdx 0 = fREF => Integer, 1 = CR => double[]
            rightFREF = (int) calResult[0];
            rightCR = (double[]) calResult[1];
        }

        HashMap<Integer, Integer> leftGainMap = new HashMap<>();
        // CR[i] is paired with the i-th audiogram point's frequency, so CR must not be longer than
        // that side's audiogram. The cast truncates toward zero: 12.7 becomes 12 and -3.9 becomes
        // -3. Two points with the same frequency collapse into one map entry, and the later one
        // wins.
        for (int i = 0; i < leftCR.length; ++i) {
            leftGainMap.put(lorvevelHaAudiogramInfo.getLeftAudiogram()[i].getFreq(), (int) leftCR[i]);
        }

        HashMap<Integer, Integer> rightGainMap = new HashMap<>();
        for (int i = 0; i < rightCR.length; ++i) {
            rightGainMap.put(lorvevelHaAudiogramInfo.getRightAudiogram()[i].getFreq(), (int) rightCR[i]);
        }

        // If convertGain7to50 returns null for either side, the request is cancelled with CANCEL
        // status. The rejection goes to sdk.runningFlow, the flow executing at that moment, rather
        // than to the flowObj argument.
        HashMap<Integer, Integer> coarseUserEQSettingLeftChannel = this.haMgr.convertGain7to50(leftGainMap);
        HashMap<Integer, Integer> coarseUserEQSettingRightChannel = this.haMgr.convertGain7to50(rightGainMap);
        if (coarseUserEQSettingLeftChannel == null || coarseUserEQSettingRightChannel == null) {
            this.logger7.d(this.logTag7, "error = " + "coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            this.rejectUnsupported(sdk.runningFlow, "coarseUserEQSetting: HA EQ Lib convertGain7to50 fail.");
            return;
        }

        // Both payloads use overall gain 0 and both switches are on. The info built here carries
        // the original audiograms, the two fREF values and this user EQ, which is the same type
        // that saveHearingAidCompensation later writes to the device.
        LorvevelHaUserEQPayload lorvevelHaUserEQPayloadLeft = new LorvevelHaUserEQPayload(0, coarseUserEQSettingLeftChannel);
        LorvevelHaUserEQPayload lorvevelHaUserEQPayloadRight = new LorvevelHaUserEQPayload(0, coarseUserEQSettingRightChannel);
        LorvevelHaUserEQSetting lorvevelHaUserEQSetting = new LorvevelHaUserEQSetting(true, lorvevelHaUserEQPayloadLeft, true, lorvevelHaUserEQPayloadRight);
        LorvevelHaCompensationInfo lorvevelHaCompensationInfo = new LorvevelHaCompensationInfo(lorvevelHaAudiogramInfo.getLeftAudiogram(), lorvevelHaAudiogramInfo.getRightAudiogram(), leftFREF, rightFREF, lorvevelHaUserEQSetting);

        performResult(flowObj, LorvevelStatusCode.STATUS_SUCCESS, lorvevelHaCompensationInfo);
    }

    /**
     * Reads NV key 0xEF60 (up to 1000 bytes) from the agent or the partner and decodes seven
     * points. A partner read only stores its points, while the agent read reports both sides, so
     * the partner read has to be issued first, as doGetHaAudiogramInfo does.
     */
    private void doGetAudiogramCmd(FlowObj flowObj, AgentPartnerEnum aps) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "READ_NVKEY_RESP_NVID", aps);
        stage.setRequestUInt16("nvkey_id", (short) 0xEF60);
        stage.setRequestUInt16("length_of_read_bytes", (short) 1000);
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] audiogramData = ss.getResponseArray("payload");
                // Exactly seven points are decoded whatever the payload length, and a payload
                // shorter than 49 bytes throws inside the loop, failing the flow with the
                // exception message. Point i uses bytes 7i to 7i+6: byte 7i is not read, and the
                // rest hold the frequency and the level, the layout doSetAudiogramCmd writes.
                LorvevelAudiogramPoint[] lorvevelAudiogramPoint = new LorvevelAudiogramPoint[7];
                for (int i = 0; i < 7; i++) {
                    // The four frequency bytes are passed highest offset first, and the value is
                    // divided by 100 with truncation. Example: a stored 100000 gives 1000, and
                    // 25050 gives 250.
                    int freq = (Converter.bytesToInt32BE(audiogramData[7 * i + 4], audiogramData[7 * i + 3],
                            audiogramData[7 * i + 2], audiogramData[7 * i + 1]
                    ) / 100);
                    // The level comes from offsets 7i+5 and 7i+6, passed higher offset first,
                    // and is also divided by 100 with truncation.
                    int level = (Converter.bytesToShort(audiogramData[7 * i + 6], audiogramData[7 * i + 5]) / 100);
                    lorvevelAudiogramPoint[i] = new LorvevelAudiogramPoint(level, freq);
                }
                // The partner points are replaced, not merged, and they are kept across later
                // flows. If no partner read has completed, the array is still the empty one from
                // the constructor, and the agent result then has one empty side.
                if (aps == AgentPartnerEnum.PARTNER) {
                    mPartnerAudiogramPoints = lorvevelAudiogramPoint;
                } else if (aps == AgentPartnerEnum.AGENT) {
                    // The agent's side decides the order: when the agent is the right-side device
                    // the partner points become the left audiogram and the agent points the right,
                    // otherwise the reverse.
                    this.performResult(flowObj, s_result, this.sdk.isAgentRightSideDevice() ? new LorvevelHaAudiogramInfo(mPartnerAudiogramPoints, lorvevelAudiogramPoint) : new LorvevelHaAudiogramInfo(lorvevelAudiogramPoint, mPartnerAudiogramPoints));
                }
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Queries the agent's relay IDs and stores the partner destination in haMgr. Callers send it
     * just before partner stages. It reports nothing on success; a result reaches the flow only
     * when parsing throws.
     */
    private void doGetAvaDstCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "QUERY_RELAY_ID", AgentPartnerEnum.AGENT, false);
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] typeList = ss.getResponseArray("type_list");
                List<Dst> dstList = new ArrayList<>();
                // The list is read as (type, id) pairs, and an odd trailing byte is ignored
                // because the loop stops at length - 1. Example: [3, 0, 5, 1] gives Dst(3, 0) and
                // Dst(5, 1).
                for (int i = 0; i < typeList.length - 1; i += 2) {
                    Dst dst = new Dst();
                    dst.Type = typeList[i];
                    dst.Id = typeList[i + 1];
                    dstList.add(dst);
                }
                // relay type 5 is the partner
                Dst awsPeerDst = null;
                // The first type-5 entry wins. With none found, null is passed to setAwsPeerDst,
                // replacing any destination stored by an earlier query.
                for (Dst dst : dstList) {
                    if (dst.Type == 5) {
                        awsPeerDst = dst;
                        break;
                    }
                }
                if (awsPeerDst == null) {
                    this.logger7.d(this.logTag7, "partner not existing");
                }
                this.haMgr.setAwsPeerDst(awsPeerDst);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Reads the INR configuration. Reply byte 0 holds the left enable in bit 0 and the left level
     * index in bits 1-4, byte 1 holds the left strength in bits 0-1, and bytes 2 and 3 repeat this
     * for the right side. Example: 0x0B, 0x02 gives enabled, level 5, strength 2.
     */
    private void doGetInrSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_INR_CONFIG.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] settings = ss.getResponseArray("data");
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

    /**
     * Reports byte 0 of the reply as a signed int: 1 stays 1, but 0xFF arrives as -1. An empty
     * data array throws at index 0 and is reported as a failure carrying the exception message.
     */
    private void doGetHearThroughSwitchOnOffCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_SWITCH.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] switchOnOff = ss.getResponseArray("data");
                this.performResult(flowObj, s_result, (int) switchOnOff[0]);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Same one-byte read as the switch above, for the hear-through mode index. The index is
     * reported as read, without any range check.
     */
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

    /**
     * Reads the hearing test mode switch. doSetHearingTestModeOnOffCmd writes the same config type
     * with one byte, so the value read back is that byte sign-extended.
     */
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

    /**
     * In-ear detection switch as a signed int from byte 0, under the config type that
     * doSetInearDetectionOnOffCmd writes.
     */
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

    /**
     * Mic control channel from byte 0. The same value arrives unsolicited through the mic-control
     * notification handled in the constructor's listener.
     */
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

    /**
     * Reads bit 0 and bit 1 of byte 0, the same positions doSetBeamformingSettingCmd writes.
     * Example: a set of (true, false) is stored as 0x01 and reads back as (true, false); higher
     * bits are ignored.
     */
    private void doGetBeamformingSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.BEAMFORMING_SETTINGS.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] beamformingSetting = ss.getResponseArray("data");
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

    /**
     * Byte 0 bit 0 and bit 1 become the two flags, mirroring doSetAfcSettingCmd, so 0x03 reads as
     * both enabled.
     */
    private void doGetAfcSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_AFC_CONFIG.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] afcSetting = ss.getResponseArray("data");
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

    /**
     * Byte 0 nonzero means on. Bytes 1 and 2 hold the 16-bit value that
     * doSetHowlingDetectionSettingCmd writes low byte first, and this read passes offset 2 first.
     * Example: a set of 300 writes 0x2C at offset 1 and 0x01 at offset 2.
     */
    private void doGetHowlingDetectionSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_HOWLING_DETECTION.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] howlingDetectionSetting = ss.getResponseArray("data");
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

    /**
     * Layout matches doSetAeaSettingCmd: bits 0 and 1 are flags, bits 2-3 a two-bit value, and
     * byte 1 an unsigned value. Example: 0x0B, 0xC8 gives true, true, 2, 200.
     */
    private void doGetAeaSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_AEA_CONFIGURATION.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] aeaSetting = ss.getResponseArray("data");
                boolean isLeftAeaEnabled = (aeaSetting[0] & (1 << 0)) > 0;
                boolean isRightAeaEnabled = (aeaSetting[0] & (1 << 1)) > 0;
                int aeaHearingClass = (aeaSetting[0] >> 2) & 0x03;
                int aeaBrightness = aeaSetting[1] & 0xff;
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
     * Fills the shared setting instead of reporting. Bytes 0 to 2 go to the setting's constructor
     * in order, and byte 1 alone also becomes mModeMaxCount. Because the byte is signed, 0x80
     * gives -128, and the all-modes loop then runs zero times. A parse error is only logged,
     * leaving the earlier values in place.
     */
    private void doGetLevelModeMaxCountCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_MODE_MAXCOUNT.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] modeMaxCount = ss.getResponseArray("data");
                byte maxLevel = modeMaxCount[0];
                byte MaxMode = modeMaxCount[1];
                byte modeLevel = modeMaxCount[2];

                mModeMaxCount = MaxMode;
                mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting(maxLevel, MaxMode, modeLevel);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Updates the shared setting in place and reports nothing. The volume-index read later reports
     * the same object with these level indices in it.
     */
    private void doGetLevelIndexCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_INDEX.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] levelIndex = ss.getResponseArray("data");
                byte levelIdx = levelIndex[0];
                byte modeIdx = levelIndex[1];
                mLorvevelHaVolumeLevelSetting.setLevelIndex(levelIdx, modeIdx);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Any nonzero byte counts as on. Like the level-index read, it only updates the shared
     * setting.
     */
    private void doGetLevelSyncSwitchCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_SYNC_SWITCH.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] data = ss.getResponseArray("data");
                byte levelSyncSwitchOnOff = data[0];
                mLorvevelHaVolumeLevelSetting.setLevelSyncSwitchOnOff(levelSyncSwitchOnOff != 0);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Reads the three mix-mode groups, 3 bytes each, 9 in all; a shorter reply throws and fails
     * the flow. Each group is a flag byte followed by two value bytes, the layout
     * doSetMixModeSettingCmd writes.
     */
    private void doGetMixModeSettingCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MIXMODE_TOTALSETTING.getValue());
        stage.onSendCompletion((s_result, ss) -> {
            try {
                byte[] settings = ss.getResponseArray("data");
                LorvevelHaMixModeParameter[] lorvevelHaMixModeParameterAry = new LorvevelHaMixModeParameter[3];
                // Group 0 uses flag bits 0, 3, 4, 5 and 6, while groups 1 and 2 use bits 0 to 4,
                // mirroring the writer. In the constructor order doSetMixModeSetting uses, the
                // arguments are on/off, left DRC, left MFA, left gain byte, right DRC, right MFA
                // and right gain byte.
                for (int i = 0; i < 3; i++) {
                    byte categorySettings;
                    if (i == 0) {
                        boolean isSwitch1Enabled = (settings[(i * 3)] & (1 << 0)) > 0;
                        boolean isSwitch2Enabled = (settings[(i * 3)] & (1 << 3)) > 0;
                        boolean isSwitch3Enabled = (settings[(i * 3)] & (1 << 4)) > 0;
                        boolean isSwitch4Enabled = (settings[(i * 3)] & (1 << 5)) > 0;
                        boolean isSwitch5Enabled = (settings[(i * 3)] & (1 << 6)) > 0;
                        categorySettings = settings[(i * 3) + 1];
                        byte fwCategory = settings[(i * 3) + 2];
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

    
    /**
     * Reads the running mode index, then decides which mode tables to fetch from the flow's
     * message ID and mode-index parameter. The table replies, not this one, report the result, so
     * this must follow the max-count read that sets mModeMaxCount.
     */
    private void doGetModeIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MODE_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                // Get Running Mode Index
                byte[] bytes = resp.getResponseArray("data");
                // The byte is stored signed: 0xFF becomes -1, which matches no table index from 0
                // to 255, so no mode is then marked as running.
                mRunningModeIndex = bytes[0];
                // The list is replaced before any table request is sent, so the completeness count
                // in doGetSpecificModeTableCmd starts from zero for this request.
                mLorvevelHaSpecificModeSettingList = new LinkedList<>();
                // Check FlowObj, if need to get all of modes or just 1 mode.
                if(flowObj.getMsgID() == LorvevelMessageID.HA_SPECIFIC_MODE_SETTING){       
                    Object objIndex = flowObj.getParameter().get("KEY_HA_MODE_INDEX");
                    if(objIndex != null){
                        // Masking maps both -1 and 255 to 0xFF, the all-modes request, while 3
                        // stays 3. Flows without KEY_HA_MODE_INDEX, such as the set flow from
                        // setSpecificModeSetting2, send no table request here, so the call only
                        // refreshes mRunningModeIndex and the list.
                        int index = (int)objIndex & 0xff;
                        if(index != 0xff){
                            // Get Specific Mode Index -> Get Mode Table
                            doGetSpecificModeTableCmd(flowObj, context, index);
                        }else{
                            // 0xFF -> Get All Modes
                            for(int i = 0; i < mModeMaxCount; i++){
                                // One table request per mode, indices 0 to mModeMaxCount - 1. With
                                // a count of 0 none are sent, and the flow gets no result from
                                // this path.
                                doGetSpecificModeTableCmd(flowObj, context, i);
                            }
                        }
                    }
                }else if(flowObj.getMsgID() == LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING){
                    // The running-mode request fetches only the table of the index just read, and
                    // that single reply reports.
                    doGetSpecificModeTableCmd(flowObj, context, mRunningModeIndex);
                }
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Reads one byte: bit 0 is the enable flag and the upper bits the gain. Example: 0x0B gives
     * enabled and gain 5. The shift works on the signed byte, so 0xF1 gives gain -8.
     */
    private void doGetMpoAdjustmentSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_MPO_ADJUSTMENT.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] adjustData = resp.getResponseArray("data");
                byte Byte = adjustData[0];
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

    /**
     * Reply layout: byte 0 holds the enable and reverse-channel bits, bytes 1-2 the frequency,
     * byte 3 the volume, bytes 4-5 the duration and byte 6 the channel. A reply shorter than 7
     * bytes throws and fails the flow.
     */
    private void doGetPuretoneGeneratorCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_PURETONE_GENERATOR.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] toneData = resp.getResponseArray("data");
                byte Byte = toneData[0];
                boolean enable = (Byte & 0x01) > 0;
                boolean reverseChannel = ((Byte >> 1) & 0x01) > 0;
                // Offset 2 is passed first; the writer in doSetPuretoneGeneratorCmd puts the low
                // frequency byte at offset 1 and the high one at offset 2, so 1000 Hz is stored as
                // 0xE8, 0x03.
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

    /**
     * Bit 0 and bit 1 of byte 0 become the two flags, the positions doSetSidetoneAfcSettingCmd
     * writes.
     */
    private void doGetSidetoneAfcSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_AFC_CONFIG.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] adjustData = resp.getResponseArray("data");
                byte Byte = adjustData[0];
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

    /**
     * Same two-bit decode as the sidetone AFC read, for the sidetone beamforming config.
     */
    private void doGetSidetoneBeamformingSettingCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_BEAMFORMING_SETTINGS.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] bfData = resp.getResponseArray("data");
                byte Byte = bfData[0];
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

    /**
     * Sidetone version of the max-count read. Byte 1 becomes mSidetoneModeMaxCount, and bytes 0 to
     * 2 rebuild the shared sidetone setting; nothing is reported.
     */
    private void doGetSidetoneLevelModeMaxCountCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_MODE_MAXCOUNT.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] modeLevelData = resp.getResponseArray("data");
                byte modeIndex = modeLevelData[0];
                byte modeMaxcount = modeLevelData[1];
                byte levelMaxcount = modeLevelData[2];
                mSidetoneModeMaxCount = modeMaxcount;
                mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting(modeIndex, modeMaxcount, levelMaxcount);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Only updates the shared sidetone setting; any nonzero byte counts as on.
     */
    private void doGetSidetoneLevelSyncSwitchCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_SYNC_SWITCH.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte isSyncSwitch = resp.getResponseArray("data")[0];
                mLorvevelSidetoneVolumeLevelSetting.setLevelSyncSwitchOnOff(isSyncSwitch != 0);
            } catch (Exception e) {
                logger7.e(e);
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Sidetone mirror of doGetModeIndexCmd. It keys on SIDETONE_SPECIFIC_MODE_SETTING and
     * KEY_SIDETONE_MODE_INDEX, and fetches tables into the sidetone list using the sidetone count
     * and running index.
     */
    private void doGetSidetoneModeIndexCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_MODE_INDEX.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                // Get Running Mode Index
                byte[] bytes = resp.getResponseArray("data");
                mSidetoneRunningModeIndex = bytes[0];
                mLorvevelSidetoneSpecificModeSettingList = new LinkedList<>();
                // Check FlowObj, if need to get all of modes or just 1 mode.
                if(flowObj.getMsgID() == LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING){       
                    Object objIndex = flowObj.getParameter().get("KEY_SIDETONE_MODE_INDEX");
                    if(objIndex != null){
                        // -1 and 255 both mask to 0xFF and mean all modes.
                        // setSidetoneSpecificModeSetting2 flows carry no KEY_SIDETONE_MODE_INDEX,
                        // so they send no table request here.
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

    /**
     * Fetches one sidetone mode table. Byte 0 of the reply holds eight support flags, bit 0 up to
     * bit 7, and byte 1 the unsigned mode number. Replies missing byte 1 throw and fail the flow.
     */
    private void doGetSidetoneSpecificModeTableCmd(FlowObj flowObj, Context context, int modeIndex){
        HaStage stage = new HaStage(haMgr, context, "GET_HA_SPECIFIC_MODE_TABLE");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SPECIFIC_MODE_TABLE.getValue());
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
                // Status 1 marks the table whose index equals the running index read just before;
                // every other table gets 0.
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(modeIndex, table, modeIndex == mSidetoneRunningModeIndex ? 1 : 0);
                mLorvevelSidetoneSpecificModeSettingList.add(setting);
                // Special case, need to get all of modes.
                if(flowObj.getMsgID() == LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING){       
                    // All Modes         
                    Object objIndex = flowObj.getParameter().get("KEY_SIDETONE_MODE_INDEX");
                    if(objIndex != null){
                        int index = (int)objIndex & 0xff;
                        // Example: with a count of 4, the first three replies return early and the
                        // fourth reports the full list of four. A single-index or running-mode
                        // request reports on its first reply with a one-entry list.
                        if(index == 0xff){
                            // 0xFF -> Get All Modes
                            if(mLorvevelSidetoneSpecificModeSettingList.size() != mSidetoneModeMaxCount){
                                // Not completed yet, return to waiting for other modes.
                                return;
                            }
                        }
                    }
                }
                performResult(flowObj, status, mLorvevelSidetoneSpecificModeSettingList);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Sidetone switch as a signed int from byte 0 of the reply.
     */
    private void doGetSidetoneSwitchOnOffCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_SWITCH.getValue());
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

    /**
     * Last of the five sidetone volume-level reads. It writes the volume indices into the shared
     * sidetone setting and reports that object itself, with whatever level and switch values
     * earlier replies stored.
     */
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
                performResult(flowObj, status, mLorvevelSidetoneVolumeLevelSetting);
            } catch (Exception e) {
                logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(stage);
    }

    /**
     * Only updates the shared sidetone setting; the volume-index read reports it.
     */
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

    /**
     * Sidetone WNR switch as a signed int from byte 0.
     */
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

    /**
     * Needs a 20-byte reply: bytes 0-9 are the left values and bytes 10-19 the right, paired with
     * the same ten frequencies in order. Values are read unsigned, so 0xFF becomes 255.
     */
    private void doGetSpeakerRefTableCmd(FlowObj flowObj){
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPEAKER_REFERENCE.getValue());
        stage.onSendCompletion((status, resp) -> {
            try {
                byte[] data = resp.getResponseArray("data");
                HashMap<Integer, Integer> leftMap = new HashMap<>();
                HashMap<Integer, Integer> rightMap = new HashMap<>();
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
        // The response timeout is cut to 500 before sending and put back to
        // TIMEOUT_RACE_CMD_NOT_RSP at the start of the completion callback, before parsing, so a
        // reply that fails to parse still restores it.
        haMgr.setRespTimeout(500);
        Context context =  connector.getLorvevelLinker().getContext();
        HaStage stage = new HaStage(haMgr, context, "GET_HA_SPECIFIC_MODE_TABLE");
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_SPECIFIC_MODE_NAME.getValue());
        stage.setRequestUInt8("mode_index", (byte) modeIndex);
        stage.onSendCompletion((status, resp) -> {
            haMgr.setRespTimeout(LorvevelHaMgr.TIMEOUT_RACE_CMD_NOT_RSP);
            try {
                byte[] nameByte = resp.getResponseArray("data");
                // The whole data array is decoded as UTF-8, so any zero padding the device sends
                // ends up as U+0000 characters in the name.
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

    /**
     * HA counterpart of the sidetone table read: the same eight flag bits from byte 0 and the mode
     * number from byte 1, appended to mLorvevelHaSpecificModeSettingList.
     */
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
                // Status 1 when this index equals mRunningModeIndex, read by the mode-index reply
                // that triggered this request; otherwise 0.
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

    /**
     * Test-mode status as a signed int from byte 0, under the config type that
     * doSetTestModeStatusCmd writes.
     */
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
    public LorvevelSDK lorvevelSdk;

    /**
     * Sends five bytes, the mode index followed by four zero bytes. The reported value is the
     * requested index, not a value read back, and the index is cut to its low 8 bits.
     */
    private void doSetHearThroughModeCmd(FlowObj flowObj, int hearThroughModeIndex) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setHearThroughModeCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");

        setHearThroughModeCmd.setRequestUInt16("config_type", (short) ConfigType.HEAR_THROUGH_MODE.getValue());
        setHearThroughModeCmd.setRequestArray("data", new byte[] {(byte) hearThroughModeIndex, 0x00, 0x00, 0x00, 0x00});
        setHearThroughModeCmd.onSendCompletion((byte status, HaStage response) -> {
            try {
                this.performResult(flowObj, status, hearThroughModeIndex);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setHearThroughModeCmd);
    }

    /**
     * Vivid passthrough mode as a signed int from byte 0 of the reply.
     */
    private void doGetVividPtModeCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtModecmd = new HaStage(haMgr, currentContext, "GET_HA_CONFIG");
        getVividPtModecmd.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_MODE.getValue());
        getVividPtModecmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] gainTable = response.getResponseArray("data");
                int mode = gainTable[0];
                this.performResult(flowObj, status,mode);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        haMgr.sendCmd(getVividPtModecmd);
    }

    /**
     * LDNR switch as a signed int from byte 0.
     */
    private void doGetVividPtLdnrSettingCmd(FlowObj flowObj){
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtLdnr = new HaStage(haMgr,currentContext,"GET_HA_CONFIG");
        getVividPtLdnr.setRequestUInt16("config_type",(short)ConfigType.VIVIDPT_LDNR_SWITCH.getValue());
        getVividPtLdnr.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] gainTable = response.getResponseArray("data");
                int ldnrEnabled = gainTable[0];
                this.performResult(flowObj,status,ldnrEnabled);
            }catch (Exception e){
                this.logger7.e(e);
                this.reportFail(flowObj,e.getMessage());
            }
        });
        haMgr.sendCmd(getVividPtLdnr);
    }

    /**
     * Vivid passthrough AFC switch, same one-byte decode.
     */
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

    /**
     * Bit 0 and bit 1 of byte 0 become the two status values, the positions
     * doSetTuningModeStatusCmd uses for left and right.
     */
    private void doGetTuningModeStatusCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getTuningModeCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");

        getTuningModeCmd.setRequestUInt16("config_type", (short) ConfigType.HA_HEARINGTUNINGMODE_SWITCH.getValue());

        getTuningModeCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] tuningMode = response.getResponseArray("data");
                byte hearthroughModeEnable = tuningMode[0];
                // The shift is done on the signed byte before masking; only bit 1 of the result is
                // kept, so the sign extension does not matter.
                byte pmStatus = (byte) (tuningMode[0] >> 1);
                int hea = ((hearthroughModeEnable & 0x01 ) > 0) ? 1 : 0;
                int pm = ((pmStatus & 0x01) > 0) ? 1 : 0;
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
                // Band keys are 0, 250, ... 12250 Hz, the inverse of the index mapping in
                // doSetUserEQGainCmd. A reply shorter than 102 bytes throws and fails the flow.
                // Gains are signed bytes, so 0xF6 is read as -10.
                for (int index = 0; index < 50; index++) {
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

    /**
     * Reads the two switch bits into the cached user EQ and reports according to the flow's
     * message ID: the 50-band setting for HA_EQ_INFO, a 16-band conversion for HA_COARSE_EQ_INFO,
     * or the compensation info from the parameters for HA_COMPENSATION_INFO. Other message IDs get
     * no result.
     */
    private void doGetUserEQSwitchCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getUserEQGainCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getUserEQGainCmd.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_SWITCH.getValue());

        getUserEQGainCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] switchTable = response.getResponseArray("data");
                // Bit 0 is the left switch and bit 1 the right, the positions doSetUserEQSwitchCmd
                // writes.
                byte leftSwitch = (byte) (switchTable[0] & 0x01);
                byte rightSwitch = (byte) ((switchTable[0] >> 1) & 0x01);

                this.mLorvevelHaUserEQSetting.setLeftOnOff((leftSwitch != 0));
                this.mLorvevelHaUserEQSetting.setRightOnOff((rightSwitch != 0));

                if(flowObj.getMsgID() == LorvevelMessageID.HA_EQ_INFO) {
                    this.performResult(flowObj, status,   this.mLorvevelHaUserEQSetting  );
                } else if (flowObj.getMsgID() == LorvevelMessageID.HA_COARSE_EQ_INFO) {
                    // The conversion starts from the 50-band gains that doGetUserEQGainCmd cached;
                    // overall gains and switches are carried over unchanged.
                    HashMap<Integer, Integer> newLeftBands = haMgr.convertGain50to16(this.mLorvevelHaUserEQSetting.getLeftBand().getBands());
                    HashMap<Integer, Integer> newRightBands = haMgr.convertGain50to16(this.mLorvevelHaUserEQSetting.getRightBand().getBands());

                    if (newLeftBands == null || newRightBands == null) {
                        logger7.d(logTag7, new StringBuilder().append("error = ").append("coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.").toString());
                        this.reportFail(flowObj,
                                new StringBuilder().append("coarseUserEQSetting: HA EQ Lib convertGain50to16 fail.").toString());
                        return;
                    }

                    int idx = 0;
                    // The arrays have 16 slots. If a conversion returns more than 16 bands the
                    // write throws and the flow fails; fewer leave null entries at the end.
                    LorvevelHaEQBand[] sortNewLeftBands = new LorvevelHaEQBand[16];
                    LorvevelHaEQBand[] sortNewRightBands = new LorvevelHaEQBand[16];
                    // TreeMap sorts by frequency ascending, so slot 0 holds the lowest band
                    // whatever order the HashMap returned.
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

    /**
     * WNR switch as a signed int from byte 0.
     */
    private void doGetWnrOnOffCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getWnrOnOffCmd = new HaStage(haMgr, currentContext, "GET_HA_CONFIG");
        getWnrOnOffCmd.setRequestUInt16("config_type", (short) ConfigType.HA_WNR_SWITCH.getValue());

        getWnrOnOffCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] wrnSwitchConfig = response.getResponseArray("data");
                int wrnSwitch = wrnSwitchConfig[0];
                this.performResult(flowObj, status, wrnSwitch);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getWnrOnOffCmd);
    }

    /**
     * Last of the five reads started by handleGetVolumeLevelSetting. It writes bytes 0 and 1 into
     * the shared setting and reports that same object, including the max-count, level and sync
     * values the earlier replies stored.
     */
    private void doGetVolumeIndexCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVolumeLevelCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVolumeLevelCmd.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_INDEX.getValue());

        getVolumeLevelCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] volumeLevelConfig = response.getResponseArray("data");
                byte aacVolumeLevelValue = volumeLevelConfig[0];
                byte lc3VolumeLevelValue = volumeLevelConfig[1];

                this.mLorvevelHaVolumeLevelSetting.setVolumeIndex(aacVolumeLevelValue, lc3VolumeLevelValue);
                this.performResult(flowObj, status, this.mLorvevelHaVolumeLevelSetting);
            } catch (Exception e) {
                this.logger7.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(getVolumeLevelCmd);
    }

    /**
     * Only updates the shared setting; any nonzero byte counts as on.
     */
    private void doGetVolumeSyncSwitchCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVolumeSyncSwitchCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVolumeSyncSwitchCmd.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_SYNC_SWITCH.getValue());

        getVolumeSyncSwitchCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] volumeSyncSwitchConfig = response.getResponseArray("data");
                boolean volumeSyncSwitchOnOff = (volumeSyncSwitchConfig[0] != 0);
                this.mLorvevelHaVolumeLevelSetting.setVolumeSyncSwitchOnOff(volumeSyncSwitchOnOff);
            } catch (Exception e) {
                this.logger7.e(e);
            }
        });
        this.haMgr.sendCmd(getVolumeSyncSwitchCmd);
    }

    /**
     * Writes the AEA configuration and reports the requested values, not a read-back. The third
     * data byte is always 0.
     */
    private void doSetAeaSettingCmd(FlowObj flowObj, boolean optEnable, boolean gainValueEnable, int optNoiseGateValue, int optGainValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setAeaSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setAeaSettingCmd.setRequestUInt16("config_type", (short) ConfigType.HA_AEA_CONFIGURATION.getValue());

        // Byte 0: bit 0 enable, bit 1 gain value enable, bits 2+ noise gate value; byte 1: gain value
        byte[] aeaSettingConfig = new byte[] {0x00, 0x00, 0x00};
        // Example: enable true, gain-enable false, noise gate 2 and gain 200 give byte 0 = 1 | 0 |
        // 8 = 0x09 and byte 1 = 0xC8. The noise gate is not masked, so 5 spills into bit 4 and a
        // later read, which keeps bits 2-3, returns 1.
        aeaSettingConfig[0] = (byte) ((optEnable ? 1 : 0) | ((gainValueEnable ? 1 : 0) << 1) | ((optNoiseGateValue) << 2));
        aeaSettingConfig[1] = (byte)(optGainValue & 0xff);
        aeaSettingConfig[2] = (byte) 0;
        setAeaSettingCmd.setRequestArray("data", aeaSettingConfig);

        setAeaSettingCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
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

    /**
     * Sends one byte holding the restore type cut to 8 bits, so 256 goes out as 0, and reports the
     * requested value.
     */
    private void doRestoreSidetoneSettingCmd(FlowObj flowObj, int restoreValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage restoreConfig = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        restoreConfig.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_RESTORE_SETTING.getValue());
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

    /**
     * HA restore. It uses the same single-byte layout as the sidetone restore under the HA config
     * type, and echoes the requested value.
     */
    private void doRestoreSettingCmd(FlowObj flowObj, int ResoreValue) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage ResoreChangeEQPresetCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        ResoreChangeEQPresetCmd.setRequestUInt16("config_type", (short) ConfigType.HA_RESTORE_SETTING.getValue());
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

    /**
     * Reports two signed counts from bytes 0 and 1.
     */
    private void doGetVividPtGainTableMaxCountCmd(FlowObj flowObj) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage getVividPtGainTableMaxCountCmd = new HaStage(this.haMgr, currentContext, "GET_HA_CONFIG");
        getVividPtGainTableMaxCountCmd.setRequestUInt16("config_type", (short) ConfigType.VIVIDPT_GAINTABLE_MAXCOUNT.getValue());

        getVividPtGainTableMaxCountCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
                byte[] vividPtGainTableMaxCountConfig = response.getResponseArray("data");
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

    /**
     * Decodes a variable number of 4-byte gain entries into the three slots of a
     * LorvevelVividPtGainTable.
     */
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
                    // The loop runs while i * 4 is below the length, so a trailing partial entry
                    // reads past the end, throws and fails the flow. For example, a 6-byte reply
                    // fails on its second entry.
                    vividPtGainTableTypeIndex = (i) * 4;
                    vividPtGainTableGainSelectedIndex = vividPtGainTableTypeIndex + 1;
                    vividPtGainTableGainMinIndex = vividPtGainTableGainSelectedIndex + 1;
                    vividPtGainTableGainMaxIndex = vividPtGainTableGainMinIndex + 1;
                    vividPtGainTableType = vividPtGainTableConfig[vividPtGainTableTypeIndex];
                    vividPtGainTableGainSelectedByteValue = vividPtGainTableConfig[vividPtGainTableGainSelectedIndex++];
                    vividPtGainTableGainMinValue = vividPtGainTableConfig[vividPtGainTableGainMinIndex];
                    vividPtGainTableGainMaxValue = vividPtGainTableConfig[vividPtGainTableGainMaxIndex];
                    LorvevelVividPtGainTableNode  vividPtGainTableNode = new LorvevelVividPtGainTableNode(vividPtGainTableGainSelectedByteValue, vividPtGainTableGainMinValue, vividPtGainTableGainMaxValue);
                    // Type 1 fills the first slot and type 2 the second; any other type, including
                    // 0 or 3, fills the third. A repeated type overwrites the earlier node, and
                    // types that never appear leave their slot null.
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

    /**
     * Packs the two flags into one byte, first argument in bit 0 and second in bit 1. Example:
     * (true, false) is 0x01 and (true, true) is 0x03.
     */
    private void doSetBeamformingSettingCmd(FlowObj flowObj, boolean leftOnOff, boolean rightOnOff) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setBeamformingSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setBeamformingSettingCmd.setRequestUInt16("config_type", (short) ConfigType.BEAMFORMING_SETTINGS.getValue());

        byte[] BeamformingConfig = new byte[] {0x00};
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

    /**
     * Same two-bit packing as beamforming, under the AFC config type, and the requested flags are
     * echoed back.
     */
    private void doSetAfcSettingCmd(FlowObj flowObj, boolean optEnable, boolean gainValueEnable) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();
        HaStage setAfcSettingCmd = new HaStage(this.haMgr, currentContext, "SET_HA_CONFIG");
        setAfcSettingCmd.setRequestUInt16("config_type", (short) ConfigType.HA_AFC_CONFIG.getValue());

        byte[] afcSettingConfig = new byte[] {0x00};
        afcSettingConfig[0] = (byte) ((optEnable ? 1 : 0) | ((gainValueEnable ? 1 : 0) << 1));
        setAfcSettingCmd.setRequestArray("data",afcSettingConfig);

        setAfcSettingCmd.onSendCompletion((final byte status, final HaStage response) -> {
            try {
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

    /**
     * Writes a side's audiogram to NV key 0xEF60, the key doGetAudiogramCmd reads, in 7-byte
     * entries sorted by frequency. The completion reports with no content.
     */
    private void doSetAudiogramCmd(FlowObj flowObj, HashMap<Integer, Integer> audioGram, AgentPartnerEnum agentPartner) {
        Context currentContext = this.connector.getLorvevelLinker().getContext();

        HaStage setAudihgramCmd = new HaStage(this.haMgr, currentContext, "UPDATE_NVKEY_RESP_NVID", agentPartner );
        setAudihgramCmd.setRequestUInt16("nvkey_id", (short) 0xEF60);
        // TreeMap orders the entries by ascending frequency, so the device gets a sorted list
        // whatever order the caller's map had.
        TreeMap<Integer, Integer> sortAudioGram = new TreeMap<>();
        sortAudioGram.putAll(audioGram);
        // Each entry is 7 bytes: marker 1, frequency * 100 (4 bytes), gain * 100 (2 bytes)
        byte[] audioGramByte = new byte[7 * audioGram.size()];
        int index = 0;
        for (Map.Entry<Integer, Integer> entry : sortAudioGram.entrySet()) {
            // The frequency is multiplied by 100 in int: 1000 Hz becomes 100000, well within
            // range, but a frequency above 21474836 would overflow.
            byte[] frequency = Converter.intToBytes(entry.getKey()*100);
            // The gain times 100 is cut to a short, so gains from -327 to 327 fit; 400 becomes
            // 40000, which wraps to -25536.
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
                // Reports with null content. When both sides are written, as in
                // handleSaveHaCompensationInfo, each write reports separately.
                this.performResult(flowObj, status, null);
            } catch (Exception e) {
                this.logger7.e(e);
                reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(setAudihgramCmd);
    }
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    public LorvevelSDK mLorvevelSdk;

    /**
     * Sends the low 8 bits of onOff and echoes the full int back as the result.
     */
    private void doSetHearThroughSwitchOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Same single-byte write for the hearing test mode switch; doGetHearingTestModeOnOffCmd reads
     * the same config type.
     */
    private void doSetHearingTestModeOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Byte 0 is 1 or 0, and bytes 1-2 hold the 16-bit value low byte first. Example: 300 becomes
     * 0x01, 0x2C, 0x01. Values above 65535 lose their high bits.
     */
    private void doSetHowlingDetectionSettingCmd(FlowObj flowObj, boolean onOff, int percentage) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_HOWLING_DETECTION.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) (onOff ? 1 : 0), (byte) (percentage & 0xFF), (byte) ((percentage >> 8) & 0xFF)});
        haStage.onSendCompletion((status, stage) -> {
            try {
                LorvevelHaHowlingDetectionSetting setting = new LorvevelHaHowlingDetectionSetting(onOff, percentage);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Single-byte write of the in-ear detection switch, echoed as an Integer.
     */
    private void doSetInearDetectionOnOffCmd(FlowObj flowObj, int onOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Byte 0 holds the first enable flag in bit 0 and the first mode in bits 1-4, byte 1 the first
     * level in bits 0-1, and bytes 2 and 3 do the same for the second triple.
     */
    private void doSetInrSettingCmd(FlowObj flowObj, boolean rightEnabled, int rightMode, int rightLevel, boolean leftEnabled, int leftMode, int leftLevel) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_INR_CONFIG.getValue());
        byte[] data = new byte[4];
        data[0] = (byte) (0 | (rightEnabled ? 1 : 0));
        // Example: mode 5 shifts to 10, so enabled gives 0x0B; level 6 masked with 3 gives 2. A
        // mode above 15 loses bits: 17 becomes 34 & 30 = 2, which reads back as 1.
        data[0] = (byte) (data[0] | ((rightMode << 1) & 30));
        data[1] = (byte) (0 | (rightLevel & 3));
        data[2] = (byte) (0 | (leftEnabled ? 1 : 0));
        data[2] = (byte) (data[2] | ((leftMode << 1) & 30));
        data[3] = (byte) (0 | (leftLevel & 3));
        haStage.setRequestArray("data", data);
        haStage.onSendCompletion((status, stage) -> {
            try {
                // doSetInrSetting passes the left values as the first triple, so bytes 0-1 carry
                // the left settings, where doGetInrSettingCmd reads them. The echo is built in the
                // same positional order.
                LorvevelHaInrSetting setting = new LorvevelHaInrSetting(rightEnabled, rightMode, rightLevel, leftEnabled, leftMode, leftLevel);
                this.performResult(flowObj, status, setting);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Updates the shared setting on completion but reports nothing; in setVolumeLevelSetting2 the
     * volume-index write reports for the whole group.
     */
    private void doSetLevelSyncSwitchCmd(FlowObj flowObj, boolean onOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_LEVEL_SYNC_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) (onOff ? 1 : 0)});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelHaVolumeLevelSetting.setLevelSyncSwitchOnOff(onOff);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Byte 0 carries the first argument and byte 1 the second. setVolumeLevelSetting2 passes the
     * left index first, which matches how the level push and read feed setLevelIndex. An index of
     * -1 goes out as 0xFF.
     */
    private void doSetLevelIndexCmd(FlowObj flowObj, int rightLevelIndex, int leftLevelIndex) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Sends the channel cut to one byte and echoes the full value.
     */
    private void doSetMicControlChannelCmd(FlowObj flowObj, int value) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Seven bytes: flags in byte 0, the first frequency low byte first in bytes 1-2, the first
     * volume in byte 3, the second frequency in bytes 4-5 and the second volume in byte 6.
     */
    private void doSetPuretoneGeneratorCmd(FlowObj flowObj, boolean onOff, int frequencyL, int volumeL, boolean sideChain, int frequencyR, int volumeR) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.HA_PURETONE_GENERATOR.getValue());
        byte[] data = new byte[7];
        data[0] = (byte) (0 | (onOff ? 1 : 0));
        data[0] = (byte) (data[0] | ((sideChain ? 1 : 0) << 1));
        // Example: a first frequency of 1000 gives 0xE8, 0x03; a volume of -20 goes out as 0xEC.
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * The level goes in bits 1-7 and the enable flag in bit 0. Example: enabled with level 5 gives
     * 0x0B. A level over 127 loses its top bit, so 130 is read back as 2.
     */
    private void doSetMpoAdjustmentSettingCmd(FlowObj flowObj, boolean rightEnabled, int rightLevel) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Nine bytes, one 3-byte group per parameter. Group 0 places its DRC and MFA bits at 3 to 6
     * and the other groups at 1 to 4, the layout doGetMixModeSettingCmd decodes. All three
     * parameters must be non-null.
     */
    private void doSetMixModeSettingCmd(FlowObj flowObj, LorvevelHaMixModeParameter haMixModeParameter0, LorvevelHaMixModeParameter haMixModeParameter1, LorvevelHaMixModeParameter haMixModeParameter2) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
                // Gains are cut to their low byte; a gain of -6 goes out as 0xFA and reads back as
                // -6 because the reader keeps the byte signed.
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Sets the running mode index. The completion updates mRunningModeIndex and reports only when
     * the setting has no table; with a table, doSetSpecificModeTableCmd sends the report instead.
     */
    private void doSetModeIndexCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Byte 0 carries the first value and byte 1 the second. doRestoreHaSetting passes the left
     * mute status first, so byte 0 is the left side's value.
     */
    private void doSetMuteStatusCmd(FlowObj obj, int rightMuteStatus, int leftMuteStatus) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * First flag in bit 0 and second in bit 1; doSetSidetoneAfcSetting passes the left flag first.
     */
    private void doSetSidetoneAfcSettingCmd(FlowObj flowObj, boolean rightOnOff, boolean leftOnOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Same two-bit packing under the sidetone beamforming config, with the arguments echoed in the
     * order given.
     */
    private void doSetSidetoneBeamformingSettingCmd(FlowObj flowObj, boolean rightOnOff, boolean leftOnOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Only updates the shared sidetone setting; the sidetone volume-index write reports the group.
     */
    private void doSetSidetoneLevelSyncSwitchCmd(FlowObj flowObj, boolean onOff) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
        haStage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_LEVEL_SYNC_SWITCH.getValue());
        haStage.setRequestArray("data", new byte[]{(byte) (onOff ? 1 : 0)});
        haStage.onSendCompletion((status, stage) -> {
            try {
                this.mLorvevelSidetoneVolumeLevelSetting.setLevelSyncSwitchOnOff(onOff);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Byte 0 gets the first index and byte 1 the second, with -1 sent as 0xFF. No report is made
     * here.
     */
    private void doSetSidetoneLevelIndexCmd(FlowObj flowObj, int rightLevelIndex, int leftLevelIndex) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Sidetone mirror of doSetModeIndexCmd: it updates mSidetoneRunningModeIndex and reports only
     * for a table-less setting.
     */
    private void doSetSidetoneModeIndexCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Request: byte 0 is the mode index, byte 1 holds eight switches from left MFA in bit 0 to
     * right INR in bit 7, byte 2 is the NR level cut to 8 bits, and byte 3 is 0. The setting must
     * carry a table, or getTable() gives a NullPointerException before sending.
     */
    private void doSetSidetoneSpecificModeTableCmd(FlowObj flowObj, LorvevelHaSpecificModeSetting haSpecificModeSetting) {
        Context context = this.connector.getLorvevelLinker().getContext();
        HaStage haStage = new HaStage(this.haMgr, context, "SET_HA_CONFIG");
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
                // Status is 1 when the index equals the sidetone running index at completion time,
                // which the mode-index read or set from the same request may have changed just
                // before.
                LorvevelHaSpecificModeSetting setting = new LorvevelHaSpecificModeSetting(index, haSpecificModeSetting.getTable(), index == this.mSidetoneRunningModeIndex ? 1 : 0);
                LinkedList<LorvevelHaSpecificModeSetting> haSpecificModeSettings = new LinkedList<LorvevelHaSpecificModeSetting>();
                haSpecificModeSettings.add(setting);
                this.performResult(flowObj, status, haSpecificModeSettings);
            } catch (Exception e) {
                this.mLogger.e(e);
                this.reportFail(flowObj, e.getMessage());
            }
        });
        this.haMgr.sendCmd(haStage);
    }

    /**
     * Writes one HA mode table with the same 4-byte layout as the sidetone table write, and
     * reports a one-entry list marked running or not.
     */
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
                // The running flag compares the index against mRunningModeIndex when the reply
                // arrives, so an earlier mode-index set in the same flow already counts.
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

    /**
     * Byte 0 is left and byte 1 right; -1 is sent as 0xFF. The completion writes the cached
     * setting and reports from it.
     */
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
                // A fresh object receives copies of the cached indices and switches, so the
                // reported setting stays fixed when later replies change the cache.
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

    /**
     * Only updates the cached switch; this write reports nothing.
     */
    private void doSetVolumeSyncSwitchCmd(FlowObj flow, boolean onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.HA_VOLUME_SYNC_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) (onOff ? 1 : 0)});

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

    /**
     * Builds the 102-byte gain table: left overall at 0, left bands at key / 250 + 1, right
     * overall at 51 and right bands at key / 250 + 52. The completion replaces the cached setting
     * with both switches off and reports nothing.
     */
    private void doSetUserEQGainCmd(final FlowObj flow, int leftOverll, final HashMap<Integer, Integer> leftBands, int rightOverll, final HashMap<Integer, Integer> rightBands) {

        String stageName = "SET_HA_CONFIG";
        Context context = this.connector.getLorvevelLinker().getContext();
        final HaStage stage = new HaStage(this.haMgr, context, stageName);

        stage.setRequestUInt16("config_type", (short) ConfigType.HA_USEREQ_GAIN.getValue());

        byte[] data = new byte[102];
        data[0] = (byte) leftOverll;
        // Example: a left band at 1000 Hz goes to index 5 and the right one to 56; 1100 Hz also
        // maps to 5 because the division truncates. A key of 12500 or more throws
        // ArrayIndexOutOfBoundsException here, before sending, and that throw leaves the execution
        // method. Bands missing from the map are sent as 0.
        for (Map.Entry<Integer, Integer> entry : leftBands.entrySet()) {
            data[(entry.getKey() / 250) + 1] = entry.getValue().byteValue();
        }
        data[51] = (byte) rightOverll;
        for (Map.Entry<Integer, Integer> entry : rightBands.entrySet()) {
            data[(entry.getKey() / 250) + 52] = entry.getValue().byteValue();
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

    /**
     * Writes the two switch bits, left in bit 0 and right in bit 1. The completion sets them on
     * the cached user EQ and reports according to the flow's message ID, like
     * doGetUserEQSwitchCmd.
     */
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
                // Relies on the cache being set. It starts null, so a switch write whose reply
                // arrives before any gain read or write has cached a setting throws here and the
                // flow fails.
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

                    // For compensation saves the switch write reports the saved info from the
                    // parameters, not anything read back.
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


    /**
     * Single-byte WNR write, echoing the int back.
     */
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

    /**
     * Sidetone mirror of doSetVolumeIndexCmd: it writes the cache and reports a copy of it.
     */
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

    /**
     * Only updates the cached sidetone switch; no report.
     */
    private void doSetSidetoneVolumeSyncSwitchCmd(FlowObj flow, boolean onOff) {
        String stageName = "SET_HA_CONFIG";

        Context context = this.connector.getLorvevelLinker().getContext();

        HaStage stage = new HaStage(this.haMgr, context, stageName);

        // accept parameter
        stage.setRequestUInt16("config_type", (short) ConfigType.SIDETONE_VOLUME_SYNC_SWITCH.getValue());
        stage.setRequestArray("data", new byte[]{(byte) (onOff ? 1 : 0)});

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

    /**
     * Single-byte test-mode write that echoes the value.
     */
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

    /**
     * Any nonzero left value sets bit 0 and any nonzero right value sets bit 1. Example: (2, 0)
     * sends 0x01, yet the echo still carries 2 and 0.
     */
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

    /**
     * Single-byte sidetone WNR write, echoed back.
     */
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

    /**
     * Single-byte sidetone switch write, echoed back.
     */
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

    /**
     * Single-byte vivid passthrough mode write, echoed back.
     */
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

    /**
     * Single-byte vivid passthrough AFC write, echoed back.
     */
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

    /**
     * Single-byte LDNR write, echoed back.
     */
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

    /**
     * Sends the mode and three gain indices, each cut to one byte. The echo puts the node in slot
     * 1 for mode 1, slot 2 for mode 2, and slot 3 for any other mode, including 0.
     */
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
    public String logTag = LorvevelHaControl.class.getSimpleName();
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Each result gets its own thread: global listeners first, then the flow's own listener if
     * there is one. The thread runs outside the flow lock, so listeners may run while the next
     * flow starts.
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
     * Update handler for set flows. It logs the message as JSON, hands the running flow's
     * listeners the result on a new thread, and asks the SDK for the next flow.
     */
    private void performChangedResult(LorvevelStatusCode status, LorvevelBaseMsg updateMsg) {
        logger.d(logTag, "function = performChangedResult");
        logger.d(logTag, "result = " + new Gson().toJson(updateMsg));
        FlowObj runningFlow = null;
        boolean locked = false;
        try {
            // tryLock() takes the lock at once if it is free; otherwise the timed tryLock waits up
            // to 3000 ms. If both fail, no listener is told. An interrupt during the wait lands in
            // the catch and is only logged.
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                locked = true;
                runningFlow = sdk.runningFlow;
                if (runningFlow != null) {
                    performChangedCallbackByThread(runningFlow, status, updateMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (locked) {
                sdk.flowLock.unlock();
            }
        }
        // Runs even when the lock was not taken, and once per reported result, so a flow whose
        // stages report several times calls it several times.
        sdk.runNextFlow();
    }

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
     * Read-side twin of performChangedResult; it differs only in calling onGlobalRead and the
     * listener's onRead.
     */
    private void performReadResult(LorvevelStatusCode status, LorvevelBaseMsg readMsg) {
        logger.d(logTag, "function = performReadResult");
        logger.d(logTag, "result = " + new Gson().toJson(readMsg));
        FlowObj runningFlow = null;
        boolean locked = false;
        try {
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                locked = true;
                runningFlow = sdk.runningFlow;
                if (runningFlow != null) {
                    performReadCallbackByThread(runningFlow, status, readMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (locked) {
                sdk.flowLock.unlock();
            }
        }
        sdk.runNextFlow();
    }

    //Hearing Assistance
    public final void doSetAeaSetting(FlowObj flowObj) {
        // Execution methods share a pattern: check capability, unbox parameters and send. A
        // missing key or a wrong type throws while unboxing, before any command goes out.
        logger.d(logTag, "function = doSetAeaSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // The four values are passed to doSetAeaSettingCmd in this order and land at bit 0, bit 1,
        // bits 2 and up, and byte 1.
        boolean aeaOnoff = (boolean)flowObj.getParameter().get("KEY_HA_AEA_ONOFF");
        boolean aeaNROnoff = (boolean)flowObj.getParameter().get("KEY_HA_AEA_NR_ONOFF");
        int aeaNRLevel = (int)flowObj.getParameter().get("KEY_HA_AEA_NR_LEVEL");
        int aeaDetPeriod = (int)flowObj.getParameter().get("KEY_HA_AEA_DETECTION_PERIOD");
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
        // Left goes to bit 0 and right to bit 1 of the AFC byte.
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
        // The on/off flag goes to bit 0 and the mode-control flag to bit 1.
        this.doSetBeamformingSettingCmd(flowObj, onOff, modeControl);
        logger.d(logTag, "function = doSetBeamformingSetting-end");
    }

    /**
     * Writes the gains, then the switches. The flow's message ID is HA_COARSE_EQ_INFO, so the
     * switch reply converts the cached 50-band gains back to 16 bands for the report. The band map
     * here is the 50-band map built by setHaCoarseUserEQInfo.
     */
    public final void doSetHaCoarseUserEQSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHaCoarseUserEQSetting-begin");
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
        // Gains must be sent before the switches, so the switch reply can find the gain setting
        // cached in mLorvevelHaUserEQSetting.
        this.doSetUserEQGainCmd(flowObj, leftOverall, leftBand, rightOverall, rightBand);
        this.doSetUserEQSwitchCmd(flowObj, leftOnOff, rightOnOff);
        logger.d(logTag, "function = doSetHaCoarseUserEQSetting-end");
    }

    /**
     * Same two writes as the coarse version. Under HA_EQ_INFO the switch reply reports the cached
     * 50-band setting directly.
     */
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
        this.doSetUserEQGainCmd(flowObj, leftOverall, leftBand, rightOverall, rightBand);
        this.doSetUserEQSwitchCmd(flowObj, leftOnOff, rightOnOff);
        logger.d(logTag, "function = doSetHaUserEQSetting-end");
    }

    public final void doSetHearThroughMode(FlowObj flowObj) {
        logger.d(logTag, "function = doSetHearThroughMode-begin");
        // No capability check is made here, unlike most setters; only the parameter cast can fail.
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
        // The chip check comes before the capability check, so an AB159x device is always rejected
        // with its own message.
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
        // The frame size is written as the 16-bit value in bytes 1-2.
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
        // Left values go first, which puts them in bytes 0-1 of the INR data, where the reader
        // looks for the left side.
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
        int channel = (int)flowObj.getParameter().get("KEY_HA_MIC_CONTROL_CHANNEL");
        this.doSetMicControlChannelCmd(flowObj, channel);
        logger.d(logTag, "function = doSetMicControlChannel-end");
    }
    public final void doCalHaCompensationInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doCalHaCompensationInfo-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // No device traffic: the calculation runs locally, and its result is reported through the
        // flow's read handler.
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
        // Constructor order is on/off, left DRC, left MFA, left gain, right DRC, right MFA, right
        // gain; doSetMixModeSettingCmd reads them back through the getters.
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

    /**
     * Sends the HA_MUTE command with the two mute values; setMuteStatus queues this method, and
     * the restore command itself is sent by handleRestoreHaSetting.
     */
    public final void doRestoreHaSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doRestoreHaSetting-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        int leftMuteStatus = (int)flowObj.getParameter().get("KEY_HA_LEFT_MUTE_STATUS");
        int rightMuteStatus = (int)flowObj.getParameter().get("KEY_HA_RIGHT_MUTE_STATUS");
        // The left value goes first, so it lands in byte 0 of the mute data.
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
        int leftFreq = (int)flowObj.getParameter().get("KEY_HA_PURETONE_LEFT_FREQ");
        int leftDbfs = (int)flowObj.getParameter().get("KEY_HA_PURETONE_LEFT_DBFS");
        boolean rightOnOff = (boolean)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_ONOFF");
        int rightFreq = (int)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_FREQ");
        int rightDbfs = (int)flowObj.getParameter().get("KEY_HA_PURETONE_RIGHT_DBFS");
        // Frequencies go out low byte first, and volumes are cut to their low byte.
        this.doSetPuretoneGeneratorCmd(flowObj, leftOnOff, leftFreq, leftDbfs, rightOnOff, rightFreq, rightDbfs);
        logger.d(logTag, "function = doSetPuretoneGenerator-end");
    }

    /**
     * With a partner, it first refreshes the partner destination, then reads the partner
     * audiogram, then the agent audiogram; only the agent read reports. Without a partner, only
     * the agent is read and the partner side of the result is whatever was stored before.
     */
    public final void doGetHaAudiogramInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetHaAudiogramInfo-begin");
        boolean isSupport = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if(!isSupport) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        if(!sdk.isPartnerExisting()) {
            logger.d(logTag, "doGetHaAudiogramInfo: partner does not exist.");
        }
        if(sdk.isPartnerExisting()) {
            this.doGetAvaDstCmd(flowObj);
            this.doGetAudiogramCmd(flowObj, AgentPartnerEnum.PARTNER);
        }
        this.doGetAudiogramCmd(flowObj, AgentPartnerEnum.AGENT);
        logger.d(logTag, "function = doGetHaAudiogramInfo-end");
    }

    public final void doSetSidetoneAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doSetSidetoneAfcSetting-begin");
        if(!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            this.rejectUnsupported(flowObj,  "Device does not support this API.");
            return;
        }
        // Left goes to bit 0 and right to bit 1 of the sidetone AFC byte.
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
        // The gain read caches the 50-band gains and the switch read reports; under
        // HA_COARSE_EQ_INFO it converts to 16 bands first.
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


    public final void getHaUserEqSetting(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetHaUserEQSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // Same pair as the coarse read. Under HA_EQ_INFO the switch reply reports the cached
        // 50-band setting unchanged.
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

        // Without a table only the sidetone mode index is written, and that write reports a
        // one-entry list.
        if (setTable.getTable() == null) {
            /* Only set sidetone mode index */
            this.doSetSidetoneModeIndexCmd(flow, setTable);
        } else {
            /* Set sidetone mode table */
            this.doGetSidetoneLevelModeMaxCountCmd(flow);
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

        // The parameter is unboxed from Integer, so a missing key throws NullPointerException. No
        // capability check is made.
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

        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // An index pair must be both -1 or both set. Example: left 3 and right -1 is cancelled;
        // both -1 passes and sends 0xFF twice.
        boolean isSetLevelSyncSwitch = (boolean) flow.getParameter().get("KEY_SIDETONE_LEVEL_SYNC_SWITCH");
        int levelInd1 = (int) flow.getParameter().get("KEY_SIDETONE_LEFT_LEVEL_INDEX");
        int levelInd2 = (int) flow.getParameter().get("KEY_SIDETONE_RIGHT_LEVEL_INDEX");

        boolean isSetVolumeSyncSwitch = (boolean) flow.getParameter().get("KEY_SIDETONE_VOLUME_SYNC_SWITCH");
        int volumeInd1 = (int) flow.getParameter().get("KEY_SIDETONE_LEFT_VOLUME_INDEX");
        int volumeInd2 = (int) flow.getParameter().get("KEY_SIDETONE_RIGHT_VOLUME_INDEX");
        /* check the input parameters */
        if ((levelInd1 != -1 && levelInd2 == -1) || (levelInd1 == -1 && levelInd2 != -1)
                || (volumeInd1 != -1 && volumeInd2 == -1) || (volumeInd1 == -1 && volumeInd2 != -1)) {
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

        // The chip check runs before the capability check, so AB159x gets the chip-specific
        // message.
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

        // The same setting object that setSpecificModeSetting stored; a missing entry throws when
        // getTable() is called.
        LorvevelHaSpecificModeSetting setTable = (LorvevelHaSpecificModeSetting) flow.getParameter()
                .get("KEY_HA_SPECIFIC_MODE_TABLE");

        // A table-less setting writes only the mode index, and that write reports.
        if (setTable.getTable() == null) {
            /* Only set mode index */
            this.doSetModeIndexCmd(flow, setTable);
        } else {
            /* Set mode table */
            this.doGetLevelModeMaxCountCmd(flow);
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

        // Must be a LorvevelHaStatus. Its left and right values go to bits 0 and 1, where any
        // nonzero value counts as on.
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

        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        this.doSetVividPtAfcSettingCmd(flow, (Integer) flow.getParameter().get("KEY_VIVID_PT_AFC_ONOFF"));

        logger7.d(logTag7, "function = " + "doSetVividPtAfcSetting-end");
    }


    /**
     * Runs the flow's execution if one was set. performExecution returning false is logged, and
     * false is returned so the caller knows nothing ran.
     */
    @Override
    public final boolean processFlow(FlowObj flow) {
        logger7.d(logTag7, "function = " + "execFlow");

        logger7.d(logTag7, "execFlow: " + flow.getFlowEnum());
        logger7.d(logTag7, "variable = " + new Gson().toJson(flow));

        if (flow.performExecution()) {
            return true;
        }

        logger7.i(logTag7, "FlowExecution is null, it is old architecture flow.");

        /* No old architecture flow is handled here */
        flow.getFlowEnum().ordinal();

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

        // Must be present, or the mode-node checks throw. The node chosen is the first non-null
        // one.
        LorvevelVividPtGainTable table = (LorvevelVividPtGainTable) flow.getParameter().get("KEY_VIVID_PT_GAIN_TABLE");
        /* Use the first mode node that is set */
        int mode = 0;
        // Default when no node is set: mode 0 with gains 0, 0, 0. The echo then puts this node in
        // slot 3, because 0 is neither 1 nor 2.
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

    /**
     * Packs the audiogram into a read flow under HA_COMPENSATION_INFO. The execution calculates
     * locally, and the result reaches the listener through performReadResult.
     */
    @Override
    public final void calculateHearingAidCompensation(LorvevelHaAudiogramInfo info,
            @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_HA_AUDIOGRAM_INFO", info);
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
        return haMgr.calculateHlcWithFakePrescription(levels, values);
    }

    public final void getRunningSpecificModeSetting2(FlowObj flow) {
        logger7.d(logTag7, "function = " + "doGetRunningSpecificModeSetting-begin");

        if (!sdk.getAudioFeatureCapabilities().isHaSupport() && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flow, "Device does not support this API.");
            return;
        }

        // Count first, then index. The mode-index reply, under HA_RUNNING_SPECIFIC_MODE_SETTING,
        // fetches the running mode's table, and that reply reports.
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

        // Same pairing check as the sidetone version. A rejection uses rejectUnsupported, so the
        // listener sees CANCEL status with the invalid-index message.
        boolean isSetLevelSyncSwitch = (boolean) flow.getParameter().get("KEY_HA_LEVEL_SYNC_SWITCH");
        int levelInd1 = (int) flow.getParameter().get("KEY_HA_LEFT_LEVEL_INDEX");
        int levelInd2 = (int) flow.getParameter().get("KEY_HA_RIGHT_LEVEL_INDEX");

        boolean isSetVolumeSyncSwitch = (boolean) flow.getParameter().get("KEY_HA_VOLUME_SYNC_SWITCH");
        int volumeInd1 = (int) flow.getParameter().get("KEY_HA_LEFT_VOLUME_INDEX");
        int volumeInd2 = (int) flow.getParameter().get("KEY_HA_RIGHT_VOLUME_INDEX");
        /* check the input parameters */
        if ((levelInd1 != -1 && levelInd2 == -1) || (levelInd1 == -1 && levelInd2 != -1)
                || (volumeInd1 != -1 && volumeInd2 == -1) || (volumeInd1 == -1 && volumeInd2 != -1)) {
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
     * Prefixes the reason with "FAIL: "; a null reason becomes "FAIL: null" through string
     * concatenation. The result uses STATUS_FAIL.
     */
    public final boolean reportFail(FlowObj flow, String failReason) {
        String fail = "FAIL: ";
        fail += failReason;

        return this.performResult(flow, LorvevelStatusCode.STATUS_FAIL, fail);
    }

    /**
     * Prefixes the message with "CANCEL: " and reports STATUS_CANCEL; unsupported devices and
     * invalid inputs both come through here.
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

        // Sidetone count, then sidetone index; the index reply fetches the running sidetone table,
        // which reports.
        this.doGetSidetoneLevelModeMaxCountCmd(flow); /* Get sidetone max mode count */
        this.doGetSidetoneModeIndexCmd(flow); /* Get sidetone mode index */

        logger7.d(logTag7, "function = " + "doGetSidetoneRunningSpecificModeSetting-end");
    }

    /**
     * Public entry points queue a FlowObj and return at once. Read flows use performReadResult as
     * their update handler, and set flows use performChangedResult.
     */
    @Override
    public final void getAEASetting(@Nullable  LorvevelDeviceListener listener) {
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
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUDIOGRAM_INFO,
                LorvevelMessageID.HA_AUDIOGRAM_INFO,
                listener);
        // The audiogram execution may issue up to three stages, but only the agent read reports.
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

    /**
     * The message ID HA_COARSE_EQ_INFO is what makes the switch reply convert to 16 bands; the
     * execution itself is the same pair of reads as the 50-band version.
     */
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

    /**
     * Runs getInEarDetectionOnOff, which checks capability and reads the in-ear switch.
     */
    @Override
    public final void getInearDetectionOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_INEAR_DETECTION_ONOFF,
                LorvevelMessageID.HA_INEAR_DETECTION_SWITCH,
                callback);
        obj.setExecution(this::getInEarDetectionOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * HA Mode Tuning
     */
    @Override
    public final void getHearingTuningModeStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_TUNING_MODE_STATUS,
                LorvevelMessageID.HA_TUNING_MODE_STATUS,
                callback);
        obj.setExecution(this::doGetTuningModeStatus);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    public final void doGetTuningModeStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetTuningModeStatus-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetTuningModeStatusCmd(flowObj);
        logger.d(logTag, "function = doGetTuningModeStatus-end");
    }

    /**
     * Prefixes "TIMEOUT: " and reports STATUS_TIMEOUT. The response-timeout callback calls it with
     * the flow enum's name.
     */
    public final boolean reportTimeoutResult(FlowObj flowObj, String errMsg) {
        return performResult(flowObj, LorvevelStatusCode.STATUS_TIMEOUT, "TIMEOUT: " + errMsg);
    }

    /*
     *  Get Specific Mode Setting
     */

    @Override
    public final void getSpecificModeSetting(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_HA_MODE_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.HA_SPECIFIC_MODE_SETTING, parameter, callback);
        obj.setExecution(this::doGetSpecificModeSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    public final void doGetSpecificModeSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpecificModeSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // The count must be requested before the index, because the index reply uses mModeMaxCount
        // to decide how many tables to fetch.
        doGetLevelModeMaxCountCmd(flowObj);
        doGetModeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSpecificModeSetting-end");
    }

    @Override
    public void getSpecificModeName(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        HashMap<String, Object> parameter = new HashMap<>();
        // The index is unboxed from Integer in doGetSpecificModeName and then sent as a single
        // byte.
        parameter.put("KEY_HA_MODE_NAME_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPECIFIC_MODE_NAME,
                LorvevelMessageID.HA_SPECIFIC_MODE_NAME, parameter, callback);
        obj.setExecution(this::doGetSpecificModeName);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    public final void doGetSpecificModeName(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpecificModeName-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetSpecificModeNameCmd(flowObj, (Integer) flowObj.getParameter().get("KEY_HA_MODE_NAME_INDEX"));
        logger.d(logTag, "function = doGetSpecificModeName-end");

    }

    /*
     *  Get Volume Level Setting
     */
    @Override
    public final void getVolumeLevelSetting(@Nullable LorvevelDeviceListener callback) {
        // The shared setting is replaced when the flow is queued, not when it runs. The max-count
        // reply replaces it again during the read.
        mLorvevelHaVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_VOLUME_LEVEL_SETTING,
                LorvevelMessageID.HA_VOLUME_LEVEL_SETTING,
                callback);
        obj.setExecution(this::handleGetVolumeLevelSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public final void getWnrOnOff(@Nullable LorvevelDeviceListener callback) {
        // Execution goes through handleGetWnrOnOff, which checks capability and reads byte 0.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_WNR_ONOFF,
                LorvevelMessageID.HA_WNR_SWITCH,
                callback);
        obj.setExecution(this::handleGetWnrOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * Get Speaker Ref Table
     */
    @Override
    public final void getSpeakerRefTable(@Nullable LorvevelDeviceListener callback) {
        // The speaker reference read needs a 20-byte reply and reports ten left and ten right
        // values.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_SPEAKER_REF_TABLE,
                LorvevelMessageID.HA_SPEAKER_REF_TABLE,
                callback);
        obj.setExecution(this::doGetSpeakerRefTable);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    public final void doGetSpeakerRefTable(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSpeakerRefTable-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetSpeakerRefTableCmd(flowObj);
        logger.d(logTag, "function = doGetSpeakerRefTable-end");
    }

    /**
     * Get Puretone Generator
     */
    @Override
    public final void getPuretoneGenerator(@Nullable LorvevelDeviceListener callback) {
        // Executes getPuretoneGenerator2, which checks capability before the read.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_PURETONE_GENERATOR,
                LorvevelMessageID.HA_PURETONE,
                callback);
        obj.setExecution(this::getPuretoneGenerator2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hearing Test Mode Switch
     */
    @Override
    public void getHearingTestModeSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        // getHearingTestModeSwitchOnOff2 rejects AB159x chips before checking capability.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEARING_TEST_MODE,
                LorvevelMessageID.HA_HEARINGTESTMODE_SWITCH,
                callback);
        obj.setExecution(this::getHearingTestModeSwitchOnOff2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Test Mode Status
     */
    @Override
    public final void getTestModeStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_TEST_MODE_STATUS,
                LorvevelMessageID.HA_TEST_MODE_STATUS,
                callback);
        obj.setExecution(this::doGetTestModeStatus);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    public final void doGetTestModeStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetTestModeStatus-begin");
        if (!sdk.getAudioFeatureCapabilities().isHaSupport()
                && !sdk.getAudioFeatureCapabilities().isPsapSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetTestModeStatusCmd(flowObj);
        logger.d(logTag, "function = doGetTestModeStatus-end");
    }

    /**
     * Get Inr Setting
     */
    @Override
    public final void getInrSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_INR_SETTING,
                LorvevelMessageID.HA_INR_SETTING,
                callback);
        obj.setExecution(this::getInrSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Howling Detection Setting
     */
    @Override
    public final void getHowlingDetectionSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HOWLING_DETECTION_SETTING,
                LorvevelMessageID.HA_HOWLING_DETECTION_STATUS,
                callback);
        obj.setExecution(this::getHowlingDetectionSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Mic Control Channel
     */
    @Override
    public final void getHaMicControlChannel(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_MIC_CONTROL_CHANNEL,
                LorvevelMessageID.HA_MIC_CONTROL_CHANNEL,
                callback);
        obj.setExecution(this::getMicControlChannel);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA User EQ Setting
     */
    @Override
    public final void getHaUserEQSetting(@Nullable LorvevelDeviceListener callback) {
        // Message ID HA_EQ_INFO makes the switch reply report the 50-band setting unchanged.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_USER_EQ_SETTING,
                LorvevelMessageID.HA_EQ_INFO,
                callback);
        obj.setExecution(this::getHaUserEqSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hear Through Mode
     */
    @Override
    public final void getHearThroughMode(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEAR_THROUGH_MODE,
                LorvevelMessageID.HEAR_THROUGH_MODE,
                callback);
        obj.setExecution(this::getHearThroughMode2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Hear Through Switch On/Off
     */
    @Override
    public final void getHearThroughSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HEAR_THROUGH_SWITCH_ONOFF,
                LorvevelMessageID.HEAR_THROUGH_SWITCH,
                callback);
        obj.setExecution(this::getHearThroughSwitchOnOff2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA running Specific Mode Setting
     */
    @Override
    public final void getRunningSpecificModeSetting(@Nullable LorvevelDeviceListener callback) {
        // HA_RUNNING_SPECIFIC_MODE_SETTING is the message ID that makes the mode-index reply fetch
        // the running table.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.HA_RUNNING_SPECIFIC_MODE_SETTING,
                callback);
        obj.setExecution(this::getRunningSpecificModeSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get MPO Adjustment
     */
    @Override
    public final void getMpoAdjustment(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MPO_ADJUSTMENT,
                LorvevelMessageID.HA_MPO_ADJUSTMENT_STATUS,
                callback);
        obj.setExecution(this::getMpoAdjustment2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Mix Mode Setting
     */
    @Override
    public final void getMixModeSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_HA_MIX_MODE_SETTING,
                LorvevelMessageID.HA_MIX_MODE_SETTING,
                callback);
        obj.setExecution(this::getMixModeSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    //-------------------------- Restore HA Settings --------------------------//
    @Override
    public final void restoreHearingAidSetting(int restoreType, @Nullable LorvevelDeviceListener callback) {
        // restoreType is sent as a single byte by handleRestoreHaSetting, and the echoed value is
        // reported as a change.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_HA_RESTORE_TYPE", restoreType);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_HA_SETTING,
                LorvevelMessageID.HA_RESTORE_SETTING, parameter, callback);
        obj.setExecution(this::handleRestoreHaSetting);
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /*
     *   Get Sidetone Switch On/Off
     */
    @Override
    public final void getSidetoneSwitchOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_SWITCH_ONOFF,
                LorvevelMessageID.SIDETONE_SWITCH,
                callback);
        obj.setExecution(this::doGetSidetoneSwitchOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
     * Get Sidetone Running Specific Mode Setting
     */
    @Override
    public final void getSidetoneRunningSpecificModeSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_RUNNING_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.SIDETONE_RUNNING_SPECIFIC_MODE_SETTING,
                callback);
        obj.setExecution(this::getSidetoneRunningSpecificModeSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /*
      Get Sidetone Specific Mode Setting
     */
    @Override
    public final void getSidetoneSpecificModeSetting(int specificModeIndex, @Nullable LorvevelDeviceListener callback) {
        // -1 or 255 requests every sidetone mode; other values select one table.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("KEY_SIDETONE_MODE_INDEX", specificModeIndex);

        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_SPECIFIC_MODE_SETTING,
                LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING,
                parameter, callback);
        obj.setExecution(this::doGetSidetoneSpecificModeSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone Volume Level Setting
     */
    @Override
    public final void getSidetoneVolumeLevelSetting(@Nullable LorvevelDeviceListener callback) {
        // The same reset-per-call rule applies as for mLorvevelHaVolumeLevelSetting. This field is
        // shared by every pending sidetone volume-level request.
        mLorvevelSidetoneVolumeLevelSetting = new LorvevelHaVolumeLevelSetting();

        // The sidetone read runs five commands, and the last one, the sidetone volume index,
        // reports.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_VOLUME_LEVEL_SETTING,
                LorvevelMessageID.SIDETONE_VOLUME_LEVEL_SETTING,
                callback);
        obj.setExecution(this::doGetSidetoneVolumeLevelSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone AFC Setting
     */
    @Override
    public final void getSidetoneAfcSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_AFC_SETTING,
                LorvevelMessageID.SIDETONE_AFC_SETTING,
                callback);
        obj.setExecution(this::getSidetoneAfcSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone WNR On/Off
     */
    @Override
    public final void getSidetoneWnrOnOff(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_WNR_ONOFF,
                LorvevelMessageID.SIDETONE_WNR_SWITCH,
                callback);
        obj.setExecution(this::doGetSidetoneWnrOnOff);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get Sidetone Beamforming Setting
     */
    @Override
    public final void getSidetoneBeamformingSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_BEAMFORMING_SETTING,
                LorvevelMessageID.SIDETONE_BEAMFORMING_SETTING,
                callback);
        obj.setExecution(this::getSidetoneBeamformingSetting2);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Get HA Vivid PT GainTable Max Count
     */
    @Override
    public void getVividPtGainTableMaxCount(@Nullable LorvevelDeviceListener callback) {
        // No capability check follows: doGetVividPtGainTableMaxCount sends the read directly.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_GAINTABLE_MAXCOUNT,
                LorvevelMessageID.VIVID_PT_GAINTABLE_MAXCOUNT,
                callback);
        obj.setExecution(this::doGetVividPtGainTableMaxCount);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtGainTable(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_GAINTABLE,
                LorvevelMessageID.VIVID_PT_GAINTABLE,
                callback);
        obj.setExecution(this::doGetVividPtGainTable);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtLdnrSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_LDNR_SETTING,
                LorvevelMessageID.VIVID_PT_LDNR_SETTING,
                callback);
        obj.setExecution(this::handleGetVividPtLdnrSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtAfcSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_AFC_SETTING,
                LorvevelMessageID.VIVID_PT_AFC_SETTING,
                callback);
        obj.setExecution(this::doGetVividPtAfcSetting);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    @Override
    public void getVividPtMode(@Nullable LorvevelDeviceListener callback) {
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_VIVID_PT_MODE,
                LorvevelMessageID.VIVID_PT_MODE,
                callback);
        obj.setExecution(this::handleGetVividPtMode);
        obj.setUpdate(this::performReadResult);
        sdk.addFlow(obj);
    }

    /**
     * Sends the gain-table read without a capability check.
     */
    public final void doGetVividPtGainTable(FlowObj flowObj) {
        logger.d(logTag, "function = doGetVividPtGainTable-begin");
        doGetVividPtGainTableCmd(flowObj);
        logger.d(logTag, "function = doGetVividPtGainTable-end");
    }

    public final void doGetVividPtAfcSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetVividPtAfcSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetVividPtAfcSettingCmd(flowObj);
        logger.d(logTag, "function = doGetVividPtAfcSetting-end");
    }

    public final void doGetSidetoneSpecificModeSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneSpecificModeSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // Sidetone count first, then index; the index reply decides which tables to fetch.
        doGetSidetoneLevelModeMaxCountCmd(flowObj);
        doGetSidetoneModeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneSpecificModeSetting-end");
    }

    public final void doGetSidetoneVolumeLevelSetting(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneVolumeLevelSetting-begin");
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        // Five reads in this order. Only the last reports, the shared sidetone setting the earlier
        // replies filled.
        doGetSidetoneLevelModeMaxCountCmd(flowObj);
        doGetSidetoneLevelSyncSwitchCmd(flowObj);
        doGetSidetoneLevelIndexCmd(flowObj);
        doGetSidetoneVolumeSyncSwitchCmd(flowObj);
        doGetSidetoneVolumeIndexCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneVolumeLevelSetting-end");
    }

    public final void doGetSidetoneWnrOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneWnrOnOff-begin");
        if (!sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport()) {
            rejectUnsupported(flowObj, "Device does not support this API.");
            return;
        }
        doGetSidetoneWnrOnOffCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneWnrOnOff-end");
    }

    /**
     * No capability check; sends the sidetone switch read directly.
     */
    public final void doGetSidetoneSwitchOnOff(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneSwitchOnOff-begin");
        doGetSidetoneSwitchOnOffCmd(flowObj);
        logger.d(logTag, "function = doGetSidetoneSwitchOnOff-end");
    }

    @Override
    public final void setHaEQUtilsFreqs(double[] eqFreqs16, double[] eqFreqs50) {
        // Delegates to haMgr. The frequency arrays configure the 16- and 50-band conversions used
        // by the coarse EQ paths.
        this.haMgr.setHaEQUtilsFreqs(eqFreqs16, eqFreqs50);
    }

    @Override
    public final void saveHearingAidCompensation(LorvevelHaCompensationInfo compensationInfo, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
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

    @Override
    public final void setHaCoarseUserEQInfo(LorvevelHaCoarseUserEQInfo coarseEQ, @Nullable LorvevelDeviceListener listener) {
        // transfer 16 to 50 gains
        LorvevelHaEQBand[] left_16g_bands = coarseEQ.getCoarseUserEQ().getLeftBand().getBands();
        LorvevelHaEQBand[] right_16g_bands = coarseEQ.getCoarseUserEQ().getRightBand().getBands();
        HashMap<Integer, Integer> left_16g_actual_gains = new HashMap<>();
        HashMap<Integer, Integer> right_16g_actual_gains = new HashMap<>();
        // Frequencies and gains are cast to int, truncating any fraction: 1250.7 becomes 1250.
        for (int i = 0; i < 16; i++) {
            left_16g_actual_gains.put((int) left_16g_bands[i].getFreq(), (int) left_16g_bands[i].getGain());
            right_16g_actual_gains.put((int) right_16g_bands[i].getFreq(), (int) right_16g_bands[i].getGain());
        }
        HashMap<Integer, Integer> left_50g_actual_gains = haMgr.convertGain16to50(left_16g_actual_gains);
        HashMap<Integer, Integer> right_50g_actual_gains = haMgr.convertGain16to50(right_16g_actual_gains);
        if (left_50g_actual_gains == null || right_50g_actual_gains == null) {
            logger7.d(logTag7, "error = " + "coarseUserEQSetting: HA EQ Lib convertGain16to50 fail.");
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
        extras.put("KEY_HA_TUNINGMODE_STATUS", tuningModeStatus);
        // The status object itself goes into the map; setTuningModeStatus reads its left and right
        // values.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_TUNING_MODE_STATUS,
                LorvevelMessageID.HA_TUNING_MODE_STATUS, extras, listener);
        flow.setExecution(this::setTuningModeStatus);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void setMuteStatus(LorvevelHaStatus muteStatus, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_HA_LEFT_MUTE_STATUS", muteStatus.getLeftStatus());
        extras.put("KEY_HA_RIGHT_MUTE_STATUS", muteStatus.getRightStatus());
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_MUTE_STATUS, LorvevelMessageID.HA_MUTE_STATUS,
                extras, listener);
        flow.setExecution(this::doRestoreHaSetting);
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
        extras.put("KEY_SIDETONE_RESTORE_TYPE", restoreType);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_SIDETONE_SETTING,
                LorvevelMessageID.SIDETONE_RESTORE_SETTING, extras, listener);
        flow.setExecution(this::handleRestoreSidetoneSetting);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    public final void doGetVividPtGainTableMaxCount(FlowObj o) {
        logger7.d(logTag7, "function = doGetVividPtGainTableMaxCount-begin");
        doGetVividPtGainTableMaxCountCmd(o);
        logger7.d(logTag7, "function = doGetVividPtGainTableMaxCount-end");
    }

    /**
     * Config-type codes sent in each stage's "config_type" field. Every value fits the 16-bit
     * field; the largest is 0x3015. Hearing-aid codes are in the low range, with hear-through,
     * vivid passthrough and sidetone in separate 0x1000, 0x2000 and 0x3000 blocks.
     */
    public enum ConfigType {
        HA_LEVEL_INDEX              (0x0002,"HA_LEVEL_INDEX"),
        HA_LEVEL_SYNC_SWITCH        (0x0003,"HA_LEVEL_SYNC_SWITCH"),
        HA_LEVEL_MODE_MAXCOUNT      (0x0004,"HA_LEVEL_MODE_MAXCOUNT"),
        HA_VOLUME_INDEX             (0x0005,"HA_VOLUME_INDEX"),
        HA_VOLUME_SYNC_SWITCH       (0x0006,"HA_VOLUME_SYNC_SWITCH"),
        HA_MODE_INDEX               (0x0007,"HA_MODE_INDEX"),
        HA_SPECIFIC_MODE_TABLE      (0x0008,"HA_SPECIFIC_MODE_TABLE"),
        HA_AEA_CONFIGURATION        (0x0009,"HA_AEA_CONFIGURATION"),
        HA_WNR_SWITCH               (0x000A,"HA_WNR_SWITCH"),
        BEAMFORMING_SETTINGS        (0x000B,"BEAMFORMING_SETTINGS"),
        HA_AFC_CONFIG               (0x000C,"HA_AFC_CONFIG"),
        HA_INR_CONFIG               (0x000D,"HA_INR_CONFIG"),
        HA_USEREQ_SWITCH            (0x000E,"HA_USEREQ_SWITCH"),
        HA_USEREQ_GAIN              (0x000F,"HA_USEREQ_GAIN"),
        HA_SPEAKER_REFERENCE        (0x0010,"HA_SPEAKER_REFERENCE"),
        HA_PURETONE_GENERATOR       (0x0011,"HA_PURETONE_GENERATOR"),
        HA_MIXMODE_TOTALSETTING     (0x0012,"HA_MIXMODE_TOTALSETTING"),
        HA_HEARINGTUNINGMODE_SWITCH (0x0013,"HA_HEARINGTUNINGMODE_SWITCH"),
        HA_MPTESTMODE_SWITCH        (0x0014,"HA_MPTESTMODE_SWITCH"),
        HA_RESTORE_SETTING          (0x0015,"HA_RESTORE_SETTING"),
        HA_MUTE                     (0x0017,"HA_MUTE"),
        HA_HOWLING_DETECTION        (0x0018,"HA_HOWLING_DETECTION"),
        HA_MPO_ADJUSTMENT           (0x0019,"HA_MPO_ADJUSTMENT"),
        HA_INEAR_DETECTION          (0x001A,"HA_INEAR_DETECTION"),
        HA_MIC_CONTROL              (0x001C,"HA_MIC_CONTROL"),
        HA_HEARINGTESTMODE_SWITCH   (0x0020,"HA_HEARINGTESTMODE_SWITCH"),
        HA_SPECIFIC_MODE_NAME       (0x0021,"HA_SPECIFIC_MODE_NAME"),

        HEAR_THROUGH_SWITCH         (0x1001, "HEAR_THROUGH_SWITCH"),
        HEAR_THROUGH_MODE           (0x1002, "HEAR_THROUGH_MODE"),

        VIVIDPT_AFC_SWITCH          (0x2001, "VIVIDPT_AFC_SWITCH"),
        VIVIDPT_LDNR_SWITCH         (0x2002, "VIVIDPT_LDNR_SWITCH"),
        VIVIDPT_MODE                (0x2005, "VIVIDPT_MODE"),
        VIVIDPT_GAINTABLE_MAXCOUNT  (0x2006, "VIVIDPT_GAINTABLE_MAXCOUNT"),
        VIVIDPT_GAINTABLE_INDEX     (0x2007, "VIVIDPT_GAINTABLE_INDEX"),

        SIDETONE_SWITCH                 (0x3001, "SIDETONE_SWITCH"),
        SIDETONE_LEVEL_INDEX            (0x3002, "SIDETONE_LEVEL_INDEX"),
        SIDETONE_LEVEL_SYNC_SWITCH      (0x3003, "SIDETONE_LEVEL_SYNC_SWITCH"),
        SIDETONE_LEVEL_MODE_MAXCOUNT    (0x3004, "SIDETONE_LEVEL_MODE_MAXCOUNT"),
        SIDETONE_VOLUME_INDEX           (0x3005, "SIDETONE_VOLUME_INDEX"),
        SIDETONE_VOLUME_SYNC_SWITCH     (0x3006, "SIDETONE_VOLUME_SYNC_SWITCH"),
        SIDETONE_MODE_INDEX             (0x3007, "SIDETONE_MODE_INDEX"),
        SIDETONE_SPECIFIC_MODE_TABLE    (0x3008, "SIDETONE_SPECIFIC_MODE_TABLE"),
        SIDETONE_WNR_SWITCH             (0x300A, "SIDETONE_WNR_SWITCH"),
        SIDETONE_BEAMFORMING_SETTINGS   (0x300B, "SIDETONE_BEAMFORMING_SETTINGS"),
        SIDETONE_AFC_CONFIG             (0x300C, "SIDETONE_AFC_CONFIG"),
        SIDETONE_USEREQ_SWITCH          (0x300E, "SIDETONE_USEREQ_SWITCH"),
        SIDETONE_USEREQ_GAIN            (0x300F, "SIDETONE_USEREQ_GAIN"),
        SIDETONE_RESTORE_SETTING        (0x3015, "SIDETONE_RESTORE_SETTING")
        ;

        private int mValue;
        private String mName;

        ConfigType(int value, String name) {
            this.mValue = value;
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    }

    @Override
    public void setVividPtAfcSetting(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_AFC_ONOFF", onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_AFC_SETTING, LorvevelMessageID.VIVID_PT_AFC_SETTING, parameter,listener);
        flowObj.setExecution(this::setVividPtAfcSetting2);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSidetoneVolumeLevelSetting(LorvevelHaVolumeLevelSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_LEFT_LEVEL_INDEX",settings.getLeftLevelIndex());
        parameter.put("KEY_SIDETONE_RIGHT_LEVEL_INDEX",settings.getRightLevelIndex());
        parameter.put("KEY_SIDETONE_LEFT_VOLUME_INDEX",settings.getLeftVolumeIndex());
        parameter.put("KEY_SIDETONE_RIGHT_VOLUME_INDEX",settings.getRightVolumeIndex());
        parameter.put("KEY_SIDETONE_LEVEL_SYNC_SWITCH",settings.getLevelSyncSwitchOnOff());
        parameter.put("KEY_SIDETONE_VOLUME_SYNC_SWITCH",settings.getVolumeSyncSwitchOnOff());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_VOLUME_LEVEL_SETTING, LorvevelMessageID.SIDETONE_VOLUME_LEVEL_SETTING,parameter,listener);
        flowObj.setExecution(this::setSidetoneVolumeLevelSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public void setVividPtLdnrSetting(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_LDNR_ONOFF", onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_LDNR_SETTING, LorvevelMessageID.VIVID_PT_LDNR_SETTING, parameter,listener);
        flowObj.setExecution(this::setVividPtLdnrSetting2);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setVividPtMode(int mode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_MODE", mode);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_MODE, LorvevelMessageID.VIVID_PT_MODE,parameter,listener);
        flowObj.setExecution(this::setVividPtMode2);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setVolumeLevelSetting(LorvevelHaVolumeLevelSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_LEFT_LEVEL_INDEX",settings.getLeftLevelIndex());
        parameter.put("KEY_HA_RIGHT_LEVEL_INDEX",settings.getRightLevelIndex());
        parameter.put("KEY_HA_LEFT_VOLUME_INDEX",settings.getLeftVolumeIndex());
        parameter.put("KEY_HA_RIGHT_VOLUME_INDEX",settings.getRightVolumeIndex());
        parameter.put("KEY_HA_LEVEL_SYNC_SWITCH",settings.getLevelSyncSwitchOnOff());
        parameter.put("KEY_HA_VOLUME_SYNC_SWITCH",settings.getVolumeSyncSwitchOnOff());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_VOLUME_LEVEL_SETTING, LorvevelMessageID.HA_VOLUME_LEVEL_SETTING,parameter,listener);
        flowObj.setExecution(this::setVolumeLevelSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSpecificModeSetting(LorvevelHaSpecificModeSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_SPECIFIC_MODE_TABLE",settings);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_SPECIFIC_MODE_SETTING, LorvevelMessageID.HA_SPECIFIC_MODE_SETTING,parameter,listener);
        flowObj.setExecution(this::setSpecificModeSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSidetoneSpecificModeSetting(LorvevelHaSpecificModeSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();

        parameter.put("KEY_SIDETONE_SPECIFIC_MODE_SETTING",settings);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_SPECIFIC_MODE_SETTING, LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING,parameter,listener);
        flowObj.setExecution(this::setSidetoneSpecificModeSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSidetoneSwitchOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_SWITCH_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_SWITCH_ONOFF, LorvevelMessageID.SIDETONE_SWITCH,parameter,listener);
        flowObj.setExecution(this::setSidetoneSwitchOnOff2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSidetoneBeamformingSetting(LorvevelBeamformingSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_BEAMFORMING_ONOFF",settings.getBeamformingOnOff());
        parameter.put("KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF",settings.getbeamformingModeControlOnOff());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_BEAMFORMING_SETTING, LorvevelMessageID.SIDETONE_BEAMFORMING_SETTING,parameter,listener);
        flowObj.setExecution(this::doSetSidetoneBeamformingSetting);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setWnrOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_WNR_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_WNR_ONOFF, LorvevelMessageID.HA_WNR_SWITCH,parameter,listener);
        flowObj.setExecution(this::setWnrOnOff2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void setSidetoneWnrOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_WNR_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_WNR_ONOFF, LorvevelMessageID.SIDETONE_WNR_SWITCH,parameter,listener);
        flowObj.setExecution(this::setSidetoneWnrOnOff2);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setTestModeStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_TESTMODE_STATUS",status);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_TEST_MODE_STATUS, LorvevelMessageID.HA_TEST_MODE_STATUS,parameter,listener);
        flowObj.setExecution(this::setTestModeStatus2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    @Override
    public void setVividPtGainTable(LorvevelVividPtGainTable setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_VIVID_PT_GAIN_TABLE",setting);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_GAINTABLE, LorvevelMessageID.VIVID_PT_GAINTABLE,parameter,listener);
        flowObj.setExecution(this::setVividPtGainTable2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.addFlow(flowObj);
    }

    /**
     * Rejects devices without hearing-aid or PSAP support, then reads the WNR byte.
     */
    public final void handleGetWnrOnOff(FlowObj flowObj) {

        logger7.d(logTag7, "function = " + "doGetWnrOnOff" + "-begin");
        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }
        doGetWnrOnOffCmd(flowObj);
        logger7.d(logTag7, "function = " + "doGetWnrOnOff" + "-end");
    }

    @Override
    public byte[] transformHlcToNvKeyData(int[] userGainTableLeft, int[] userGainTableRight){
        // Each int from haMgr is cut to its low 8 bits: 300 becomes 44, and -1 becomes 0xFF.
        int[] hlcnvKey = haMgr.transformHlcToNvKeyData(userGainTableLeft,userGainTableRight);
        byte[] ret = new byte[hlcnvKey.length];

        for(int i = 0; i < hlcnvKey.length ; ++i){
            ret[i] = (byte)(hlcnvKey[i]);
        }

        return ret;
    }

    /**
     * Five reads sharing mLorvevelHaVolumeLevelSetting. The max-count reply replaces the object,
     * and the level-index and sync replies fill it, before the volume-index reply reports it. A
     * changed order would report fields the others have not yet stored.
     */
    public final void handleGetVolumeLevelSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVolumeLevelSetting" + "-begin");
        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }
        doGetLevelModeMaxCountCmd(flowObj);
        doGetLevelSyncSwitchCmd(flowObj);
        doGetLevelIndexCmd(flowObj);
        doGetVolumeSyncSwitchCmd(flowObj);
        doGetVolumeIndexCmd(flowObj);
        logger7.d(logTag7, "function = " + "doGetVolumeLevelSetting" + "-end");
    }

    public final void handleGetVividPtMode(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVividPtMode" + "-begin");
        doGetVividPtModeCmd(flowObj);
        logger7.d(logTag7, "function = " + "doGetVividPtMode" + "-end");
    }

    /**
     * Forwards pushes on the notifying thread, with no lock and no new thread, unlike the flow
     * results. Only the nine listed message IDs are marked as push and sent to onGlobalChanged;
     * others are dropped.
     */
    public final void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg result) {
        logger7.d(logTag7, "function = " + "updateGlobalResult" );

        switch (result.getMsgID()) {
            case HEAR_THROUGH_SWITCH:
            case HA_VOLUME_LEVEL_SETTING:
            case HA_SPECIFIC_MODE_SETTING:
            case HA_AEA_SETTING:
            case HA_BEAMFORMING_SETTING:
            case HA_TUNING_MODE_STATUS:
            case HA_TEST_MODE_STATUS:
            case HA_MIC_CONTROL_CHANNEL:
            case HA_SPECIFIC_MODE_NAME:
                logger7.d(logTag7, "result = " + (new Gson().toJson(result)));
                result.setPush(true);
                onGlobalChanged(code, result);
                break;
        }
    }

    /**
     * Rejects devices without vivid passthrough support, then reads the LDNR byte.
     */
    public final void handleGetVividPtLdnrSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVividPtLdnrSetting" + "-begin");

        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }
        doGetVividPtLdnrSettingCmd(flowObj);

        logger7.d(logTag7, "function = " + "doGetVividPtLdnrSetting" + "-end");
    }

    /**
     * Sends the restore type from KEY_HA_RESTORE_TYPE as one byte; a missing key throws while
     * unboxing.
     */
    public final void handleRestoreHaSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doRestoreHaSetting" + "-begin");

        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        doRestoreSettingCmd(flowObj, (Integer)flowObj.getParameter().get("KEY_HA_RESTORE_TYPE"));
        logger7.d(logTag7, "function = " + "doRestoreHaSetting" + "-end");
    }

    public final void handleRestoreSidetoneSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doRestoreSidetoneSetting" + "-begin");

        final boolean isSupported = sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        doRestoreSidetoneSettingCmd(flowObj, (Integer)flowObj.getParameter().get("KEY_SIDETONE_RESTORE_TYPE"));
        logger7.d(logTag7, "function = " + "doRestoreSidetoneSetting" + "-end");
    }

    /**
     * Writes a saved compensation back to the device: audiograms for each side, the level indices,
     * the user EQ gains and then the switches. Each audiogram write reports with no content, and
     * the switch write reports the compensation info itself.
     */
    public final void handleSaveHaCompensationInfo(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doSaveHaCompensationInfo" + "-begin");

        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        if (!sdk.isPartnerExisting()) {
            logger7.d(logTag7, "doGetHaAudiogramInfo: partner does not exist.");
        }

        // Must be present with non-null audiograms and user EQ, or the loops and getters below
        // throw out of this method.
        LorvevelHaCompensationInfo compensationInfo = (LorvevelHaCompensationInfo) flowObj.getParameter().get("KEY_HA_COMPENSATION_INFO");

        HashMap<Integer, Integer> leftAudio = new HashMap<>();
        // Duplicate frequencies collapse, the later point winning, and the TreeMap in
        // doSetAudiogramCmd then sorts the entries.
        for(int i = 0;i < compensationInfo.getLeftAudiogram().length;i++){
            leftAudio.put(compensationInfo.getLeftAudiogram()[i].getFreq(),compensationInfo.getLeftAudiogram()[i].getLevel());
        }
        HashMap<Integer, Integer> rightAudio = new HashMap<>();
        for(int i = 0;i < compensationInfo.getRightAudiogram().length;i++){
            rightAudio.put(compensationInfo.getRightAudiogram()[i].getFreq(),compensationInfo.getRightAudiogram()[i].getLevel());
        }

        // The partner gets the opposite side's audiogram; the agent gets its own side's
        HashMap<Integer, Integer> leftAudiogram = rightAudio;
        HashMap<Integer, Integer> rightAudiogram = leftAudio;

        if(sdk.isAgentRightSideDevice()){
            leftAudiogram = leftAudio;
            rightAudiogram = rightAudio;
        }

        // The partner destination is refreshed first, and the partner audiogram is written before
        // the agent's.
        if (sdk.isPartnerExisting()) {
            doGetAvaDstCmd(flowObj);
            doSetAudiogramCmd(flowObj, leftAudiogram, AgentPartnerEnum.PARTNER);
        }
        doSetAudiogramCmd(flowObj, rightAudiogram, AgentPartnerEnum.AGENT);

        // Left index first, into byte 0 of the level-index write; this write does not report.
        doSetLevelIndexCmd(flowObj,compensationInfo.getLeftIndex(),compensationInfo.getRightIndex());

        // Gains before switches, so the switch reply finds the newly cached gains; under
        // HA_COMPENSATION_INFO it reports the info from the parameters.
        doSetUserEQGainCmd(flowObj,
                compensationInfo.getUserEQ().getLeftBand().getOverall(),
                compensationInfo.getUserEQ().getLeftBand().getBands(),
                compensationInfo.getUserEQ().getRightBand().getOverall(),
                compensationInfo.getUserEQ().getRightBand().getBands());

        doSetUserEQSwitchCmd(flowObj,
                compensationInfo.getUserEQ().getLeftOnOff(),
                compensationInfo.getUserEQ().getRightOnOff());

        logger7.d(logTag7, "function = " + "doSaveHaCompensationInfo" + "-end");
    }
}
