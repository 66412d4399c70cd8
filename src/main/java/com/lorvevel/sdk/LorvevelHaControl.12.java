package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import java.util.HashMap;

public class LorvevelHaControl extends SDKBaseControl implements HAControl {

    public String logTag7 = "LorvevelHaControl";
    public LorvevelLogger logger7 = LorvevelLogger.getInstance();

    /**
     * sdk is used without a null check by every setter and handler, so it must be assigned before
     * any of them runs.
     */
    public LorvevelSDK sdk;

    /**
     * haMgr must be assigned before transformHlcToNvKeyData is called.
     */
    public LorvevelHaMgr haMgr;

    /**
     * The codes are grouped by feature: 0x00xx for HA, 0x10xx for hear-through, 0x20xx for VividPt
     * and 0x30xx for sidetone. The sidetone codes reuse the HA low byte, so HA_WNR_SWITCH 0x000A
     * pairs with SIDETONE_WNR_SWITCH 0x300A. Values not listed, such as 0x0016, have no constant.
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

        /**
         * mName repeats the constant's identifier. Renaming a constant leaves this string
         * unchanged unless it is edited too.
         */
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
        // Every setter follows one pattern: the string keys put in this map must match the keys
        // the execution method reads. performChangedResult handles the update, and the flow runs
        // only after sdk.submitFlow queues it.
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_AFC_ONOFF", onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_AFC_SETTING, LorvevelMessageID.VIVID_PT_AFC_SETTING, parameter,listener);
        flowObj.setExecution(this::doSetVividPtAfcSettingCmd);
        flowObj.setUpdate(this::performChangedResult);
        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSidetoneVolumeLevelSetting(LorvevelHaVolumeLevelSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        // Each getter is read at call time into the map, so a null settings object throws here
        // before any flow is submitted.
        parameter.put("KEY_SIDETONE_LEFT_LEVEL_INDEX",settings.getLeftLevelIndex());
        parameter.put("KEY_SIDETONE_RIGHT_LEVEL_INDEX",settings.getRightLevelIndex());
        parameter.put("KEY_SIDETONE_LEFT_VOLUME_INDEX",settings.getLeftVolumeIndex());
        parameter.put("KEY_SIDETONE_RIGHT_VOLUME_INDEX",settings.getRightVolumeIndex());
        parameter.put("KEY_SIDETONE_LEVEL_SYNC_SWITCH",settings.getLevelSyncSwitchOnOff());
        parameter.put("KEY_SIDETONE_VOLUME_SYNC_SWITCH",settings.getVolumeSyncSwitchOnOff());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_VOLUME_LEVEL_SETTING, LorvevelMessageID.SIDETONE_VOLUME_LEVEL_SETTING,parameter,listener);
        flowObj.setExecution(this::setSidetoneVolumeLevelSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public void setVividPtLdnrSetting(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_LDNR_ONOFF", onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_LDNR_SETTING, LorvevelMessageID.VIVID_PT_LDNR_SETTING, parameter,listener);
        flowObj.setExecution(this::doSetVividPtLdnrSettingCmd);
        flowObj.setUpdate(this::performChangedResult);
        sdk.submitFlow(flowObj);
    }

    @Override
    public void setVividPtMode(int mode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<>();
        parameter.put("KEY_VIVID_PT_MODE", mode);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_MODE, LorvevelMessageID.VIVID_PT_MODE,parameter,listener);
        flowObj.setExecution(this::doSetVividPtModeCmd);
        flowObj.setUpdate(this::performChangedResult);
        sdk.submitFlow(flowObj);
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

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSpecificModeSetting(LorvevelHaSpecificModeSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        // The settings object itself goes into the map, not a snapshot of its fields.
        parameter.put("KEY_HA_SPECIFIC_MODE_TABLE",settings);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_SPECIFIC_MODE_SETTING, LorvevelMessageID.HA_SPECIFIC_MODE_SETTING,parameter,listener);
        flowObj.setExecution(this::setSpecificModeSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSidetoneSpecificModeSetting(LorvevelHaSpecificModeSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();

        parameter.put("KEY_SIDETONE_SPECIFIC_MODE_SETTING",settings);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_SPECIFIC_MODE_SETTING, LorvevelMessageID.SIDETONE_SPECIFIC_MODE_SETTING,parameter,listener);
        flowObj.setExecution(this::setSidetoneSpecificModeSetting2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSidetoneSwitchOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_SWITCH_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_SWITCH_ONOFF, LorvevelMessageID.SIDETONE_SWITCH,parameter,listener);
        flowObj.setExecution(this::setSidetoneSwitchOnOff2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSidetoneBeamformingSetting(LorvevelBeamformingSetting settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        // Only the two on/off values are taken from the beamforming settings object.
        parameter.put("KEY_SIDETONE_BEAMFORMING_ONOFF",settings.getBeamformingOnOff());
        parameter.put("KEY_SIDETONE_BEAMFORMING_MODE_CONTROL_ONOFF",settings.getbeamformingModeControlOnOff());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_BEAMFORMING_SETTING, LorvevelMessageID.SIDETONE_BEAMFORMING_SETTING,parameter,listener);
        flowObj.setExecution(this::doSetSidetoneBeamformingSetting);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setWnrOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_WNR_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_WNR_ONOFF, LorvevelMessageID.HA_WNR_SWITCH,parameter,listener);
        flowObj.setExecution(this::setWnrOnOff2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setSidetoneWnrOnOff(int onOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_SIDETONE_WNR_ONOFF",onOff);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_WNR_ONOFF, LorvevelMessageID.SIDETONE_WNR_SWITCH,parameter,listener);
        flowObj.setExecution(this::setSidetoneWnrOnOff2);
        flowObj.setUpdate(this::performChangedResult);
        sdk.submitFlow(flowObj);
    }

    @Override
    public final void setTestModeStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        parameter.put("KEY_HA_TESTMODE_STATUS",status);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_HA_TEST_MODE_STATUS, LorvevelMessageID.HA_TEST_MODE_STATUS,parameter,listener);
        flowObj.setExecution(this::setTestModeStatus2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    @Override
    public void setVividPtGainTable(LorvevelVividPtGainTable setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String,Object> parameter = new HashMap<String,Object>();
        // The gain table object is stored as given, and null is accepted into the map.
        parameter.put("KEY_VIVID_PT_GAIN_TABLE",setting);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_VIVID_PT_GAINTABLE, LorvevelMessageID.VIVID_PT_GAINTABLE,parameter,listener);
        flowObj.setExecution(this::setVividPtGainTable2);
        flowObj.setUpdate(this::performChangedResult);

        sdk.submitFlow(flowObj);
    }

    public final void handleGetWnrOnOff(FlowObj flowObj) {

        logger7.d(logTag7, "function = " + "doGetWnrOnOff" + "-begin");
        // Either HA or PSAP support is enough. An unsupported device is rejected and returns
        // before the end log.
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
        int[] hlcnvKey = haMgr.transformHlcToNvKeyData(userGainTableLeft,userGainTableRight);
        byte[] ret = new byte[hlcnvKey.length];

        // Each int is narrowed to its low 8 bits, so 200 becomes (byte)-56 and 0x1FF becomes
        // (byte)-1. An empty result from haMgr gives an empty array.
        for(int i = 0; i < hlcnvKey.length ; ++i){
            ret[i] = (byte)(hlcnvKey[i]);
        }

        return ret;
    }

    public final void handleGetVolumeLevelSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVolumeLevelSetting" + "-begin");
        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }
        // The max count is fetched before the indices and sync switches. All five get commands go
        // out on the same flow.
        doGetLevelModeMaxCountCmd(flowObj);
        doGetLevelSyncSwitchCmd(flowObj);
        doGetLevelIndexCmd(flowObj);
        doGetVolumeSyncSwitchCmd(flowObj);
        doGetVolumeIndexCmd(flowObj);
        logger7.d(logTag7, "function = " + "doGetVolumeLevelSetting" + "-end");
    }

    public final void handleGetVividPtMode(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVividPtMode" + "-begin");
        // This handler checks no capability, so the command is sent whatever the device reports.
        doGetVividPtModeCmd(flowObj);
        logger7.d(logTag7, "function = " + "doGetVividPtMode" + "-end");
    }

    public final void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg result) {
        logger7.d(logTag7, "function = " + "updateGlobalResult" );

        // Only the message IDs listed here are marked as push and forwarded to onGlobalChanged.
        // Any other ID is dropped without a log. setPush(true) must come before onGlobalChanged so
        // listeners see the flag.
        switch (result.getMsgID()) {
            case HEAR_THROUGH_SWITCH:
            case HA_VOLUME_LEVEL_SETTING:
            case HA_SPECIFIC_MODE_SETTING:
            case HA_AEA_SETTING:
            case HA_BEAMFORMING_SETTING:
            case HA_TUNING_MODE_STATUS:
            case HA_TEST_MODE_STATUS:
            case HA_MIC_CONTROL_CHANNEL:
                logger7.d(logTag7, "result = " + (new Gson().toJson(result)));
                result.setPush(true);
                onGlobalChanged(code, result);
                break;
        }
    }

    public final void handleGetVividPtLdnrSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doGetVividPtLdnrSetting" + "-begin");

        // Gated on VividPt support alone; HA or PSAP support does not count here.
        if (!sdk.getAudioFeatureCapabilities().isVividPtSupport()) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }
        doGetVividPtLdnrSettingCmd(flowObj);

        logger7.d(logTag7, "function = " + "doGetVividPtLdnrSetting" + "-end");
    }

    public final void handleRestoreHaSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doRestoreHaSetting" + "-begin");

        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        // The parameter must hold an Integer under KEY_HA_RESTORE_TYPE. Another type there throws
        // ClassCastException.
        doRestoreSettingCmd(flowObj, (Integer)flowObj.getParameter().get("KEY_HA_RESTORE_TYPE"));
        logger7.d(logTag7, "function = " + "doRestoreHaSetting" + "-end");
    }

    public final void handleRestoreSidetoneSetting(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doRestoreSidetoneSetting" + "-begin");

        // Sidetone restore is gated on isSidetoneWithBfSupport, not on the HA or PSAP flags used
        // by the HA handlers.
        final boolean isSupported = sdk.getAudioFeatureCapabilities().isSidetoneWithBfSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        // The parameter must hold an Integer under KEY_SIDETONE_RESTORE_TYPE. Only devices
        // reporting sidetone-with-beamforming support reach this point.
        doRestoreSidetoneSettingCmd(flowObj, (Integer)flowObj.getParameter().get("KEY_SIDETONE_RESTORE_TYPE"));
        logger7.d(logTag7, "function = " + "doRestoreSidetoneSetting" + "-end");
    }

    public final void handleSaveHaCompensationInfo(FlowObj flowObj) {
        logger7.d(logTag7, "function = " + "doSaveHaCompensationInfo" + "-begin");

        final boolean isSupported = sdk.getAudioFeatureCapabilities().isHaSupport() || sdk.getAudioFeatureCapabilities().isPsapSupport();
        if (!isSupported) {
            rejectUnsupported(flowObj,"Device does not support this API.");
            return;
        }

        // A missing partner is only logged; the flow continues and writes the agent side alone.
        if (!sdk.isPartnerExisting()) {
            logger7.d(logTag7, "doGetHaAudiogramInfo: partner does not exist.");
        }

        LorvevelHaCompensationInfo compensationInfo = (LorvevelHaCompensationInfo) flowObj.getParameter().get("KEY_HA_COMPENSATION_INFO");

        // Frequencies become map keys, so a repeated frequency keeps only the last level given for
        // it. Both values are narrowed to int by the cast. A null compensation info, a null
        // audiogram array or a null user EQ throws NullPointerException before any command is
        // sent.
        HashMap<Integer, Integer> leftAudio = new HashMap<>();
        for(int i = 0;i < compensationInfo.getLeftAudiogram().length;i++){
            leftAudio.put((int)compensationInfo.getLeftAudiogram()[i].getFreq(),(int)compensationInfo.getLeftAudiogram()[i].getLevel());
        }
        HashMap<Integer, Integer> rightAudio = new HashMap<>();
        for(int i = 0;i < compensationInfo.getRightAudiogram().length;i++){
            rightAudio.put((int)compensationInfo.getRightAudiogram()[i].getFreq(),(int)compensationInfo.getRightAudiogram()[i].getLevel());
        }

        // The partner gets the opposite side's audiogram; the agent gets its own side's
        HashMap<Integer, Integer> leftAudiogram = rightAudio;
        HashMap<Integer, Integer> rightAudiogram = leftAudio;

        // The names no longer mean sides here: leftAudiogram is what goes to the partner and
        // rightAudiogram to the agent. With the agent on the right, the partner gets leftAudio and
        // the agent gets rightAudio. Otherwise the partner gets rightAudio and the agent gets
        // leftAudio, so each earbud receives the data for the side it is on.
        if(sdk.isAgentRightSideDevice()){
            leftAudiogram = leftAudio;
            rightAudiogram = rightAudio;
        }

        // The partner steps run only when a partner is present, and doGetAvaDstCmd is queued
        // before the partner audiogram write. Without a partner, only the agent's audiogram is
        // sent.
        if (sdk.isPartnerExisting()) {
            doGetAvaDstCmd(flowObj);
            doSetAudiogramCmd(flowObj, leftAudiogram, AgentPartnerEnum.PARTNER);
        }
        // The agent audiogram is always written, after the partner one when a partner exists. The
        // level index, the user EQ gains and then the EQ switches follow, in this order, on the
        // same flow.
        doSetAudiogramCmd(flowObj, rightAudiogram, AgentPartnerEnum.AGENT);

        doSetLevelIndexCmd(flowObj,compensationInfo.getLeftIndex(),compensationInfo.getRightIndex());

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
