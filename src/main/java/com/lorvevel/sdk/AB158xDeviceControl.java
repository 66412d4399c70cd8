/*
 * Controls one connected device and its optional partner by turning each public request into a
 * FlowObj queued with sdk.addFlow. When a flow runs, processFlow either invokes the execution set
 * on it, which sends an MmiStage through mmiMgr2 and reports from the stage's completion via
 * performResult, or dispatches to a do-method that calls a manager and waits for a notify callback
 * to call updateResult. Both result paths take sdk.flowLock, run listeners on a new thread and
 * then call sdk.runNextFlow. Unsolicited device notifications are pushed through
 * updateGlobalResult, and callbacks share state such as ancSettings, the gesture lists and
 * partnerExisting with the requests.
 */
package com.lorvevel.sdk;
import android.media.MediaPlayer;
import androidx.annotation.Nullable;
import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.content.Context;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import java.util.ArrayList;
import com.lorvevel.sdk.api.message.LorvevelConversationDenoisingSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import androidx.annotation.RequiresApi;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.google.gson.Gson;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSoundEventInfo;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelGroupChatInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatListInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;

/**
 * This class provide device-related function
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {

    /**
     * Holds the mode byte from OnAncTurnOn when no ear canal or user-trigger flow claims that
     * callback, or the filter index from OnPassThrough; volatile because listener callbacks write
     * it.
     */
    public volatile byte currentMode;

    /**
     * logTag5/logger5 and logTag/logger further down hold the same tag text and are obtained the
     * same way; methods use either pair, so every line from this class logs under one tag.
     */
    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    /**
     * Player for the sealing-test sound. It is created, replaced and released only inside the
     * background threads started by playMusic and stopPlayMusic.
     */
    public MediaPlayer mediaPlayer = null;

    /**
     * Parameter-map keys. The request methods and the flows below use string literals with the
     * same text rather than these fields, so renaming a key means changing every literal too, both
     * where the flow's map is filled and where its do-method or callback reads it back.
     */
    private final String KEY_DEVICE_NAME;
    private final String KEY_DEVICE_CHANNEL;
    private final String KEY_BEHAVIOR;
    private final String KEY_MULTI_AI;
    private final String KEY_GESTURE;
    private final String KEY_GESTURE_LIST;
    private final String KEY_RESET_GESTURE;
    private final String ANC_PASSTHRU_FILTER;
    private final String ANC_PASSTHRU_GAIN;
    private final String ANC_SAVE_OR_NOT;
    private final String ANC_FILTER_MODE;
    private final String ANC_SYNC_MODE;
    private final String KEY_AUTO_PAUSE_ONOFF;
    private final String KEY_AUTO_POWER_OFF_INTERVAL;
    private final String SMART_SWITCH_STATUS;
    private final String SEND_CUSTOM_CMD;
    private final String RESP_CUSTOM_TYPE;
    private final String SHARE_MODE_ONOFF;
    private final String TOUCH_STATUS;
    private final String ADVANCED_PASSTHROUGH_STATUS;
    private final String KEY_SIDETONE_INFO;
    private final String KEY_GAME_CHAT_MIX_RATIO;
    private final String KEY_GAME_MIC_VOLUME;
    private final String KEY_ENVIRONMENT_DETECTION_STATUS;
    private final String KEY_WIND_DETECTION_STATUS;
    private final String KEY_SOUND_EVENT_DETECTION_STATUS;
    private final String ANC_USER_TRIGGER_INPUT_PATH;
    private final String ANC_USER_TRIGGER_OUTPUT_PATH;
    private final String LEFT_USER_UNAWARE_THRESHOLD;
    private final String RIGHT_USER_UNAWARE_THRESHOLD;
    private final String LEFT_USER_TRIGGER_COEF;
    private final String RIGHT_USER_TRIGGER_COEF;
    private final String EAR_CANAL_COMPENSATION_STATUS;
    private final String KEY_ANC_STREAM_STATUS;
    private final String KEY_SEALING_MUSIC_PATH;
    private final String ADAPTIVE_EQ_DETECTION_STATUS;
    private final String ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS;
    private final String ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS;
    private final String PARTNER_EXIST;
    private final String KEY_FULL_ADAPTIVE_ANC_INDEX;
    private final String KEY_FULL_ADAPTIVE_ANC_MODE;
    private final String KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE;
    private final String KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE;
    private final String KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE;
    private final String KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE;
    private final String KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME;
    private final String KEY_BIS_SCAN_MODE;
    private final String KEY_BIS_BROADCAST_SOURCE;
    private final String KEY_BIS_PLAY_SBUGROUP;
    private final String KEY_BIS_PLAY_INDEX;
    private final String KEY_BROADCAST_CODE;
    private final String KEY_GROUP_CHAT_SET_SWITCH;
    private final String KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX;
    private final String KEY_GROUP_CHAT_CREATE_INFO_ACTIVE;
    private final String KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO;
    private final String KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX;
    private final String KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF;
    private final String KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX;
    private final String KEY_GROUP_CHAT_JOIN_INFO_ACTIVE;
    private final String KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA;
    private final String KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY;
    private final String KEY_GROUP_CHAT_VOLUME_CONTROL;
    private final String KEY_DL_COMPENSATION_SWITCH_ONOFF;
    private final String KEY_DL_COMPENSATION_DRC_SWITCH_SETTING;
    private final String KEY_DL_COMPENSATION_DRC_LEVEL_SETTING;
    private final String KEY_NVKEY_RESP_NVID_INFO;
    private final String KEY_NVKEY_RESP_NVID_LEFT_ROLE;
    private final String KEY_NVKEY_RESP_NVID_ID;
    private final String KEY_DSP_SUSPEND_LEFT_ROLE;
    private final String KEY_DSP_RESUME_LEFT_ROLE;
    private final String KEY_DYNAMIC_LR_STATUS;
    private final String KEY_DYNAMIC_LR_GESTURE;
    private final String KEY_DYNAMIC_LR_GESTURE_LIST;
    private final String KEY_CONVERSATION_DENOISING_PT_GAIN;
    private final String KEY_CONVERSATION_DENOISING_EQ_MODE;
    private final String KEY_CONVERSATION_DENOISING_NR_OFFSET;
    private final String KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF;

    /**
     * Owning SDK: supplies the flow queue (addFlow, runningFlow, flowLock, runNextFlow), the
     * handler given to every manager, the device type and the shared feature capabilities.
     */
    public LorvevelSDK sdk;
    /**
     * Device taken from the connector. Its target address selects the link host and every manager,
     * and callbacks fill in its name, firmware, battery level, role and channel.
     */
    public LorvevelDevice agentDevice;
    /**
     * Built locally in the constructor with the agent's preferred protocol; it only receives
     * values from replies tagged with the partner role.
     */
    public LorvevelDevice partnerDevice;
    /**
     * Link host looked up by the agent's target address; all four managers are built on it.
     */
    public AbstractHost host;
    /**
     * The four managers are built alike in the constructor and each reports back to this object
     * through its listener interface; every new-architecture command goes through mmiMgr2 as an
     * MmiStage.
     */
    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncMgr ancMgr;
    /**
     * GATT parameters for BLE and LE Audio connections, SPP parameters otherwise; chosen once in
     * the constructor.
     */
    public LinkParam linkParam;
    /**
     * Supplies the device, the linker and, through the linker, the Android Context every MmiStage
     * is built with.
     */
    public LorvevelConnector connector;
    public String deviceAddress;

    /**
     * Written by the downlink half of the group chat volume read and read by the uplink half,
     * which pairs the two into one result.
     */
    public LorvevelGroupChatVolumeSetting downlinkVolumeSetting;

    /**
     * Starts false. It is xor-ed with requested left flags to choose agent or partner for NV key
     * and DSP suspend calls, and it picks the side for sealing, noise and adaptive EQ values in
     * some notifications.
     */
    public volatile boolean isLeftRole;
    /**
     * Updated by notifyPartnerIsExisting and by TWS_STATUS pushes in updateGlobalResult;
     * processFlow copies it into each flow as the flow starts.
     */
    public volatile boolean partnerExisting;
    /**
     * Find-me channel and behaviour copied from the last find-me request that succeeded;
     * getFindMyBuds answers from these two fields without a device command.
     */
    public volatile int deviceChannel;
    public volatile int behavior;
    /**
     * Set when the partner's NV reload succeeds during a multi-AI set, so the agent's later reload
     * can finish the flow; cleared when a new set starts.
     */
    public volatile boolean aiPending;
    /**
     * Index requested by the running multi-AI set; the success result echoes it.
     */
    public volatile int aiIndex;
    /**
     * Holds the agent's index from notifyGetVaIndex so the partner's reply can be compared with
     * it.
     */
    public volatile int lastGainValue;
    /**
     * Sidetone on/off from notifySidetoneState; notifySidetoneLevel reports it together with the
     * level.
     */
    public boolean active;
    /**
     * Return value of the ANC manager's stop call, captured in stopAncUserTrigger before the stop
     * flow is queued.
     */
    public boolean ancUserTriggerStopped;
    /**
     * Last adaptive EQ status byte from a successful notifyAdaptiveEqStatus; 0x01 is the only
     * value that does not log a warning.
     */
    public byte adaptiveEqStatus;
    /**
     * 1200 bytes hold 300 four-byte performance samples; sequence 1 fills bytes 0-639 and sequence
     * 2 bytes 640-1199.
     */
    public byte[] agentPerformanceData;
    /**
     * 100-byte filter coefficient blocks cut from sequence 0 of each side's performance data.
     */
    public byte[] partnerFilterData;
    public byte[] agentFilterData;
    /**
     * Agent adaptive EQ index kept until the partner's index arrives; -1 until the agent has
     * answered.
     */
    public int agentAdaptiveEqIndex;
    public int partnerAdaptiveEqIndex;
    /**
     * Gestures read by the dynamic LR get flow, and replaced by the dynamic LR set flow's final
     * reload; the set flow merges its request with this list.
     */
    public List<LorvevelGestureInfo> gestureInfoList;
    public List gestureInfoList2;
    /**
     * Cached ANC state shared by the set path, the get path and unsolicited notifications; ANC
     * results report this object.
     */
    public LorvevelAncSettings ancSettings;
    /**
     * Partner performance bytes, filled by the partner's sequences 1 and 2 exactly as
     * agentPerformanceData is by the agent's.
     */
    public byte[] cachedBytes;
    /**
     * Group parsed from the last 8705 notification, held until its metadata arrives or the 500 ms
     * timer fires; null means no report is pending.
     */
    public LorvevelLeAudioGroup leAudioGroup;
    /**
     * Ear canal compensation state built up over several callbacks; replaced by a fresh object at
     * the start of each get flow.
     */
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

    /**
     * One-shot timer and task that release a pending group report when its metadata does not
     * arrive.
     */
    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;

    /**
     * Big sync id that arrived while a group report was pending; callbackPaReport sends it after
     * the group and clears it.
     */
    public Integer bigSyncId;

    /**
     * Wraps the content in a message tagged with the flow's own message id and hands it to the
     * flow's update lambda. Returns false when the flow has no update lambda, so callers such as
     * onStopped and onResponseTimeout can fall back to updateResult.
     */
    private boolean performResult(FlowObj flow1, LorvevelStatusCode statusCode, Object object) {
        boolean result;
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow1.getMsgID());
        baseMsg.setMsgContent(object);

        result = flow1.performUpdate(statusCode, baseMsg);

        if (result)
            return true;

        logger5.i(logTag5,"ResultUpdate is null, it is old architecture flow.");
        return false;
    }

    /**
     * Maps a raw device result byte to a status: only 0 is success, so e.g. 0x05 or a negative
     * byte gives STATUS_FAIL with the same content.
     */
    private boolean performResult(FlowObj flow1, byte statusCode, Object object) {
        boolean result;
        LorvevelStatusCode _status = (statusCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        result = performResult(flow1, _status, object);

        return result;
    }

    /**
     * Converts a device filter id to its UI_ANC_FILTER ordinal. This variant maps only off, ANC1-4
     * and PassThrough1-3; ids 5-8 and 12 upward fall to the default 0, whereas queryCustomFilter()
     * also covers the hybrid and vivid ids.
     */
    private int queryCustomFilter(int aud_pass_through_filter) {

        int ret = 0;

        switch (aud_pass_through_filter) {
            case 0: //off
                ret = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;

            case 1: //ANC1
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;

            case 2: //ANC2
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;

            case 3: //ANC3
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;

            case 4: //ANC4
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;

            case 9: //PassThrough1
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;

            case 10: //PassThrough2
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;

            case 11: //PassThrough3
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;

            default:
                break;
        }
        return ret;
    }

    /*
     * anc status notification
     * @param status anc_passthru_filter_id
     * @param gain gain value, stored divided by 100
     **/
    @Override
    public final void notifyAncStatus(byte status, short gain) {
        logger5.d(logTag5, "notifyAncStatus");
        // While an ear canal compensation query runs, only the filter is recorded.
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
            // Converted with the narrower queryCustomFilter(int) so
            // notifyEarCanalCompensationStatus can compare it with the testing filter, which goes
            // through the same conversion.
            int filterIdx = queryCustomFilter(status);
            earCanalCompensationInfo.setFilter(filterIdx);
            return;
        }

        logger5.d(logTag5,"function = notifyAncStatus");
        // Without a running flow the notification is dropped; the ANC_STATUS pushes are built
        // separately in notifyUpdateDeviceData and notifyUpdateDeviceStatus.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Gain arrives in hundredths, e.g. 250 is stored as 2.5. The filter id is stored raw; it
        // is converted to a UI ordinal only when notifyGetPassThruGain calls queryCustomFilter().
        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);
    }

    /*
     * anc status notification
     * @param status anc_passthru_filter_id
     * @param gain gain value, stored divided by 100
     * @param mode anc mode
     **/
    @Override
    public void notifyAncStatus(byte status, short gain, byte mode) {
        logger5.d(logTag5,"notifyAncStatus, status = " + status + ", gain = " + gain + ", mode = " + mode);
        // While an ear canal compensation query runs, only the filter is recorded.
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
            int filterIdx = queryCustomFilter(status);

            earCanalCompensationInfo.setFilter(filterIdx);
            return;
        }

        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Same bookkeeping as the two-argument variant plus the mode byte; nothing is reported
        // here, the result comes later from notifyGetPassThruGain or a set callback.
        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);
        ancSettings.setAncMode(mode);
    }

    /**
     * Field trial NV data is not used by this control; the empty body only satisfies the listener
     * interface.
     */
    @Override
    public void notifyFieldTrialRelatedNV(byte status, FieldTrialRelatedNV ftr) {

    }

    /**
     * Reads the cached device filter id and maps it to a UI ordinal, also covering hybrid ids 5-7
     * and vivid ids 12-14; 8 and unknown ids give 0. It is the inverse of
     * queryLorvevelFilterAndSetSetting: a stored 13 maps back to VividPassThrough2's ordinal.
     */
    public final int queryCustomFilter() {
        int ret = 0;
        int baseFilter = ancSettings.getAncPassthruFilter();

        switch (baseFilter) {
            case 0: //off
                ret = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;

            case 1: //ANC1
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;

            case 2: //ANC2
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;

            case 3: //ANC3
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;

            case 4: //ANC4
                ret = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;

            case 5: //HybridPassThrough1
                ret = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal();
                break;

            case 6: //HybridPassThrough2
                ret = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal();
                break;

            case 7: //HybridPassThrough3
                ret = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal();
                break;

            case 9: //PassThrough1
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;

            case 10: //PassThrough2
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;

            case 11: //PassThrough3
                ret = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;

            case 12: //VividPassThrough1
                ret = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal();
                break;

            case 13: //VividPassThrough2
                ret = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal();
                break;

            case 14: //VividPassThrough3
                ret = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal();
                break;

            default:
                break;
        }
        return ret;
    }


    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup sub_group, @Nullable LorvevelDeviceListener listener) {
        // Queues a play-by-subgroup flow: its execution sends the subgroup's index byte in
        // LEAUDIO_PLAY_BIS, and the success result echoes this same subgroup object.
        HashMap<String, Object> flowParams = new HashMap<>();
        flowParams.put("KEY_BIS_PLAY_SBUGROUP", sub_group);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS,
                flowParams,
                listener
        );

        flowObj.setExecution(this::doPlayLeAudioBisSubGroupFlow);
        // Routing through performChangedResult means listeners receive this result via onChanged
        // rather than onRead.
        flowObj.setUpdate((stateCode, msg) -> performChangedResult(stateCode, msg));

        sdk.addFlow(flowObj);
    }

    /**
     * Get LorvevelMmiMgr which interact with MMI commands
     *
     * @return LorvevelMmiMgr for accessing MMI commands
     */
    @Override
    public final LorvevelMmiMgr getLorvevelMmiMgr() {
        return mmiMgr;
    }

    /**
     * The 158x listener's variant of the field trial callback; also ignored.
     */
    @Override
    public void notifyFieldTrialRelatedNV(byte record_id, com.lorvevel.libmmi158x.model.FieldTrialRelatedNV field_trial_related_nv) {

    }

    @Override
    public void playLeAudioBisSubGroup(int subGroupIndex, @Nullable LorvevelDeviceListener listener) {
        // Index variant: the execution sends the index as a 32-bit bis_index in
        // LEAUDIO_PLAY_BIS_BY_INDEX and echoes the integer; both variants share the
        // PLAY_SUBGROUP_BIS enum and message id.
        HashMap<String, Object> flowParams = new HashMap<>();
        flowParams.put("KEY_BIS_PLAY_INDEX", subGroupIndex);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS,
                flowParams,
                listener
        );

        flowObj.setExecution(this::doPlayLeAudioBisIndexFlow);
        flowObj.setUpdate((stateCode, msg) -> performChangedResult(stateCode, msg));

        sdk.addFlow(flowObj);
    }
    /**
     * Field initializers run before the constructor body, so logTag is already set when the
     * constructor registers the listeners under it.
     */
    public String logTag = "AB158xDeviceControl";

    /**
     * The connector must already hold its device and linker: the constructor reads the target
     * address, the preferred protocol and the host straight away and builds every manager from
     * them.
     */
    public AB158xDeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        super();
        KEY_DEVICE_NAME = "DEVICE_NAME";
        KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
        KEY_BEHAVIOR = "BEHAVIOR";
        KEY_MULTI_AI = "MULTIAI";
        KEY_GESTURE = "GESTURE";
        KEY_GESTURE_LIST = "GESTURELIST";
        KEY_RESET_GESTURE = "RESET_GESTURE";
        ANC_PASSTHRU_FILTER = "ANC_PASSTHRU_FILTER";
        ANC_PASSTHRU_GAIN = "ANC_PASSTHRU_GAIN";
        ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
        ANC_FILTER_MODE = "ANC_FILTER_MODE";
        ANC_SYNC_MODE = "ANC_SYNC_MODE";
        KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
        KEY_AUTO_POWER_OFF_INTERVAL = "AUTO_POWER_OFF_INTERVAL";
        SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
        SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
        RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
        SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";
        TOUCH_STATUS = "TOUCH_STATUS";
        ADVANCED_PASSTHROUGH_STATUS = "ADVANCED_PASSTHROUGH_STATUS";
        KEY_SIDETONE_INFO = "KEY_SIDETONE_INFO";
        KEY_GAME_CHAT_MIX_RATIO = "KEY_GAME_CHAT_MIX_RATIO";
        KEY_GAME_MIC_VOLUME = "KEY_GAME_MIC_VOLUME";
        KEY_ENVIRONMENT_DETECTION_STATUS = "KEY_ENVIRONMENT_DETECTION_STATUS";
        KEY_WIND_DETECTION_STATUS = "KEY_WIND_DETECTION_STATUS";
        KEY_SOUND_EVENT_DETECTION_STATUS = "KEY_SOUND_EVENT_DETECTION_STATUS";
        ANC_USER_TRIGGER_INPUT_PATH = "ANC_USER_TRIGGER_INPUT_PATH";
        ANC_USER_TRIGGER_OUTPUT_PATH = "ANC_USER_TRIGGER_OUTPUT_PATH";
        LEFT_USER_UNAWARE_THRESHOLD = "LEFT_USER_UNAWARE_THRESHOLD";
        RIGHT_USER_UNAWARE_THRESHOLD = "RIGHT_USER_UNAWARE_THRESHOLD";
        LEFT_USER_TRIGGER_COEF = "LEFT_USER_TRIGGER_COEF";
        RIGHT_USER_TRIGGER_COEF = "RIGHT_USER_TRIGGER_COEF";
        EAR_CANAL_COMPENSATION_STATUS = "EAR_CANAL_COMPENSATION_STATUS";
        KEY_ANC_STREAM_STATUS = "KEY_ANC_STREAM_STATUS";
        KEY_SEALING_MUSIC_PATH = "SEALING_MUSIC_PATH";
        ADAPTIVE_EQ_DETECTION_STATUS = "ADAPTIVE_EQ_DETECTION_STATUS";
        ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS = "ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS";
        ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS = "ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS";
        PARTNER_EXIST = "PARTNER_EXIST";
        KEY_FULL_ADAPTIVE_ANC_INDEX = "KEY_FULL_ADAPTIVE_ANC_INDEX";
        KEY_FULL_ADAPTIVE_ANC_MODE = "KEY_FULL_ADAPTIVE_ANC_MODE";
        KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE = "KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE";
        KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE = "KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE";
        KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE = "KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE";
        KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE = "KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE";
        KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME = "KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME";
        KEY_BIS_SCAN_MODE = "KEY_BIS_SCAN_MODE";
        KEY_BIS_BROADCAST_SOURCE = "KEY_BIS_BROADCAST_SOURCE";
        KEY_BIS_PLAY_SBUGROUP = "KEY_BIS_PLAY_SBUGROUP";
        KEY_BIS_PLAY_INDEX = "KEY_BIS_PLAY_INDEX";
        KEY_BROADCAST_CODE = "KEY_BROADCAST_CODE";
        KEY_GROUP_CHAT_SET_SWITCH = "KEY_GROUP_CHAT_SET_SWITCH";
        KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX = "KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX";
        KEY_GROUP_CHAT_CREATE_INFO_ACTIVE = "KEY_GROUP_CHAT_CREATE_INFO_ACTIVE";
        KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO = "KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO";
        KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX = "KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX";
        KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF = "KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF";
        KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX = "KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX";
        KEY_GROUP_CHAT_JOIN_INFO_ACTIVE = "KEY_GROUP_CHAT_JOIN_INFO_ACTIVE";
        KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA = "KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA";
        KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY = "KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY";
        KEY_GROUP_CHAT_VOLUME_CONTROL = "KEY_GROUP_CHAT_VOLUME_CONTROL";
        KEY_DL_COMPENSATION_SWITCH_ONOFF = "KEY_DL_COMPENSATION_SWITCH_ONOFF";
        KEY_DL_COMPENSATION_DRC_SWITCH_SETTING = "KEY_DL_COMPENSATION_DRC_SWITCH_SETTING";
        KEY_DL_COMPENSATION_DRC_LEVEL_SETTING = "KEY_DL_COMPENSATION_DRC_LEVEL_SETTING";
        KEY_NVKEY_RESP_NVID_INFO = "KEY_NVKEY_RESP_NVID_INFO";
        KEY_NVKEY_RESP_NVID_LEFT_ROLE = "KEY_NVKEY_RESP_NVID_LEFT_ROLE";
        KEY_NVKEY_RESP_NVID_ID = "KEY_NVKEY_RESP_NVID_ID";
        KEY_DSP_SUSPEND_LEFT_ROLE = "KEY_DSP_SUSPEND_LEFT_ROLE";
        KEY_DSP_RESUME_LEFT_ROLE = "KEY_DSP_RESUME_LEFT_ROLE";
        KEY_DYNAMIC_LR_STATUS = "KEY_DYNAMIC_LR_STATUS";
        KEY_DYNAMIC_LR_GESTURE = "KEY_DYNAMIC_LR_GESTURE";
        KEY_DYNAMIC_LR_GESTURE_LIST = "KEY_DYNAMIC_LR_GESTURE_LIST";
        KEY_CONVERSATION_DENOISING_PT_GAIN = "KEY_CONVERSATION_DENOISING_PT_GAIN";
        KEY_CONVERSATION_DENOISING_EQ_MODE = "KEY_CONVERSATION_DENOISING_EQ_MODE";
        KEY_CONVERSATION_DENOISING_NR_OFFSET = "KEY_CONVERSATION_DENOISING_NR_OFFSET";
        KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF = "KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF";

        // Initial state before any callback: no partner, both side flags false, and buffers sized
        // for the full adaptive ANC performance data.
        deviceChannel = 0;
        behavior = 0;
        isLeftRole = false;
        partnerExisting = false;
        aiPending = false;
        aiIndex = 0;
        lastGainValue = 0;
        active = false;
        ancUserTriggerStopped = false;
        agentFilterData = new byte[100];
        agentPerformanceData = new byte[1200];
        partnerFilterData = new byte[100];
        cachedBytes = new byte[1200];
        adaptiveEqStatus = 0;
        agentAdaptiveEqIndex = -1;
        // dlhcMaxCount is declared as 0 but starts at -1 here, the same value the DRC level read
        // resets it to before asking the device.
        dlhcMaxCount = -1;
        ancSettings = new LorvevelAncSettings();
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        gestureInfoList = new ArrayList<>();
        gestureInfoList2 = new ArrayList<>();
        // Both null: no LE Audio group report and no held big sync id are pending.
        leAudioGroup = null;
        bigSyncId = null;

        this.sdk = sdk;
        this.connector = connector;
        // The address read here keys the host lookup and every manager, so one control serves
        // exactly one target address.
        this.agentDevice = this.connector.getDevice();
        this.deviceAddress = this.agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.deviceAddress);
        // The partner device inherits the agent's preferred protocol; its address and name come
        // later from device-info replies.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LE Audio use a GATT link parameter that also carries the related device address;
        // every other protocol uses SPP with the target address alone.
        if ((agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA)) {
            GattLinkParam gattLinkParam = new GattLinkParam(agentDevice.getTargetAddr());
            gattLinkParam.setRelatedAddress(agentDevice.getRelatedDeviceMAC());
            this.linkParam = gattLinkParam;
        } else {
            this.linkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }

        // All four managers get the same address, host, link parameter and SDK handler, register
        // this object under logTag, and are set to stop when a command fails.
        this.mmiMgr = new LorvevelMmiMgr(deviceAddress, this.host, linkParam, this.sdk.handler);
        this.mmiMgr.addListener(logTag, this);
        this.mmiMgr.setMgrStopWhenFail(true);

        this.mmiMgr1568 = new LorvevelMmiMgr1568(deviceAddress, this.host, linkParam, this.sdk.handler);
        this.mmiMgr1568.addListener(logTag, this);
        this.mmiMgr1568.setMgrStopWhenFail(true);

        this.mmiMgr2 = new LorvevelMmiMgr158x(deviceAddress, this.host, linkParam, this.sdk.handler);
        this.mmiMgr2.addListener(logTag, this);
        this.mmiMgr2.setMgrStopWhenFail(true);
        this.ancMgr = new LorvevelAncMgr(deviceAddress, this.host, linkParam, this.sdk.handler);
        this.ancMgr.addListener(logTag, this);
        this.ancMgr.setMgrStopWhenFail(true);
    }

    // Send-completion callback that ignores the result.
    public static void lambdaMadeCallback(AB158xDeviceControl deviceControl, FlowObj flowObj, byte resultCode, MmiStage mmiStage) {
    }

    /**
     * Static entry used by the timer task so the report runs against the control that scheduled
     * it.
     */
    public static void triggerPaReport(AB158xDeviceControl deviceControl) {
        deviceControl.callbackPaReport();
    }

    /**
     * Pushes the pending group, then any held big sync id. The group field is cleared first, so a
     * late 8714 metadata notification finds null and is ignored; sending the sync id second means
     * listeners see the group before its sync.
     */
    private void callbackPaReport() {
        LorvevelLeAudioGroup leAudioGroup2 = this.leAudioGroup;
        this.leAudioGroup = null;

        LorvevelBaseMsg lorvevelMsg3 = new LorvevelBaseMsg();
        lorvevelMsg3.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);
        lorvevelMsg3.setMsgContent(leAudioGroup2);
        this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg3);

        // A sync id held back by the 8706 branch is sent once and cleared; without one, only the
        // group is pushed.
        Integer result = bigSyncId;
        if (result != null) {
            bigSyncId = null;
            LorvevelBaseMsg lorvevelMsg4 = new LorvevelBaseMsg();
            lorvevelMsg4.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            lorvevelMsg4.setMsgContent(result);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg4);
        }
    }

    /**
     * Probes group chat support by sending GROUP_CHAT_GET_SWITCH and judging the result code
     * alone; the response body is not read.
     */
    private void doCheckGroupChatCapabilityCmd(final FlowObj flowObj) {
        // Short timeout for the capability probe; the default is restored on completion.
        this.mmiMgr2.setRespTimeout(500);

        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_GET_SWITCH");

        AB158xDeviceControl That = this;  // a copy of this (for using in lambda)
        newStage.onSendCompletion((resultCode, mmiStage) -> {

            That.mmiMgr2.setRespTimeout(LorvevelMmiMgr158x.TIMEOUT_RACE_CMD_NOT_RSP);
            // Capability is simply whether the probe succeeded: code 0 gives STATUS_SUCCESS with
            // true, any other code STATUS_FAIL with false.
            boolean capability = resultCode == 0;
            try {
                That.performResult(flowObj, resultCode, capability);
            } catch (Exception e) {
                // The same try/catch recurs in every completion below: an exception while building
                // or delivering the result is logged and sent as a FAIL result carrying the
                // exception message.
                That.logger5.e(e);
                That.handleFlowError(flowObj, e.getMessage());
            }
        });

        this.mmiMgr2.sendCmd(newStage);
    }

    /**
     * Creates a group from the caller's context: the active flag and role 1 as single bytes, then
     * the key and name arrays as the context object holds them. The join command further down
     * sends role 2 instead.
     */
    private void doCreateGroupChatInfoCmd(final FlowObj flowObj, final int contextInfoActive, final LorvevelGroupChatContextInfo contextInfo) {
        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_CREATE_GROUP");

        newStage.setRequestUInt8("info_active", (byte) contextInfoActive);
        newStage.setRequestUInt8("info_role", (byte) 1);

        byte[] groupChatKey = contextInfo.getGroupKey();
        newStage.setRequestArray("context_group_key", groupChatKey);
        byte[] groupChatName = contextInfo.getGroupName();
        newStage.setRequestArray("context_group_name", groupChatName);

        AB158xDeviceControl That = this;  // a copy of this (for using in lambda)
        newStage.onSendCompletion((resultCode, mmiStage) -> {
            // The result content is a boolean of success, as for the capability probe.
            boolean capability = resultCode == 0;
            try {
                That.performResult(flowObj, resultCode, capability);
            } catch (Exception e) {
                That.logger5.e(e);
                That.handleFlowError(flowObj, e.getMessage());
            }
        });

        this.mmiMgr2.sendCmd(newStage);
    }


    /**
     * Deletes one group by index; the content echoes the index whatever the outcome, e.g. deleting
     * group 2 reports 2 with STATUS_FAIL on a non-zero code, so only the status tells success.
     */
    private void doDeleteGroupChatInfoCmd(final FlowObj flowObj, final int groupIndex) {
        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_DELETE_GROUP");

        newStage.setRequestUInt8("group_index", (byte) groupIndex);

        AB158xDeviceControl That = this;  // a copy of this (for using in lambda)
        newStage.onSendCompletion((resultCode, mmiStage) -> {
            try {
                That.performResult(flowObj, resultCode, groupIndex);
            } catch (Exception e) {
                That.logger5.e(e);
                That.handleFlowError(flowObj, e.getMessage());
            }
        });

        this.mmiMgr2.sendCmd(newStage);
    }
    public boolean stateFlag;

    /**
     * Codes sent as the 16-bit config_type of the hearing compensation get and set stages; the
     * sends below use getValue only.
     */
    public enum ConfigType {
        DLHC_SWITCH         (0x01, "DLHC_SWITCH"),
        DLHC_DRC_SWITCH     (0x02, "DLHC_DRC_SWITCH"),
        DLHC_DRC_LEVEL      (0x03, "DLHC_DRC_LEVEL"),
        DLHC_LEVEL_MAXCOUNT (0x07, "DLHC_LEVEL_MAXCOUNT"),
        ;
        private int mValue;
        private String mName;

        ConfigType(int value, String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    };

    /**
     * Reads the conversation denoising state through DSP_REALTIME_AMBIENT_CTRL with every request
     * field fixed.
     */
    private void doGetConversationDenoisingSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "DSP_REALTIME_AMBIENT_CTRL");

        // Only scenario_event separates this read from the three setters further down, which send
        // 8 (noise reduction offset), 9 (pass-through gain) and 12 (EQ mode) with the caller's
        // value.
        int eventID = 0x10;
        byte featureType = 0x03;
        byte subMode = 0x00;
        byte actionID = 11;
        int detectorID = 0x00;
        short actionLevel = 0x00;
        byte tapParamID = 0x00;
        stage.setRequestUInt32("ambient_event", eventID);
        stage.setRequestUInt8("ambient_type", featureType);
        stage.setRequestUInt8("scenario_submode", subMode);
        stage.setRequestUInt8("scenario_event", actionID);
        stage.setRequestUInt32("value", detectorID);
        stage.setRequestUInt16("param1", actionLevel);
        stage.setRequestUInt8("param2", tapParamID);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 // The response must hold at least four bytes: [0] enable (only 1 counts as on),
                 // [1] level, [2] user, [3] scene. For {1, 3, 0, 2} the result is enabled, level
                 // 3, user 0, scene 2; a shorter array throws and becomes a FAIL.
                 byte[] responseArray = state.getResponseArray("dsp_realtime_ambient_ctrl_dynamic_resp");
                 boolean isEnable = responseArray[0] == 1;
                 byte level = responseArray[1];
                 byte user = responseArray[2];
                 byte scene = responseArray[3];
                 LorvevelConversationDenoisingSetting setting = new LorvevelConversationDenoisingSetting(
                         isEnable,
                         level,
                         user,
                         scene);
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Max DRC level count from the last read; -1 means no value for the current level read yet.
     */
    public int dlhcMaxCount = 0;

    /**
     * First half of the DRC level read: stores data[0] and reports nothing, so the level read
     * queued right after it can attach the count. data[0] is a signed byte, so 0xFF would be
     * stored as -1.
     */
    private void doGetDlHearingCompensationDrcLevelMaxCountCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_LEVEL_MAXCOUNT.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 int maxCount = data[0];
                 dlhcMaxCount = maxCount;
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Second half: data[0] is the left index and data[1] the right; this completion finishes the
     * flow.
     */
    private void doGetDlHearingCompensationDrcLevelSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_LEVEL.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 byte left = data[0];
                 byte right = data[1];

                 LorvevelDlhcDrcLevelSetting result = new LorvevelDlhcDrcLevelSetting(left, right);
                 // Reads the shared field when this completion runs, so the count is whatever the
                 // first command stored by then, or -1 if it stored nothing.
                 result.setMaxCount(dlhcMaxCount);
                 performResult(obj, resultCode, result );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Writes the DRC level under DLHC_DRC_LEVEL; the success result echoes the request object
     * rather than a device read-back.
     */
    private void doSetDlHearingCompensationDrcLevelSettingCmd(FlowObj obj, LorvevelDlhcDrcLevelSetting setting) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "SET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_LEVEL.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        // Byte 0 is the left index and byte 1 the right, the same order the get command parses.
        byte[] configData = new byte[2];
        configData[0] = setting.getLeftIndex();
        configData[1] = setting.getRightIndex();
        stage.setRequestArray("data", configData);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Switch read: data[0] is the left switch and data[1] the right, passed raw into
     * LorvevelDlhcDrcSwitchSetting.
     */
    private void doGetDlHearingCompensationDrcSwitchSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_SWITCH.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 byte left = data[0];
                 byte right = data[1];

                 LorvevelDlhcDrcSwitchSetting result = new LorvevelDlhcDrcSwitchSetting(left, right);
                 performResult(obj, resultCode, result );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Switch write under DLHC_DRC_SWITCH, left byte first; the result echoes the request object.
     */
    private void doSetDlHearingCompensationDrcSwitchSettingCmd(FlowObj obj, LorvevelDlhcDrcSwitchSetting setting) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "SET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_SWITCH.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        byte[] configData = new byte[2];
        configData[0] = setting.getLeftOnOff();
        configData[1] = setting.getRightOnOff();
        stage.setRequestArray("data", configData);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    /**
     * Requests the group list; the result is only whether the request succeeded. List contents are
     * not read here; the 8965 notification branch parses lists with genGroupChatListInfo.
     */
    private void doGetGroupChatListInfoCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_CAPABILITY");
        stage.setRequestUInt8("need_group_list",(byte)0x01);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);

    }

    /**
     * Returns the group's encrypted context bytes paired with the requested index, the form
     * joinGroupChatInfo takes back.
     */
    private void doGetGroupChatContextInfoCmd(FlowObj obj, int index) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_GET_GROUP_CONTEXT");
        stage.setRequestUInt8("group_index", (byte)index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] info = state.getResponseArray("encrypted_data");

                 LorvevelGroupChatContextInfoEncryptedData result = new LorvevelGroupChatContextInfoEncryptedData(index, info);
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the group index and active flag as single bytes; the result echoes the index.
     */
    private void doSetGroupChatInfoActiveSwitchCmd(FlowObj obj, int index, int activeIndex) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_SET_ACTIVE");
        stage.setRequestUInt8("group_index", (byte)index);
        stage.setRequestUInt8("active", (byte)activeIndex);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, index);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Joins with info_active set to the caller's index, role 2, the caller's key and the bytes of
     * the encrypted context. encryptedInfo must be non-null, since its bytes are read while the
     * request is built.
     */
    private void doJoinGroupChatInfoCmd(FlowObj obj, int index, LorvevelGroupChatContextInfoEncryptedData encryptedInfo, byte[] groupKey) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_JOIN_GROUP");
        stage.setRequestUInt8("info_active",(byte)index);
        stage.setRequestUInt8("info_role", (byte)0x02);
        stage.setRequestArray("context_group_key", groupKey);
        stage.setRequestArray("context_encrypted_data", encryptedInfo.getEncryptedData());
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the caller's on/off value as the single enable byte and echoes it; e.g. 1 is sent and
     * reported as 1.
     */
    private void doSetGroupChatSwitchCmd(FlowObj obj, int index) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_SET_SWITCH");
        stage.setRequestUInt8("enable", (byte)index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, index);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Reports the device's enable byte widened to int.
     */
    private void doGetGroupChatSwitchCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_GET_SWITCH");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                int groupIndex = (int)state.getResponseUInt8("enable");
                performResult(obj, resultCode, groupIndex);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends one direction's level and mute state with action 1. Only the call made with
     * reportResult true delivers a result, and its content is the whole list from the flow
     * parameters rather than a device read-back.
     */
    private void doSetGroupChatVolumeControlSettingCmd(FlowObj obj, LorvevelGroupChatVolumeSetting setting, boolean reportResult) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
        stage.setRequestUInt8("action", (byte) 0x01); //set
        stage.setRequestUInt8("direction", setting.getDirection());
        stage.setRequestUInt8("volume_level", setting.getVolumeLevel());
        stage.setRequestUInt8("mute_state", setting.getMuteState());
        stage.onSendCompletion((resultCode, state) -> {
            // The completion of the unreported call does nothing, whatever its code; the flow's
            // status comes from the final call alone.
            if (reportResult) {
                try {
                    performResult(obj, resultCode, (List) obj.getParameter().get("KEY_GROUP_CHAT_VOLUME_CONTROL"));
                } catch (Exception exception) {
                    logger5.e(exception );
                    handleFlowError(obj, exception.getMessage( ));
                }
            }
         });
        mmiMgr2.sendCmd(stage);
    }
    /**
     * Downlink half of the volume read: stores the reply, including the device's max level, in
     * downlinkVolumeSetting and reports nothing, so the uplink half can pair it.
     */
    private void doGetGroupChatDownlinkVolumeControlSettingCmd(FlowObj obj) {
         Context ctx = connector.getLorvevelLinker().getContext();
         MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
         stage.setRequestUInt8("action", (byte) 0x00); //get
         stage.setRequestUInt8("direction", (byte) 0x00); //get downlink
         stage.setRequestUInt8("volume_level", (byte) 0x00); 
         stage.setRequestUInt8("mute_state", (byte) 0x00);
         stage.onSendCompletion((resultCode, state) -> {
              try {
                 byte direction = (byte) state.getResponseUInt8("direction");
                 byte volumeLevel = (byte) state.getResponseUInt8("volume_level");
                 byte mutestate = (byte) state.getResponseUInt8("mute_state");
                 byte maxVolLevel = (byte) state.getResponseUInt8("max_volume_level");
                 downlinkVolumeSetting = new LorvevelGroupChatVolumeSetting(direction,mutestate,volumeLevel);
                 downlinkVolumeSetting.maxVolLevel = maxVolLevel;
             } catch (Exception exception) {
                 logger5.e(exception );
                 handleFlowError(obj, exception.getMessage( ));
             }
          });
         mmiMgr2.sendCmd(stage);
     }

    /**
     * Uplink half: finishes the flow with both directions.
     */
    private void doGetGroupChatUplinkVolumeControlSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
        stage.setRequestUInt8("action", (byte) 0x00); //get
        stage.setRequestUInt8("direction", (byte) 0x01); // uplink
        stage.setRequestUInt8("volume_level", (byte) 0x00); 
        stage.setRequestUInt8("mute_state", (byte) 0x00);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                byte direction = (byte) state.getResponseUInt8("direction");
                byte volumeLevel = (byte) state.getResponseUInt8("volume_level");
                byte mutestate = (byte) state.getResponseUInt8("mute_state");
                byte maxVolLevel = (byte) state.getResponseUInt8("max_volume_level");
                LorvevelGroupChatVolumeSetting uplinkVolumeSetting = new LorvevelGroupChatVolumeSetting(direction,mutestate,volumeLevel);
                uplinkVolumeSetting.maxVolLevel = maxVolLevel;
                // The list order is fixed as downlink then uplink; the downlink entry is whatever
                // the earlier completion stored.
                List<LorvevelGroupChatVolumeSetting> result = new ArrayList<>();
                result.add(downlinkVolumeSetting);
                result.add(uplinkVolumeSetting);
                performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
         });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Turns an adaptive EQ failure code into user text; codes outside 1-4 give "unknown error".
     * Only set flows attach this text to their FAIL result.
     */
    private String getAdaptiveEqErrorMsg(byte errorStatus) {
        String errorString;
        switch (errorStatus) {
            case 0x01:
                errorString = "Please turn on Adaptive EQ.";
                break;
            case 0x02:
                errorString = "Please turn off ANC.";
                break;
            case 0x03:
                errorString = "Please check partner status.";
                break;
            case 0x04:
                errorString = "Please check feature enable status.";
                break;
            default:
                errorString = "unknown error";
        }
        return errorString;
    }

    /**
     * Plays a subgroup by its index byte; the result echoes the subgroup object.
     */
    private void doPlayLeAudioBisSubGroupCmd(FlowObj obj, LorvevelLeAudioSubGroup subGroupInfo) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_PLAY_BIS");
        stage.setRequestUInt8("sub_group_idx", subGroupInfo.index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, subGroupInfo);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Plays by index, sent as a 32-bit value; the result echoes the integer.
     */
    private void doPlayLeAudioBisIndexCmd(FlowObj obj, int subGroupIdx) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_PLAY_BIS_BY_INDEX");
        stage.setRequestUInt32("bis_index", subGroupIdx);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, subGroupIdx);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Stops BIS playback; the result is a boolean of success.
     */
    private void doStopLeAudioBisCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_STOP_BIS");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Resets BIS state; the result is a boolean of success.
     */
    private void doResetLeAudioBisCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_BIS_RESET");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the broadcast code bytes as given and echoes the same array.
     */
    private void doSetLeAudioBroadcastCodeCmd(FlowObj obj, byte[] bCode) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SET_BROADCAST_CODE");
        stage.setRequestArray("data", bCode);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, bCode);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Reports stateType widened to int; the value passes through uninterpreted.
     */
    private void doGetLeAudioBisStateCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_GET_BIS_STATE");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                int stateType = (int)state.getResponseUInt8("stateType");
                performResult(obj, resultCode, stateType);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Starts a broadcast source scan with the mode as one byte and echoes the mode; scan reports
     * arrive later as 8704 notifications.
     */
    private void doScanLeAudioBroadcastSourceBisCmd(FlowObj obj, int scanMode){
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SCAN_BROADCAST_SOURCE");
        stage.setRequestUInt8("scan_mode",(byte)scanMode);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, scanMode);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSelectLeAudioBroadcastSourceCmd(FlowObj obj, LorvevelLeAudioBroadcastSource source) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SELECT_BROADCAST_SOURCE");
        // address bytes are sent in reverse order
        stage.setRequestUInt8("source_bd_addr_0", source.getAddr()[5]);
        stage.setRequestUInt8("source_bd_addr_1", source.getAddr()[4]);
        stage.setRequestUInt8("source_bd_addr_2", source.getAddr()[3]);
        stage.setRequestUInt8("source_bd_addr_3", source.getAddr()[2]);
        stage.setRequestUInt8("source_bd_addr_4", source.getAddr()[1]);
        stage.setRequestUInt8("source_bd_addr_5", source.getAddr()[0]);

        // Because genBisBroadcastSource reverses the address it parses, a source taken from a scan
        // report goes back in its received order: parsed {A,B,C,D,E,F} is sent with
        // source_bd_addr_0 = F through source_bd_addr_5 = A.
        stage.setRequestUInt8("source_addr_type", source.getAddrType());
        stage.setRequestUInt8("source_adv_sid", source.getAdvertisingSid());
        stage.onSendCompletion((resultCode, state) -> {
            try {
                performResult(obj, resultCode, source);
            } catch (Exception exception) {
                logger5.e(exception);
                handleFlowError(obj, exception.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * One-shot task scheduled by startTimerForSubGroupMetadata; cancelling the timer before it
     * fires means it never runs.
     */
    public class TimerTaskForSubGroupMetadata extends TimerTask{
        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            AB158xDeviceControl.triggerPaReport(AB158xDeviceControl.this);
        }
    }

    /**
     * Delivers a change result on a fresh thread, global listeners first and then the flow's own
     * listener, so listener code never runs while flowLock is held.
     */
    private void performChangedCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalChanged(status, lorvevelBaseMsg);
                logger5.d(logTag5, "state = updateOnChanged: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null) flowObj.getListener().onChanged(status, lorvevelBaseMsg);
            }
        });
        thread.start();
    }

    /**
     * Update lambda for new-architecture set flows. It tries the lock without waiting, then waits
     * up to 3 s; without the lock the result is dropped, but sdk.runNextFlow still runs. The
     * result goes to whichever flow is running at this moment.
     */
    private void performChangedResult(final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        logger5.d(logTag5, "function = performChangedResult");
        logger5.d(logTag5, "result = " + new Gson().toJson(lorvevelBaseMsg));
        boolean locked = false;
        try{
            // tryLock() alone does not wait, so the timed attempt gives a busy lock a bounded
            // second chance; an interrupt during that wait is caught and logged below.
            if(sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)){
                locked = true;
                final FlowObj flowObj = sdk.runningFlow;
                if(flowObj != null){
                    performChangedCallbackByThread(flowObj, status, lorvevelBaseMsg);
                }
            }
        }catch (Exception e){
            logger5.e(e);
        }finally {
            if (locked) sdk.flowLock.unlock();
        }
        // Runs whether or not delivery happened, so the queue keeps moving after a lost lock or an
        // exception.
        sdk.runNextFlow();
    }

    /**
     * Read counterpart of performChangedCallbackByThread: onGlobalRead, then the flow's onRead, on
     * a fresh thread.
     */
    private void performReadCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalRead(status, lorvevelBaseMsg);
                logger5.d(logTag5, "state = updateOnRead: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null) flowObj.getListener().onRead(status, lorvevelBaseMsg);
            }
        });
        thread.start();
    }

    /**
     * Update lambda for new-architecture read flows; same lock, delivery and runNextFlow steps as
     * performChangedResult, but through onRead.
     */
    private void performReadResult(final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        logger5.d(logTag5, "function = performReadResult");
        logger5.d(logTag5, "result = " + new Gson().toJson(lorvevelBaseMsg));
        boolean locked = false;
        try{
            if(sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)){
                locked = true;
                final FlowObj flowObj = sdk.runningFlow;
                if(flowObj != null){
                    performReadCallbackByThread(flowObj, status, lorvevelBaseMsg);
                }
            }
        }catch (Exception e){
            logger5.e(e);
        }finally {
            if (locked) sdk.flowLock.unlock();
        }
        sdk.runNextFlow();
    }

    /**
     * STATUS_CANCEL through the flow's update lambda, with "CANCEL: " before the hint; returns
     * false for flows without an update lambda.
     */
    public final boolean performCancelResult(FlowObj flowObj, String hint) {
        return performResult(flowObj, LorvevelStatusCode.STATUS_CANCEL, "CANCEL: " + hint);
    }

    /**
     * Starts the sealing-test sound on a new thread so prepare() does not block the caller.
     * Failures such as a bad path are only logged, and the leakage detection started right after
     * goes ahead regardless.
     */
    private void playMusic(final String filePath) {
        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = 26)
            @Override
            public void run() {
                try {
                    // An existing player is stopped if still playing, and released before a new
                    // one takes its place.
                    if(mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    logger5.e(e);
                }
            }
        });

        thread.start();
    }

    /**
     * Cancels any earlier timer first, so only the most recent group waits for metadata.
     */
    private void startTimerForSubGroupMetadata(){
        stopTimerForSubGroupMetadata();
        mTimerForSubGroupMetadata  = new Timer();
        mTimerTaskForSubGroupMetadata = new TimerTaskForSubGroupMetadata();
        // One-shot timeout. If it is not stopped within 500 ms, triggerPaReport runs on
        // the Timer's own thread.
        mTimerForSubGroupMetadata.schedule(mTimerTaskForSubGroupMetadata, 500);
    }

    /**
     * Stops on a new thread: pause, stop, release, then clear the field. It does nothing when no
     * player exists, so updateResult can call it for every result of the sealing-with-music flow.
     */
    private void stopPlayMusic() {
        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = 26)
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        logger5.d(logTag5, "state = Music for sealing status is playing: " + mediaPlayer.isPlaying());
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        logger5.d(logTag5, "state = stop music for sealing status");
                    }
                } catch (Exception e) {
                    logger5.e(e);
                }
            }
        });

        thread.start();
    }


    /**
     * Cancels both the timer and its task and clears the fields; with nothing pending it has no
     * effect.
     */
    private void stopTimerForSubGroupMetadata(){
        if(mTimerForSubGroupMetadata != null){
            mTimerForSubGroupMetadata.cancel();
            mTimerForSubGroupMetadata = null;
        }
        if(mTimerTaskForSubGroupMetadata != null){
            mTimerTaskForSubGroupMetadata.cancel();
            mTimerTaskForSubGroupMetadata = null;
        }
    }


    /**
     * Elements must be LorvevelGestureSettings, or the cast throws ClassCastException. Order is
     * kept, and an empty input gives an empty list.
     */
    public final List ConvertToGestureInfo(List gestureSettings){
        List<LorvevelGestureInfo> list = new ArrayList<>();
        for(int i=0;i<gestureSettings.size();i++){
            list.add(new LorvevelGestureInfo(((LorvevelGestureSettings)gestureSettings.get(i)).getGestureId(),((LorvevelGestureSettings)gestureSettings.get(i)).getActionId()));
        }
        return list;
    }
    /**
     * Reverse of ConvertToGestureInfo. Elements must be LorvevelGestureInfo.
     */
    public final List ConvertToGestureSettings(List gestureSettings){
        List<LorvevelGestureSettings> list = new ArrayList<>();
        for(int i=0;i<gestureSettings.size();i++){
            list.add(new LorvevelGestureSettings(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId(),((LorvevelGestureInfo)gestureSettings.get(i)).getActionId()));
        }
        return list;
    }
    /**
     * Checks that every gesture id has the parity of the agent side: with isLeftRole true all ids
     * must be even, otherwise all odd. An empty list gives true; with isLeftRole false, ids [1,3]
     * give true and [1,2] false. Elements must be LorvevelGestureInfo.
     */
    public final boolean IsSetGestureToExistChannel(List gestureSettings){
        if(isLeftRole == true){
            for(int i = 0; i< gestureSettings.size(); i++){
                if(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId() % 2 == 1){
                    return false;
                }
            }
            return true;
        }else{
            for(int i = 0; i< gestureSettings.size(); i++){
                if(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId() % 2 == 0){
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public final void OnAncTurnOff(byte ancMode) {
        logger5.d(logTag5, "OnAncTurnOff");

        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        // Only a set-ANC flow carries ANC_PASSTHRU_FILTER. A result is reported only when its
        // value is 0, and it uses the cached ancSettings.
        if(tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS
                && ((Integer) tReqFlow.getParameter().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            List<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);
            LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancSettingsList);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);

        }
    }
    @Override
    public final void OnAncTurnOn(byte ancMode) {
        // Three running flows finish here: restore and update of user-trigger coefficients, and
        // the ear canal compensation set. Any other flow only records the mode.
        logger5.d(logTag5, "OnAncTurnOn");
        FlowObj tReqFlow = sdk.runningFlow;
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF){
            // Restore reports status 1 and the filter index kept in AncUserTriggerUtils; no
            // offsets or coefficients are attached.
            LorvevelAncUserTriggerSettings status = new LorvevelAncUserTriggerSettings();
            status.setStatus(1);
            status.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        tReqFlow = sdk.runningFlow;
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF){
            // Update reports status 0 and echoes the thresholds and coefficient arrays from the
            // request parameters rather than reading them from the device.
            LorvevelAncUserTriggerSettings status = new LorvevelAncUserTriggerSettings();
            status.setStatus(0);
            status.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            status.setLeftAncOffset((int)sdk.runningFlow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
            status.setRightAncOffset((int)sdk.runningFlow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
            status.setLeftAncData((byte[])sdk.runningFlow.getParameter().get("LEFT_USER_TRIGGER_COEF"));
            status.setRightAncData((byte[])sdk.runningFlow.getParameter().get("RIGHT_USER_TRIGGER_COEF"));
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

            msg.setMsgContent(status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        tReqFlow = sdk.runningFlow;
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            // Reports the filter matching the requested on/off: the testing filter when on, the
            // default filter otherwise, the same choice notifyEarCanalCompensationStatus used when
            // it asked ancMgr to apply a filter.
            int filter = -1;
            if(earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                filter = earCanalCompensationInfo.getEarCanalCompensationFilter();
            }else{
                filter = earCanalCompensationInfo.getDefaultFilter();
            }
            earCanalCompensationInfo.setFilter(filter);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;

        } else{
            // Other flows record the mode and report nothing; their results come from other
            // callbacks.
            currentMode = ancMode;
            if( sdk.runningFlow == null){
                logger5.d(logTag5, "state = mRunningFlow is null");
                return;
            }
        }



    }

    @Override
    public final void OnPassThrough(byte filterIndex) {
        // Records the filter index in currentMode; nothing is reported from here.
        currentMode = filterIndex;
        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void OnFindMeState(byte state) {
        // Only logs; find-me results are reported from OnRespSuccess when the FindMe stage
        // completes.
        logger5.d(logTag5, "function = OnFindMeState");

        FlowObj tReqFlow = sdk.runningFlow;
        if(tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void OnBattery(byte role, byte batteryLevel) {
        logger5.d(logTag5, "function = OnBattery: "+"role: "+role+"; "+"level: "+batteryLevel);
        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        // The result is reported once no further battery level is expected:
        // from the agent when there is no partner, or from the partner.
        boolean isRunningFlow = false;
        if( role == AgentPartnerEnum.AGENT.getId()){
            isRunningFlow = !sdk.runningFlow.isPartnerExisting();
        } else if( role == AgentPartnerEnum.PARTNER.getId()){
            isRunningFlow = true;
        }else{
            isRunningFlow = false;
        }

        // With a partner, the agent reply only stores its level and the partner reply then reports
        // both. Without a partner, the agent reply stores -1 for the partner and reports at once.
        // A role byte that is neither agent nor partner lands in partnerDevice and reports
        // nothing.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setBatteryInfo(batteryLevel);
            if(isRunningFlow){
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            partnerDevice.setBatteryInfo(batteryLevel);
        }

        if(isRunningFlow == true) {


            FlowObj runningFlow = sdk.runningFlow;

            // Only a battery flow reports; a battery callback during any other flow just updates
            // the stored levels.
            if (runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO) {

                // Update Result
                LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
                lorvevelBatteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
                lorvevelBatteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

                LorvevelBaseMsg tResultMsg = new LorvevelBaseMsg();
                tResultMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                tResultMsg.setMsgContent(lorvevelBatteryInfo);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, tResultMsg);
            }
        }

    }

    @Override
    public final void OnRespSuccess(String moduleName) {

        // Matches the completed stage by its class simple name. Find-me copies channel and
        // behaviour into fields; the device name result comes from the plain stage without a
        // partner and the relay stage with one; WriteNV finishes an ANC set that saved to NV.
        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        final String tFindMeStr = MmiStageFindMe.class.getSimpleName();
        final String tClassDeviceNameStr =  MmiStageSetClassicDeviceName.class.getSimpleName();
        final String tClassDeviceNameRelayStr = MmiStageSetClassicDeviceNameRelay.class.getSimpleName();
        final String tWriteNvStr = MmiStage_WriteNV.class.getSimpleName();
        if (moduleName.equals(tFindMeStr) ) {

            logger5.d(logTag5, "state = OnRespSuccess - MmiStageFindMe");

            LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();
            FlowObj runningFlow = sdk.runningFlow;
            if (runningFlow != null) {
                // Both int casts need the running flow to carry DEVICE_CHANNEL and BEHAVIOR, as
                // setFindMyBuds' flows do; these values are what getFindMyBuds later returns.
                deviceChannel = (int) runningFlow.getParameter().get("DEVICE_CHANNEL");
                behavior = (int) sdk.runningFlow.getParameter().get("BEHAVIOR");
                lorvevelMyBudsInfo.setTargetDeviceChannel(deviceChannel);
                lorvevelMyBudsInfo.setBehavior(behavior);
            }

            LorvevelMyBudsMsg lorvevelMyBudsMsg = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMyBudsMsg);
            return;
        }else if(!partnerExisting && moduleName.equals(tClassDeviceNameStr)){

            // The device name result echoes the requested name from the flow parameters; the
            // matching relay branch below does the same when a partner exists.
            logger5.d(logTag5, "state = OnRespSuccess - SetClassicDeviceName");

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowObj runningFlow = sdk.runningFlow;
            if( runningFlow != null){
                lorvevelBaseMsg.setMsgContent((String) runningFlow.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }else if(partnerExisting && moduleName.equals(tClassDeviceNameRelayStr)){

            logger5.d(logTag5, "state = OnRespSuccess - SetClassicDeviceNameRelay");

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowObj runningFlow = sdk.runningFlow;
            if( runningFlow != null){
                lorvevelBaseMsg.setMsgContent((String) runningFlow.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }else if(moduleName.equals(tWriteNvStr)){

            logger5.d(logTag5, "state = OnRespSuccess - MmiStage_WriteNV");

            FlowObj runningFlow = sdk.runningFlow;
            // Only SET_ANC_SETTINGS reports here; this is the result for requests that saved to
            // NV, since notifySetAncPassThruGain stays silent for them.
            if(runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                List<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
                ancSettingsList.add(ancSettings);
                LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
            }

            return;
        }
    }

    public final void doGetConversationDenoisingSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetConversationDenoisingSettingFlow-begin");
        // Execution of the conversation denoising read; the command's completion produces the
        // result.
        doGetConversationDenoisingSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetConversationDenoisingSettingFlow-end");
    }

    public final void doGetDlHearingCompensationDrcLevelSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcLevelSettingFlow-begin");
        // Reset first so a count from an earlier read cannot leak into this result, then both
        // reads are queued on mmiMgr2 in the order the second one depends on.
        dlhcMaxCount = -1;
        doGetDlHearingCompensationDrcLevelMaxCountCmd(flowObj);
        doGetDlHearingCompensationDrcLevelSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcLevelSettingFlow-end");
    }

    public final void doGetDlHearingCompensationDrcSwitchSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcSwitchSettingFlow-begin");
        // Execution of the DRC switch read; the single command's completion produces the result.
        doGetDlHearingCompensationDrcSwitchSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcSwitchSettingFlow-end");
    }

    public final void doGetGroupChatVolumeControlSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetGroupChatVolumeControlSettingFlow-begin");
        // Downlink is queued before uplink because the uplink completion reports and pairs with
        // the stored downlink.
        doGetGroupChatDownlinkVolumeControlSettingCmd(flowObj);
        doGetGroupChatUplinkVolumeControlSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetGroupChatVolumeControlSettingFlow-end");
    }

    public final void doSetDlHearingCompensationDrcLevelSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcLevelSettingFlow-begin");
        // The map value must be a LorvevelDlhcDrcLevelSetting, as
        // setDlHearingCompensationDrcLevelSetting stores.
        doSetDlHearingCompensationDrcLevelSettingCmd(flowObj,
                (LorvevelDlhcDrcLevelSetting) flowObj.getParameter().get("KEY_DL_COMPENSATION_DRC_LEVEL_SETTING"));
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcLevelSettingFlow-end");
    }

    public final void doSetDlHearingCompensationDrcSwitchSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcSwitchSettingFlow-begin");
        // The map value must be a LorvevelDlhcDrcSwitchSetting, as
        // setDlHearingCompensationDrcSwitchSetting stores.
        doSetDlHearingCompensationDrcSwitchSettingCmd(flowObj,
                (LorvevelDlhcDrcSwitchSetting) flowObj.getParameter().get("KEY_DL_COMPENSATION_DRC_SWITCH_SETTING"));
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcSwitchSettingFlow-end");
    }

    public final void doSetGroupChatVolumeControlSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGroupChatVolumeControlSettingFlow-begin");
        // The list needs at least one element; an empty list throws at get(0) before anything is
        // sent.
        List settings = (List) flowObj.getParameter().get("KEY_GROUP_CHAT_VOLUME_CONTROL");
        // The second setting, if given, is sent first; the first one always last.
        if (settings.size() >= 2) {
            doSetGroupChatVolumeControlSettingCmd(flowObj, (LorvevelGroupChatVolumeSetting) settings.get(1), false);
        }
        doSetGroupChatVolumeControlSettingCmd(flowObj, (LorvevelGroupChatVolumeSetting) settings.get(0), true);
        logger5.d(logTag5, "function = doSetGroupChatVolumeControlSettingFlow-end");
    }
    /**
     * Obtained the same way as logger5; used by the methods that log under logTag.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    // Flows without their own execution fall back to the per-flow handlers.
    @Override
    public final boolean processFlow(final FlowObj obj) {
        logger.d(logTag, "function = execFlow");
        logger.d(logTag, "execFlow: " + obj.getFlowEnum());
        // Snapshots the partner flag into the flow before it runs; doGetBatteryInfo and OnBattery
        // read this copy instead of the live field.
        obj.setPartnerExisting(partnerExisting);
        logger.d(logTag, "variable = " + new Gson().toJson(obj));
        // true means the flow carries its own execution and it has just run; its result will come
        // through its update lambda.
        if (obj.performExecution()) {
            return true;
        }
        logger.i(logTag, "FlowExecution is null, it is old architecture flow.");
        // Old-architecture dispatch. A flow enum with neither an execution nor a case here sends
        // nothing, and the method still returns true.
        switch (obj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(obj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(obj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(obj);
                break;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(obj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(obj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(obj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(obj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(obj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(obj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(obj);
                break;
            case GET_SEALING_STATUS_WITH_MUSIC:
                doGetSealingStatusWithMusic(obj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(obj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(obj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(obj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(obj);
                break;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(obj);
                break;
            case GET_SIDETONE_STATUS:
                doGetSidetoneStatus(obj);
                break;
            case GET_GAME_CHAT_MIX_RATIO:
                doGetGameChatMixRatio(obj);
                break;
            case GET_GAME_MIC_VOLUME:
                doGetGameMicVolume(obj);
                break;
            case GET_DYNAMIC_LR_STATUS:
                doGetDynamicLRStatus(obj);
                break;
            case GET_ADVANCED_PASSTHROUGH_STATUS:
                doGetAdvancedPassthroughStatus(obj);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(obj);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(obj);
                break;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                doGetEarCanalCompensationStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_STATUS:
                doGetAdaptiveEqDetectionStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
                doGetAdaptiveEqDetectionRuntimeStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_INDEX:
                doGetAdaptiveEqInfo(obj);
                break;
            case GET_FULL_ADAPTIVE_ANC_STATUS:
                doGetFullAdaptiveAncStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                doGetAdaptiveEqOutOfEarDetectionStatus(obj);
                break;
            case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                doGetAdaptiveEqSuspendUpdateStatus(obj);
                break;
            case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
                doGetFullAdaptiveAncPerformance(obj);
                break;
            case GET_WIND_INFO:
                doGetWindInfo(obj);
                break;
            case GET_AUDIO_FEATURE_CAPABILITY:
                doGetAudioFeatureCapability(obj);
                break;
            case GET_NVKEY_RESP_NVID:
                doGetNvkeyInfo(obj);
                break;
            case GET_WIND_DETECTION_STATUS:
                doGetWindDetectionStatus(obj);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(obj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(obj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(obj);
                break;
            case SET_AUTO_POWER_OFF_STATUS:
                doSetAutoPowerOffStatus(obj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(obj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(obj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(obj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(obj);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(obj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(obj);
                break;
            case SET_SHARE_MODE:
                doSetShareMode(obj);
                break;
            case SET_SIDETONE_STATUS:
                doSetSidetoneStatus(obj);
                break;
            case SET_GAME_CHAT_MIX_RATIO:
                doSetGameChatMixRatio(obj);
                break;
            case SET_GAME_MIC_VOLUME:
                doSetGameMicVolume(obj);
                break;
            case SET_ADVANCED_PASSTHROUGH_STATUS:
                doSetAdvancedPassthroughStatus(obj);
                break;
            case START_ANC_USER_TRIGGER:
                doStartAncUserTrigger(obj);
                break;
            case STOP_ANC_USER_TRIGGER:
                doStopAncUserTrigger(obj);
                break;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                doRestoreAncUserTriggerCoef(obj);
                break;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                doUpdateAncUserTriggerCoef(obj);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(obj);
                break;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                doSetEarCanalCompensationStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_DETECTION_STATUS:
                doSetAdaptiveEqDetectionStatus(obj);
                break;
            case SET_FULL_ADAPTIVE_ANC_STATUS:
                doSetFullAdaptiveAncStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                doSetAdaptiveEqOutOfEarDetectionStatus(obj);
                break;
            case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                doSetAdaptiveEqSuspendUpdateStatus(obj);
                break;
            case SET_NVKEY_RESP_NVID:
                doSetNvkeyInfo(obj);
                break;
            case SUSPEND_DSP:
                doSuspendDsp(obj);
                break;
            case RESUME_DSP:
                doResumeDsp(obj);
                break;
            case SET_WIND_DETECTION_STATUS:
                doSetWindDetectionStatus(obj);
                break;
            case SET_PURE_ANC_GAIN:
                doSetPureAncGain(obj);
                break;
        }
        return true;
    }

    /**
     * FAIL result through the flow's update lambda with a "FAIL: " prefix; returns false for flows
     * without one, letting the caller fall back to updateResult as onStopped does.
     */
    public final boolean handleFlowError(FlowObj obj, String errorMsg) {
        errorMsg = "FAIL: " + errorMsg;
        return performResult(obj, LorvevelStatusCode.STATUS_FAIL, errorMsg);
    }

    /**
     * TIMEOUT result through the flow's update lambda; onResponseTimeout falls back to
     * updateResult when this returns false.
     */
    public final boolean performTimeoutResult(FlowObj obj, String errorMsg) {
        errorMsg = "TIMEOUT: " + errorMsg;
        return performResult(obj, LorvevelStatusCode.STATUS_TIMEOUT, errorMsg);
    }

    /**
     * First step of an ANC save: asks for the device's ANC NV data, which notifyReadAncNv stores
     * in ancSettings.
     */
    public final void beginAncSaveUpdate() {
        logger.d(logTag, "function = readAncNV");
        mmiMgr1568.getAncData();
    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener lorvevelDeviceListener)
    {
        // Read flow: the result reaches listeners via onRead through performReadResult.
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.CHECK_GROUP_CHAT_CAPABILITY, LorvevelMessageID.GROUP_CHAT_CHECK_CAPABILITY, lorvevelDeviceListener);
        obj.setExecution(this::doCheckGroupChatCapabilityFlow);
        obj.setUpdate((code, msg) -> performReadResult(code, msg));
        sdk.addFlow(obj);
    }

    @Override
    public void createGroupChatInfo(int active, LorvevelGroupChatContextInfo info, @Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        // Change flow: the active flag and context travel in the parameter map and are read back
        // by doCreateGroupChatInfoFlow.
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_GROUP_CHAT_CREATE_INFO_ACTIVE", active);
        map.put("KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO", info);
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.CREATE_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_CREATE_INFO, map, lorvevelDeviceListener);
        obj.setExecution(this::doCreateGroupChatInfoFlow);
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /**
     * Last step of an ANC save: packs the cached settings with generateWriteBackAncData and writes
     * them at the fixed address 0xE1E0, passing partnerExisting along.
     */
    public final void endAncSaveUpdate() {
        logger.d(logTag, "function = saveAncSettingToNv");
        byte[] finalData = generateWriteBackAncData();
        int mAncWriteBackAddress = 0xE1E0;
        mmiMgr.saveAncData(finalData, partnerExisting, mAncWriteBackAddress);
    }

    @Override
    public void deleteGroupChatInfo(int groupIndex, @Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        // Change flow carrying the group index; the result echoes that index.
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX", groupIndex);
        FlowObj obj = new FlowObj(LorvevelSDK.FLOW_ENUM.DELETE_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_DELETE_INFO, map, lorvevelDeviceListener);
        obj.setExecution(this::doDeleteGroupChatInfoFlow);
        obj.setUpdate(this::performChangedResult);
        sdk.addFlow(obj);
    }

    /**
     * Delivers an old-architecture result on a new thread, with onRead for get-type flows and
     * onChanged for set-type flows, global listeners before the flow's own. Enums not listed,
     * including every new-architecture one, get no callback here.
     */
    public final void doCallbackByThread(FlowObj obj, LorvevelStatusCode code, LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (obj.getFlowEnum()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_AUTO_POWER_OFF_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_SEALING_STATUS_WITH_MUSIC:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TOUCH_STATUS:
                        case SEND_CUSTOM_CMD:
                        case GET_SDK_VERSION:
                        case GET_SHARE_MODE_STATE:
                        case GET_SIDETONE_STATUS:
                        case GET_GAME_CHAT_MIX_RATIO:
                        case GET_GAME_MIC_VOLUME:
                        case GET_DYNAMIC_LR_STATUS:
                        case GET_ADVANCED_PASSTHROUGH_STATUS:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                        case GET_EAR_CANAL_COMPENSATION_STATUS:
                        case GET_ADAPTIVE_EQ_DETECTION_STATUS:
                        case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
                        case GET_ADAPTIVE_EQ_INDEX:
                        case GET_FULL_ADAPTIVE_ANC_STATUS:
                        case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                        case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                        case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
                        case GET_WIND_INFO:
                        case GET_AUDIO_FEATURE_CAPABILITY:
                        case GET_NVKEY_RESP_NVID:
                        case GET_WIND_DETECTION_STATUS:
                            onGlobalRead(code, msg);
                            logger.d(logTag, "state = updateOnRead: " + obj.getFlowEnum());
                            if (obj.getListener() != null) {
                                obj.getListener().onRead(code, msg);
                            }
                            break;
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_AUTO_POWER_OFF_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_TOUCH_STATUS:
                        case SET_SHARE_MODE:
                        case SET_SIDETONE_STATUS:
                        case SET_GAME_CHAT_MIX_RATIO:
                        case SET_GAME_MIC_VOLUME:
                        case SET_ADVANCED_PASSTHROUGH_STATUS:
                        case START_ANC_USER_TRIGGER:
                        case STOP_ANC_USER_TRIGGER:
                        case RESTORE_ANC_USER_TRIGGER_COEF:
                        case UPDATE_ANC_USER_TRIGGER_COEF:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                        case SET_EAR_CANAL_COMPENSATION_STATUS:
                        case SET_ADAPTIVE_EQ_DETECTION_STATUS:
                        case SET_FULL_ADAPTIVE_ANC_STATUS:
                        case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
                        case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
                        case SET_NVKEY_RESP_NVID:
                        case SUSPEND_DSP:
                        case RESUME_DSP:
                        case SET_WIND_DETECTION_STATUS:
                            onGlobalChanged(code, msg);
                            logger.d(logTag, "state = updateOnChanged: " + obj.getFlowEnum());
                            if (obj.getListener() != null) {
                                obj.getListener().onChanged(code, msg);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    public final void doCheckGroupChatCapabilityFlow(FlowObj obj) {
        // Execution of the capability probe; the completion in doCheckGroupChatCapabilityCmd
        // produces the result.
        logger.d(logTag, "doCheckGroupChatCapability-begin");
        doCheckGroupChatCapabilityCmd(obj);
        logger.d(logTag, "doCheckGroupChatCapability-end");
    }

    public final void doCreateGroupChatInfoFlow(FlowObj obj) {
        logger.d(logTag, "doCreateGroupChatInfoFlow-begin");
        // Both values come from the map filled by createGroupChatInfo; a name that is too long
        // cancels the flow instead of sending.
        final int active = (int) obj.getParameter().get("KEY_GROUP_CHAT_CREATE_INFO_ACTIVE");
        final LorvevelGroupChatContextInfo info = (LorvevelGroupChatContextInfo) obj.getParameter().get("KEY_GROUP_CHAT_CREATE_INFO_CONTEXT_INFO");
        if(info.getGroupName().length > 32) {
            String msg = "The length of the Group Name exceeds the maximum length of 31 bytes.";
            performCancelResult(obj, msg);
            return;
        }
        doCreateGroupChatInfoCmd(obj, active, info);
        logger.d(logTag, "doCreateGroupChatInfoFlow-end");
    }

    public final void doDeleteGroupChatInfoFlow(FlowObj obj) {
        // Execution of the group delete; the index must be an Integer in the map.
        logger.d(logTag, "doDeleteGroupChatInfo-begin");
        final int index = (int) obj.getParameter().get("KEY_GROUP_CHAT_DELETE_INFO_GROUP_INDEX");
        doDeleteGroupChatInfoCmd(obj, index);
        logger.d(logTag, "doDeleteGroupChatInfo-end");
    }

    public final void doGetAdaptiveEqDetectionRuntimeStatus(FlowObj obj) {
        // Sends the query; notifyAdaptiveEqDetectionRuntimeStatus reports it.
        logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
        ancMgr.getAdaptiveEqDetectionRuntimeStatus();
        logger.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
    }

    public final void doGetAdaptiveEqDetectionStatus(FlowObj obj) {
        // Sends the query; notifyAdaptiveEqDetectionStatus reports it.
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-begin");
        ancMgr.getAdaptiveEqDetectionStatus();
        logger.d(logTag, "doGetAdaptiveEqDetectionStatus-end");
    }

    public final void doGetAdaptiveEqInfo(FlowObj obj) {
        logger.d(logTag, "doGetAdaptiveEqInfo-begin");
        logger.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // Refreshed at execution time because notifyAdaptiveEqIndex reads it to decide whether to
        // wait for the partner's index.
        obj.getParameter().put("PARTNER_EXIST", partnerExisting);
        // A headset answers with one combined byte; earbuds are asked per side, so the result may
        // need two callbacks.
        if(LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
            ancMgr.getAdaptiveEqInfoForHeadset();
        }
        else {
            ancMgr.getAdaptiveEqInfo(partnerExisting);
        }
        logger.d(logTag, "doGetAdaptiveEqInfo-end");
    }

    public final void doGetAdaptiveEqOutOfEarDetectionStatus(FlowObj obj) {
        // Sends the query; notifyAdaptiveEqOutOfEarDetectionStatus reports it for the get flow.
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        ancMgr.getAdaptiveEqOutOfEarDectectionStatus();
        logger.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    public final void doGetAdaptiveEqSuspendUpdateStatus(FlowObj obj) {
        // Sends the query; notifyAdaptiveEqSuspendUpdateStatus reports it.
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        ancMgr.getAdaptiveEqSuspendUpdateStatus();
        logger.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-end");
    }

    public final void doGetAdvancedPassthroughStatus(FlowObj obj) {
        // Sends the query; the matching report in this class is notifyAdvancedPassthroughOnOff.
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-begin");
        mmiMgr1568.getAdvancedPassthroughStatus();
        logger.d(logTag, "function = doGetAdvancedPassthroughStatus-end");
    }

    public final void doGetAncSettings(FlowObj obj) {
        // Filter status is asked before the gain: notifyAncStatus only stores, and
        // notifyGetPassThruGain reports the combined settings.
        logger.d(logTag, "function = doGetAncSettings-begin");
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();
        logger.d(logTag, "function = doGetAncSettings-end");
    }

    public final void doGetAudioFeatureCapability(FlowObj obj) {
        // Sends the query; notifyAudioFeatureCapability reports and caches the result for the
        // sync-mode choice.
        logger.d(logTag, "doGetAudioFeatureCapability-begin");
        mmiMgr2.getAudioFeatureCapability();
        logger.d(logTag, "doGetAudioFeatureCapability-end");
    }

    public final void doGetAutoPlayPauseStatus(FlowObj obj) {
        // Sends the query; the AUTO_PAUSE report in this class is notifyIrOnOff.
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        mmiMgr1568.getAutoPlayPauseStatus();
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doGetAutoPowerOffStatus(FlowObj obj) {
        // Sends the query; notifyAutoPowerOffStatus reports the value converted to minutes.
        logger.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        mmiMgr1568.getAutoPowerOffStatus();
        logger.d(logTag, "function = doGetAutoPowerOffStatus-end");
    }

    public final void doGetBatteryInfo(FlowObj flowObj) {
        // Asks the agent, then the partner only when the flow's snapshot says one exists;
        // OnBattery reports once the last expected level arrives.
        logger.d(logTag, "function = doGetBatteryInfo-begin");
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        if (flowObj.isPartnerExisting())
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        logger.d(logTag, "function = doGetBatteryInfo-end");
    }

    public final void doGetDeviceInfo(FlowObj flowObj) {
        // Chains through callbacks: names land in notifyDeviceName, versions in notifyFwVersion,
        // which then asks for firmware info, and notifyFwInfo reports the device list. Roles and
        // connectable flags are set here at once.
        logger.d(logTag, "function = doGetDeviceInfo-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);

        // With a partner, the partner's MAC is set to the agent's target address and the two
        // devices get the TWS roles.
        if (partnerExisting) {
            mmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger.d(logTag, "function = doGetDeviceInfo-end");
    }

    /**
     * Reads up to 1000 bytes of NV key 0xF2EF and appends the parsed gestures to gestureInfoList;
     * an empty payload is replaced by KeyActionUtility's defaults. Reports nothing itself; the
     * second read finishes the flow.
     */
    public final void doGetDynamicLGestureStatusCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "READ_NVKEY_RESP_NVID");
        stage.setRequestUInt16("nvkey_id", (short) 0xF2EF);
        stage.setRequestUInt16("length_of_read_bytes", (short) 1000);
        stage.onSendCompletion((result, s) -> {
            try {
                byte[] nvkeyArr = s.getResponseArray("payload");
                // setParam is a static KeyActionUtility setting, so it is set right before
                // parsing; its second flag is false here and true for the 0xF2D6 read.
                KeyActionUtility.setParam(false, false);
                List<LorvevelGestureInfo> infoList;
                if (nvkeyArr.length == 0)
                    infoList = KeyActionUtility.genDefaultResult();
                else
                    infoList = KeyActionUtility.parseKeyMap(Converter.bytes2HexStrWithoutSeparator(nvkeyArr));
                for (LorvevelGestureInfo info : infoList)
                    gestureInfoList.add(info);
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(f, e.getMessage());
            }

        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Clears the list so the two reads fill it fresh; both commands are queued in a row, the left
     * one first.
     */
    public final void doGetDynamicLRGestureStatusFlow(FlowObj flowObj) {
        logger.d(logTag, "doGetDynamicLRGestureStatusFlow-begin");
        gestureInfoList.clear();
        doGetDynamicLGestureStatusCmd(flowObj);
        doGetDynamicRGestureStatusCmd(flowObj);
        logger.d(logTag, "doGetDynamicLRGestureStatusFlow-end");
    }

    public final void doGetDynamicLRStatus(FlowObj flowObj) {
        // Sends the query; notifyDynamicLRStatus reports it.
        logger.d(logTag, "function = doGetDynamicLRStatus-begin");
        mmiMgr2.getDynamicLRStatus();
        logger.d(logTag, "function = doGetDynamicLRStatus-end");
    }

    /**
     * Reads NV key 0xF2D6, appends its gestures, then builds the reply from the combined list.
     */
    public final void doGetDynamicRGestureStatusCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "READ_NVKEY_RESP_NVID");
        stage.setRequestUInt16("nvkey_id", (short) 0xF2D6);
        stage.setRequestUInt16("length_of_read_bytes", (short) 1000);
        stage.onSendCompletion((result, s) -> {
            try {
                byte[] nvkeyArr = s.getResponseArray("payload");
                KeyActionUtility.setParam(false, true);
                List<LorvevelGestureInfo> infoList;
                if (nvkeyArr.length == 0)
                    infoList = KeyActionUtility.genDefaultResult();
                else
                    infoList = KeyActionUtility.parseKeyMap(Converter.bytes2HexStrWithoutSeparator(nvkeyArr));
                for (LorvevelGestureInfo info : infoList)
                    gestureInfoList.add(info);

                // - Requested LR gesture from the running flow
                int lrGesture = (Integer) sdk.runningFlow.getParameter().get("KEY_DYNAMIC_LR_GESTURE");
                LorvevelBaseMsg message;
                List<LorvevelGestureInfo> filterGestureList = new ArrayList<>();
                // Selection by KEY_DYNAMIC_LR_GESTURE: 255 returns everything, 254 and 253 filter
                // by parity, anything else is looked up as one exact id. With ids [0,1,2,3], 253
                // returns 1 and 3, while 7 fails.
                if(lrGesture == 255){
                    logger.d(logTag, "state = GetDynamicLRGestureInfo: return all gesture info: " + getGestureInfoListString(gestureInfoList));
                    message = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList)); // return all gesture info
                } else if (lrGesture == 254 || lrGesture == 253 ) {
                    // 0xFE (254): return gesture id % 2 == 0
                    // 0xFD (253): return gesture id % 2 == 1
                    int id = 0;
                    if (lrGesture == 0xFE)
                        id = 0;
                    else
                        id = 1;
                    for (LorvevelGestureInfo gestureInfo : gestureInfoList) {
                        int gestureId = gestureInfo.getGestureId();
                        if (gestureId %2 == id) { // if gesture id parity matches, add to list
                            LorvevelGestureInfo lorvevelGestureInfo = new LorvevelGestureInfo();
                            lorvevelGestureInfo.setGestureId(gestureInfo.getGestureId());
                            lorvevelGestureInfo.setActionId(gestureInfo.getActionId());
                            filterGestureList.add(lorvevelGestureInfo);
                        }
                    }

                    // An empty parity match is a FAIL rather than an empty success.
                    if(filterGestureList.size() <= 0){
                        String errorMsg= "It can't get corresponding dynamic LR gesture action id.";
                        logger.d(logTag, "error = " + errorMsg);
                        handleFlowError(f, errorMsg); // return error
                        return;
                    }
                    logger.d(logTag, "state = GetDynamicLRGestureInfo: total gesture info: " + getGestureInfoListString(gestureInfoList));
                    logger.d(logTag, "state = GetDynamicLRGestureInfo: returned gesture info: " + getGestureInfoListString(filterGestureList));
                    message = new LorvevelGestureMsg(ConvertToGestureSettings(filterGestureList)); // return gesture info with filter gesture list
                }else {
                    // Only the first match for the exact id is returned, since the loop breaks on
                    // it.
                    boolean isGetSpecificGestureActionId = false;
                    for (LorvevelGestureInfo gestureInfo : gestureInfoList) {
                        if (gestureInfo.getGestureId() == lrGesture) {
                            LorvevelGestureInfo lorvevelGestureInfo = new LorvevelGestureInfo();
                            lorvevelGestureInfo.setGestureId(gestureInfo.getGestureId());
                            lorvevelGestureInfo.setActionId(gestureInfo.getActionId());
                            filterGestureList.add(lorvevelGestureInfo); // get specific gesture id and actionId info, add to list
                            isGetSpecificGestureActionId = true;
                            break;
                        }
                    }

                    if(!isGetSpecificGestureActionId){
                        String errorMsg= "It can't get corresponding gesture action id.";
                        logger.d(logTag, "error = " + errorMsg);
                        handleFlowError(f, errorMsg);// return error
                        return;
                    }
                    logger.d(logTag, "state = GetDynamicLRGestureInfo: total gesture info: " + getGestureInfoListString(gestureInfoList));
                    logger.d(logTag, "state = GetDynamicLRGestureInfo: returned gesture info: " + getGestureInfoListString(filterGestureList));
                    message = new LorvevelGestureMsg(ConvertToGestureSettings(filterGestureList)); // return gesture info with filter gesture list
                }
                message.setMessageId(LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS);
                // Goes straight through performUpdate with the DYNAMIC_LR_GESTURE_STATUS id; a
                // false return only logs.
                if(!f.performUpdate(LorvevelStatusCode.STATUS_SUCCESS, message)){
                    logger.i(logTag, "ResultUpdate is null, it is old architecture flow.");
                }
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(f, e.getMessage());
            }

        });
        mmiMgr2.sendCmd(stage);

    }

    public final void doGetEarCanalCompensationStatus(FlowObj f) {
        // Starts from a fresh info object so nothing from an earlier query survives. During this
        // flow notifyAncStatus records the current filter and notifyEarCanalCompensationStatus
        // fills the rest and reports.
        logger.d(logTag, "doGetEarCanalCompensationStatus-begin");
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        ancMgr.getEarCanalCompensationStatus(true);
        logger.d(logTag, "doGetEarCanalCompensationStatus-end");
    }

    public final void doGetEnvironmentDetectionInfo(FlowObj flowObj) {
        // Status is queried before info; a non-zero status fails the flow in
        // notifyEnvironmentDetectionStatus, while success waits for
        // notifyEnvironmentDetectionInfo.
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        ancMgr.getEnvironmentDetectionStatus();
        ancMgr.getEnvironmentDetectionInfo();
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doGetEnvironmentDetectionStatus(FlowObj flowObj) {
        // Sends the query; notifyEnvironmentDetectionStatus reports it.
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        ancMgr.getEnvironmentDetectionStatus();
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
    }

    public final void doGetFindMyBuds(FlowObj flowObj) {
        // Answers from the channel and behaviour of the last successful find-me, without a device
        // command; before any find-me both are 0.
        logger.d(logTag, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(deviceChannel);
        myBudsInfo.setBehavior(behavior);
        LorvevelMyBudsMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger.d(logTag, "function = doGetFindMyBuds-end");
    }

    public final void doGetFullAdaptiveAncPerformance(FlowObj flowObj) {
        // Converts a UI ANC ordinal to the device's 1-4 and asks for that filter's performance
        // data from both sides as known; notifyFullAdaptiveAncPerformanceData assembles the
        // result.
        logger.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        int index = (Integer) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        int convertIndex = index;
        // Values that are not an ANC ordinal are kept as given, so they pass the check below only
        // when already within 1..4.
        if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal())
            convertIndex = 1;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal())
            convertIndex = 2;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal())
            convertIndex = 3;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal())
            convertIndex = 4;

        logger.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // Stored so notifyFullAdaptiveAncPerformanceData knows whether to wait for the partner's
        // data.
        flowObj.getParameter().put("PARTNER_EXIST", partnerExisting);
        if (convertIndex <= 4 && convertIndex >= 1) {
            ancMgr.getFullAdaptiveAncPerformanceData(convertIndex, true, partnerExisting);
            logger.d(logTag, "doGetFullAdaptiveAncPerformance-end");
        } else {
            String errorMessage = "Unsupported ANC index = " + convertIndex;
            logger.d(logTag, "error = " + "doGetFullAdaptiveAncPerformance: " + errorMessage);
            failFlow(flowObj, errorMessage);
        }
    }

    public final void doGetFullAdaptiveAncStatus(FlowObj flowObj) {
        // Sends the query; notifyFullAdaptiveAncStatus reports it.
        logger.d(logTag, "doGetFullAdaptiveAncStatus-begin");
        ancMgr.getFullAdaptiveAncStatus();
        logger.d(logTag, "doGetFullAdaptiveAncStatus-end");
    }

    public final void doGetGameChatMixRatio(FlowObj f) {
        // Sends the query; notifyGameChatMixRatio reports it.
        logger.d(logTag, "function = doGetGameChatMixRatio-begin");
        mmiMgr1568.getGameChatMixRatio();
        logger.d(logTag, "function = doGetGameChatMixRatio-end");
    }

    public final void doGetGameMicVolume(FlowObj flowObj) {
        // Sends the query; notifyGameMicVolume reports it.
        logger.d(logTag, "function = doGetGameMicVolume-begin");
        mmiMgr1568.getGameMicVolume();
        logger.d(logTag, "function = doGetGameMicVolume-end");
    }

    public final void doGetGestureStatus(FlowObj flowObj) {
        // Calls clearGotGestureSetting before asking both sides as known for their key maps;
        // notifyGetKeyMap reports when the reply that completes the read arrives.
        logger.d(logTag, "function = doGetGestureStatus-begin");
        KeyActionInfo.clearGotGestureSetting();
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr2.getKeyMap(true, partnerExisting);
        logger.d(logTag, "function = doGetGestureStatus-end");
    }

    public final void doGetGroupChatContextInfoFlow(FlowObj f) {
        // Execution of the context read; the index must be an Integer in the map.
        logger.d(logTag, "doGetGroupChatContextInfo-begin");
        int groupIndex = (Integer) f.getParameter().get("KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX");
        doGetGroupChatContextInfoCmd(f, groupIndex);
        logger.d(logTag, "doGetGroupChatContextInfo-end");
    }

    public final void doGetGroupChatListInfoFlow(FlowObj f) {
        // Execution of the list request; the command's completion reports success only.
        logger.d(logTag, "doGetGroupChatListInfo-begin");
        doGetGroupChatListInfoCmd(f);
        logger.d(logTag, "doGetGroupChatListInfo-end");
    }

    public final void doGetGroupChatSwitchFlow(FlowObj f) {
        // Execution of the switch read.
        logger.d(logTag, "doGetGroupChatSwitchFlow-begin");
        doGetGroupChatSwitchCmd(f);
        logger.d(logTag, "doGetGroupChatSwitchFlow-end");
    }

    public final void doGetLeAudioBisStateFlow(FlowObj f) {
        // Execution of the BIS state read.
        logger.d(logTag, "doGetLeAudioBisState-begin");
        doGetLeAudioBisStateCmd(f);
        logger.d(logTag, "doGetLeAudioBisState-end");
    }

    public final void doGetMultiAiStatus(FlowObj flowObj) {
        // Earbuds without a partner are cancelled at once; otherwise notifyGetVaIndex compares the
        // agent's and partner's replies.
        logger.d(logTag, "function = doGetMultiAiStatus-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            String errorMessage = "Partner is not found.";
            failFlow(flowObj, errorMessage);
            logger.d(logTag, "error = " + "doGetMultiAiStatus: " + errorMessage);
            logger.d(logTag, "function = doGetMultiAiStatus-end");
            return;
        }
        mmiMgr.getVaIndex(true, partnerExisting);
        logger.d(logTag, "function = doGetMultiAiStatus-end");
    }

    public final void doGetNvkeyInfo(FlowObj flowObj) {
        logger.d(logTag, "doGetNvkey-begin");
        boolean isLeft = (Boolean) flowObj.getParameter().get("KEY_NVKEY_RESP_NVID_LEFT_ROLE");
        short nvId = (Short) flowObj.getParameter().get("KEY_NVKEY_RESP_NVID_ID");
        // Xor picks the side: asking for left with isLeftRole false gives true, so AGENT; asking
        // for left with isLeftRole true gives false, so PARTNER. notifyNvkeyInfo applies the same
        // xor, so the reply's flag matches the request.
        isLeft = isLeft != isLeftRole;
        mmiMgr2.getNvkeyInfo(isLeft ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER, nvId);
        logger.d(logTag, "doGetNvkey-end");
    }

    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        // Answers from sdk.fotaStatus without a device command; earbuds without a partner are
        // cancelled.
        logger.d(logTag, "function = doGetRunningOTAInfo-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            String errorMessage = "Partner is not found.";
            failFlow(flowObj, errorMessage);
            logger.d(logTag, "error = " + "doGetRunningOTAInfo: " + errorMessage);
            logger.d(logTag, "function = doGetRunningOTAInfo-end");
            return;
        }
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(otaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        logger.d(logTag, "function = doGetRunningOTAInfo-end");
    }

    public final void doGetSealingStatus(FlowObj flowObj) {
        // Requires a partner, checked first, and then an earbuds device;
        // notifyLeakageDetectionStatus reports the result.
        logger.d(logTag, "function = doGetSealingStatus-begin");
        if (!partnerExisting) {
            String errorMessage = "Please check both of earbuds exist.";
            logger.d(logTag, "error = " + "doGetSealingStatus: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }
        if (sdk.getDeviceType() == DeviceType.HEADSET) {
            String errorMessage = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
            logger.d(logTag, "error = " + "doGetSealingStatus: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }
        mmiMgr.doLeakageDetection(true);
        logger.d(logTag, "function = doGetSealingStatus-end");
    }

    public final void doGetSealingStatusWithMusic(FlowObj flowObj) {
        // Same checks as doGetSealingStatus plus an existing music file.
        logger.d(logTag, "function = doGetSealingStatus-begin");
        if (!partnerExisting) {
            String errorMessage = "Please check both of earbuds exist.";
            logger.d(logTag, "error = " + "doGetSealingStatusWithMusic: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }
        if (sdk.getDeviceType() == DeviceType.HEADSET) {
            String errorMessage = "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.";
            logger.d(logTag, "error = " + "doGetSealingStatusWithMusic: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }

        String musicPath = (String) flowObj.getParameter().get("SEALING_MUSIC_PATH");
        // The path is checked here because playMusic only logs a failure and would not stop the
        // flow.
        if (!new PrivacyFile(musicPath).exists()) {
            String errorMessage = "Music file is not found: " + musicPath;
            logger.d(logTag, "error = " + "doGetSealingStatusWithMusic: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }

        // The music plays on its own thread while detection runs; updateResult stops it when this
        // flow gets its result.
        playMusic((String) flowObj.getParameter().get("SEALING_MUSIC_PATH"));
        logger.d(logTag, "state = start music for sealing status: " + musicPath);
        mmiMgr.doLeakageDetection(true);
        logger.d(logTag, "function = doGetSealingStatus-end");
    }

    public final void doGetShareModeState(FlowObj f) {
        // Sends the query; notifyShareModeState reports it.
        logger.d(logTag, "function = doGetShareModeState-begin");
        mmiMgr1568.getShareModeState();
        logger.d(logTag, "function = doGetShareModeState-end");
    }

    public final void doGetSidetoneStatus(FlowObj flowObj) {
        // State is asked before level: notifySidetoneState only stores the on/off, and
        // notifySidetoneLevel reports both.
        logger.d(logTag, "function = doGetSidetoneStatus-begin");
        mmiMgr1568.getSidetoneState();
        mmiMgr1568.getSidetoneLevel();
        logger.d(logTag, "function = doGetSidetoneStatus-end");
    }

    public final void doGetSmartSwitchStatus(FlowObj f) {
        // Sends the query; notifyGameModeState reports it shifted by one.
        logger.d(logTag, "function = doGetSmartSwitchStatus-begin");
        mmiMgr.getGameModeState();
        logger.d(logTag, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetSoundEventDetectionStatusCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SOUND_EVENT_DETECTION_STATUS");
        // Action 3 reads the state; the set command sends the requested status in this same action
        // byte.
        stage.setRequestUInt8("type", (byte) 0);
        stage.setRequestUInt8("action", (byte) 3);
        stage.onSendCompletion((result, s) -> {
            try {
                int obj = s.getResponseUInt8("enable");
                performResult(f, result, Integer.valueOf(obj));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(f, e.getMessage());
            }

        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doGetSoundEventDetectionStatusFlow(FlowObj f) {
        // Execution of the sound event detection read.
        logger.d(logTag, "doGetSoundEventDetectionStatusFlow-begin");
        doGetSoundEventDetectionStatusCmd(f);
        logger.d(logTag, "doGetSoundEventDetectionStatusFlow-end");
    }

    public final void doGetSoundEventInfoCmd(FlowObj f) {
        // Reports the event_score bytes wrapped in LorvevelSoundEventInfo.
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "GET_SOUND_EVENT_INFO");
        stage.setRequestUInt8("type", (byte) 0);
        stage.onSendCompletion((result, s) -> {
            try {
                byte[] eventScoreArray = s.getResponseArray("event_score");
                LorvevelSoundEventInfo obj = new LorvevelSoundEventInfo(eventScoreArray);
                performResult(f, result, obj);
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(f, e.getMessage());
            }

        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doGetSoundEventInfoFlow(FlowObj f) {
        logger.d(logTag, "doGetSoundEventInfoFlow-begin");
        doGetSoundEventInfoCmd(f);
        logger.d(logTag, "doGetSoundEventInfoFlow-end");
    }

    public final void doGetTouchStatus(FlowObj flowObj) {
        // Sends the query; notifyTouchOnOff reports it.
        logger.d(logTag, "function = doGetTouchStatus-begin");
        mmiMgr1568.getTouchStatus();
        logger.d(logTag, "function = doGetTouchStatus-end");
    }


    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        // Channel check before existence check; notifyPartnerIsExisting reports TWS_STATUS for
        // this flow.
        logger.d(logTag,"function = doGetTwsConnectStatus-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger.d(logTag,"function = doGetTwsConnectStatus-end");
    }

    public final void doGetWindDetectionStatus(FlowObj flowObj) {
        // Sends the query; notifyWindDetectionStatus reports it.
        logger.d(logTag, "function = doGetWindDetectionStatus-begin");
        ancMgr.getWindDetectionStatus();
        logger.d(logTag, "function = doGetWindDetectionStatus-end");
    }

    public final void doGetWindInfo(FlowObj flowObj) {
        // Sends the query; notifyWindInfo reports it.
        logger.d(logTag, "doGetWindInfo-begin");
        ancMgr.getWindInfo();
        logger.d(logTag, "doGetWindInfo-end");
    }

    public final void doSetAdaptiveEqDetectionStatus(FlowObj flowObj){
        // Sends the status as given, with no partner check, unlike the out-of-ear and suspend
        // setters below.
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-begin");
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_DETECTION_STATUS");
        ancMgr.setAdaptiveEqDetectionStatus(status);
        logger.d(logTag, "doSetAdaptiveEqDetectionStatus-end");
    }

    public final void doSetAdaptiveEqSuspendUpdateStatus(FlowObj flowObj){
        // Requires a partner; any value other than 1 turns suspension off, e.g. 2 is sent as
        // false.
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-begin");
        if (!partnerExisting) {
            logger.d(logTag, "error = doSetAdaptiveEqSuspendUpdateStatus: partner does not exist.");
            failFlow(flowObj, "partner does not exist.");
            return;
        }
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS");
        ancMgr.setAdaptiveEqSuspendUpdateStatus(status == 1);
        logger.d(logTag, "doSetAdaptiveEqSuspendUpdateStatus-end");
    }

    public final void doSetAdaptiveEqOutOfEarDetectionStatus(FlowObj flowObj){
        // Requires a partner; any value other than 1 turns detection off. The set flow's result
        // arrives with the partner's notification.
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");
        if (!partnerExisting) {
            logger.d(logTag, "error = doSetAdaptiveEqOutOfEarDetectionStatus: partner does not exist.");
            failFlow(flowObj, "partner does not exist.");
            return;
        }
        int status = (Integer) flowObj.getParameter().get("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS");
        ancMgr.setAdaptiveEqOutOfEarDectectionStatus(status == 1);
        logger.d(logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-end");
    }

    public final void doRestoreAncUserTriggerCoef(FlowObj flowObj) {
        // Restores factory user-trigger results, passing partnerExisting along; OnAncTurnOn
        // reports for this flow.
        logger.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        ancMgr.updateAncUserTriggerResultAsFactory(this.partnerExisting);
        logger.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    public final void doSetAutoPowerOffStatus(FlowObj flowObj){
        logger.d(logTag, "function = doSetAutoPowerOffStatus-begin");
        int minute = (Integer) flowObj.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        // The stored value is treated as minutes: 5 becomes 300 seconds and turns auto power-off
        // on, while 0 or a negative value turns it off.
        int second = minute * 60;
        boolean isOn = (second > 0) ? true : false;
        mmiMgr1568.setAutoPowerOffStatus(isOn, second);
        logger.d(logTag, "function = doSetAutoPowerOffStatus-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj){
        // The Boolean cast needs the value set by setAutoPlayPauseStatus.
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-begin");
        boolean isOn = (Boolean) flowObj.getParameter().get("AUTO_PAUSE_ONOFF");
        mmiMgr1568.setAutoPlayPauseStatus(isOn);
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-end");
    }

    public final void doSetAdvancedPassthroughStatus(FlowObj flowObj){
        // Only 0 and 1 send a command; other values send nothing.
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-begin");
        int status = (Integer) flowObj.getParameter().get("ADVANCED_PASSTHROUGH_STATUS");
        if (status == 0) {
            mmiMgr1568.setAdvancedPassthroughStatus(false);
        } else if (status == 1) {
            mmiMgr1568.setAdvancedPassthroughStatus(true);
        }
        logger.d(logTag, "function = doSetAdvancedPassthroughStatus-end");
    }

    public final void doSetDeviceName(FlowObj flowObj) {
        // Earbuds without a partner are cancelled; otherwise the name goes out with
        // partnerExisting, and OnRespSuccess reports from the matching stage.
        logger.d(logTag, "function = setDeviceName-begin");
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS && !this.partnerExisting) {
            failFlow(flowObj, "Partner is not found.");
            logger.d(logTag, "error = setDeviceName: Partner is not found.");
        } else {
            String deviceName = (String) flowObj.getParameter().get("DEVICE_NAME");
            mmiMgr.setClassicDeviceName(deviceName, partnerExisting);
        }
        logger.d(logTag, "function = setDeviceName-end");
    }

    public final void doSetAncSettings(FlowObj flowObj) {
        // Applies an ANC request: records the save flag and mode, translates the UI filter to a
        // device id while updating the cached gains, then turns ANC off or on.
        logger.d(logTag, "function = doSetAncSettings-begin");
        int ancPassthruFilter = (Integer) flowObj.getParameter().get("ANC_PASSTHRU_FILTER");
        double ancPassthruGain = (Double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        boolean ancSaveOrNot = (Boolean) flowObj.getParameter().get("ANC_SAVE_OR_NOT");
        int ancFilterMode = (Integer) flowObj.getParameter().get("ANC_FILTER_MODE");
        int ancSync = (Integer) flowObj.getParameter().get("ANC_SYNC_MODE");
        ancSettings.setSaveOrNot(ancSaveOrNot);
        ancSettings.setAncMode(ancFilterMode);
        // Also writes the requested gain into the ANC or pass-through gain of ancSettings,
        // depending on the filter's class.
        int correctAncId = queryLorvevelFilterAndSetSetting(ancPassthruFilter, ancPassthruGain);
        // -1 from setAncSetting means no sync mode and becomes 0xFF on the wire; 2 stays 2.
        byte airSync = (ancSync == -1)? (byte) 0xFF : (byte) ancSync;
        // Device id 0 means off: only the turn-off is sent, nothing is saved, and OnAncTurnOff
        // reports.
        if (correctAncId == 0) {
            mmiMgr.turnAncOff(airSync);
            return;
        } else {
            // With saving on, the NV read is queued before the turn-on and gain commands and the
            // write-back after them; the write-back packs the already updated ancSettings.
            if (ancSaveOrNot) beginAncSaveUpdate();
            mmiMgr.turnAncOn((byte) correctAncId, (byte) ancFilterMode, airSync);
            // Gain in dB is sent in hundredths: 1.5 becomes 150, and anything below 0.01 is
            // truncated.
            mmiMgr.setAncPassThruGain((short) (ancPassthruGain * 100), airSync, false);
            if (ancSaveOrNot) endAncSaveUpdate();
        }
        logger.d(logTag, "function = doSetAncSettings-end");
    }

    public final void doResetGestureStatus(FlowObj flowObj) {
        // Rebuilds the gesture set to send: 0xFF clears it entirely, 0xFE and other ids drop one
        // parity from the stored list.
        logger.d(logTag, "function = doResetGestureStatus-begin");
        int resetGestureID = (Integer)flowObj.getParameter().get("RESET_GESTURE");
        if (resetGestureID == 0xFF) {
            KeyActionInfo.clearToSetGestureSetting();
        } else {
            // Without a partner, resetting the partner's side is refused: 0xFD when the agent is
            // right, 0xFE when it is left.
            logger.d(logTag, "variable = mIsAgentRight: " + agentIsRightSide);
            //set key mapping(reset gesture)
            if((!partnerExisting && agentIsRightSide && (resetGestureID == 0xFD)) || (!partnerExisting && !agentIsRightSide && (resetGestureID == 0xFE))) {
                logger.d(logTag, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
                failFlow(flowObj,"ResetGestureInfo to partner; but partner does not exist.");
                return;
            }

            // false for 0xFE, true for any other id; the loop below keeps only gestures whose
            // parity differs from the side being reset.
            Boolean rightOrLeft;

            if (resetGestureID == 0xFE)
                rightOrLeft = false;
            else
                rightOrLeft = true;

            logger.d(logTag, "variable = Reset gesture ID: " + resetGestureID);
            logger.d(logTag, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

            List<LorvevelGestureInfo> temp = new ArrayList<>();

            // With stored ids [0,1,2,3], 0xFE keeps [1,3] and 0xFD keeps [0,2].
            for(int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
                int gestureID = KeyActionInfo.getGotGestureSetting().get(i).getGestureId() % 2;
                if ( gestureID != (rightOrLeft ? 1 : 0)) {
                    temp.add(KeyActionInfo.getGotGestureSetting().get(i));
                }
            }

            KeyActionInfo.setToSetGestureSetting(temp);
        }

        logger.d(logTag, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);

        // notifyReloadNv reports this to-set list and makes it the stored list.
        mmiMgr2.setKeyMap(true, partnerExisting);
        logger.d(logTag, "function = doResetGestureStatus-end");
    }

    public final void doResumeDsp(FlowObj flowObj) {
        logger.d(logTag, "doResumeDsp-begin");
        boolean resumeDspIsAgent = (Boolean) flowObj.getParameter().get("KEY_DSP_RESUME_LEFT_ROLE");
        // AGENT is chosen only when the requested flag differs from agentIsRightSide. For example,
        // true with agentIsRightSide true gives PARTNER, and true with false gives AGENT.
        AgentPartnerEnum agentPartnerEnum = (resumeDspIsAgent != agentIsRightSide)? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER;
        mmiMgr2.resumeDsp(agentPartnerEnum);
        logger.d(logTag, "doResumeDsp-end");
    }

    public final void doSendCustomCommand(FlowObj flowObj){
        // The Byte cast needs the response type set by sendCustomCommand; notifyCustomResp reports
        // the raw reply.
        byte[] customCmd = (byte[]) flowObj.getParameter().get("SEND_CUSTOM_CMD");
        byte customResp = (Byte) flowObj.getParameter().get("RESP_CUSTOM_TYPE");
        mmiMgr.sendCustomCommand(customCmd, customResp);
    }

    public final void doSetConversationDenoisingSwitchOnFlow(FlowObj flowObj){
        // Execution of the denoising switch-on; its completion reports.
        logger.d(logTag, "doSetConversationDenoisingSwitchOnFlow-begin");
        doSetConversationDenoisingSwitchOnCmd(flowObj);
        logger.d(logTag, "doSetConversationDenoisingSwitchOnFlow-end");
    }

    public final void doSetConversationDenoisingNrOffsetFlow(FlowObj flowObj){
        // Reads the Integer offset and sends it in the DSP ambient control value field.
        logger.d(logTag, "doSetConversationDenoisingNrOffsetFlow-begin");
        int nrOffset = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_NR_OFFSET");
        doSetConversationDenoisingNrOffsetCmd(flowObj, nrOffset);
        logger.d(logTag, "doSetConversationDenoisingNrOffsetFlow-end");
    }

    public final void doSetConversationDenoisingEqModeFlow(FlowObj flowObj){
        // Reads the Integer EQ mode and sends it in the value field.
        logger.d(logTag, "doSetConversationDenoisingEqModeFlow-begin");
        int eqMode = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_EQ_MODE");
        doSetConversationDenoisingEqModeCmd(flowObj, eqMode);
        logger.d(logTag, "doSetConversationDenoisingEqModeFlow-end");
    }

    public final void doSetConversationDenoisingPtGainLevelFlow(FlowObj flowObj){
        // Reads the Integer gain level and sends it in the value field.
        logger.d(logTag, "doSetConversationDenoisingPtGainLevelFlow-begin");
        int ptGainLevel = (Integer) flowObj.getParameter().get("KEY_CONVERSATION_DENOISING_PT_GAIN");
        doSetConversationDenoisingPtGainLevelCmd(flowObj, ptGainLevel);
        logger.d(logTag, "doSetConversationDenoisingPtGainLevelFlow-end");
    }

    public final void doSetAncPtInEarDetectionFlow(FlowObj flowObj){
        // Reads the Integer on/off and sends it as one byte.
        logger.d(logTag, "doSetAncPtInEarDetectionFlow-begin");
        int atOnOff = (Integer) flowObj.getParameter().get("KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF");
        doSetAncPtInEarDetectionFCmd(flowObj, atOnOff);
        logger.d(logTag, "doSetAncPtInEarDetectionFlow-end");
    }

    public final void doJoinGroupChatInfoFlow(FlowObj flowObj) {
        // Needs the active index as an Integer, the encrypted-data object and the key bytes stored
        // by joinGroupChatInfo.
        logger.d(logTag, "doJoinGroupChatInfoFlow-begin");
        int active = (Integer) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_ACTIVE");
        LorvevelGroupChatContextInfoEncryptedData contextInfoEncryptedData = (LorvevelGroupChatContextInfoEncryptedData) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA");
        byte[] groupKey = (byte[]) flowObj.getParameter().get("KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY");
        doJoinGroupChatInfoCmd(flowObj, active, contextInfoEncryptedData, groupKey);
        logger.d(logTag, "doJoinGroupChatInfoFlow-end");
    }

    public final void doScanLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        // The scan mode must be an Integer in the map.
        logger.d(logTag, "doScanLeAudioBroadcastSource-begin");
        int scanMode = (Integer)flowObj.getParameter().get("KEY_BIS_SCAN_MODE");
        doScanLeAudioBroadcastSourceBisCmd(flowObj, scanMode);
        logger.d(logTag, "doScanLeAudioBroadcastSource-end");
    }

    public final void doSelectLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        // The source object stored by selectLeAudioBroadcastSource is sent with its address
        // reversed.
        logger.d(logTag, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource)flowObj.getParameter().get("KEY_BIS_BROADCAST_SOURCE");
        doSelectLeAudioBroadcastSourceCmd(flowObj, broadcastSource);
        logger.d(logTag, "doSelectLeAudioBroadcastSource-end");
    }

    public final void doPlayLeAudioBisIndexFlow(FlowObj flowObj) {
        // The index must be an Integer in the map.
        logger.d(logTag, "doPlayLeAudioBisIndex-begin");
        int substreamIndex = (Integer)flowObj.getParameter().get("KEY_BIS_PLAY_INDEX");
        doPlayLeAudioBisIndexCmd(flowObj, substreamIndex);
        logger.d(logTag, "doPlayLeAudioBisIndex-end");
    }

    public final void doPlayLeAudioBisSubGroupFlow(FlowObj flowObj) {
        // The subgroup object stored by playLeAudioBisSubGroup.
        logger.d(logTag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup)flowObj.getParameter().get("KEY_BIS_PLAY_SBUGROUP");
        doPlayLeAudioBisSubGroupCmd(flowObj, subGroup);
        logger.d(logTag, "doPlayLeAudioBisSubGroup-end");
    }

    public final void doResetLeAudioBisFlow(FlowObj flowObj) {
        // Execution of the BIS reset.
        logger.d(logTag, "doResetLeAudioBis-begin");
        doResetLeAudioBisCmd(flowObj);
        logger.d(logTag, "doResetLeAudioBis-end");
    }

    public final void doSetDynamicLGestureStatusCmd(FlowObj flowObj, AgentPartnerEnum target) {
        Context context = connector.getLorvevelLinker().getContext();
        // The same payload goes to the target given by the caller; the set flow calls this once
        // for each side.
        MmiStage stage = new MmiStage(mmiMgr2, context, "UPDATE_NVKEY_RESP_NVID", target);

        stage.setRequestUInt16("nvkey_id", (short) 0xF2EF);
        // The shared KeyActionUtility parameters are set just before the payload is built from
        // dynamicGestureInfoList, keeping the two calls together.
        KeyActionUtility.setParam(false, false);
        byte[] payload = KeyActionUtility.genKeyStruct(dynamicGestureInfoList);
        stage.setRequestArray("payload", payload);

        // Completion and the flow result are left to the reload (lambdaMadeCallback ignores the result).
        stage.onSendCompletion((respByte, response) -> lambdaMadeCallback(this, flowObj, respByte, response));
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Asks the target to reload an NV key. Only the call with setToPartner true builds the result,
     * taking gestureInfoList over from dynamicGestureInfoList; the others report nothing.
     */
    public final void doReloadDynamicGestureStatusCmd(FlowObj flowObj, short reloadGestureCmdId, AgentPartnerEnum target, boolean setToPartner) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "RELOAD_NVKEY", target);
        stage.setRequestUInt16("nvkey_id", reloadGestureCmdId);
        stage.onSendCompletion((respByte, response) -> {
            try {
                if (setToPartner){
                    // Cleared first, so gestureInfoList mirrors dynamicGestureInfoList rather than
                    // growing on each reload. A non-LorvevelGestureInfo element throws here and is
                    // reported through handleFlowError.
                    gestureInfoList.clear();
                    for(int i = 0; i < dynamicGestureInfoList.size(); i++)
                        gestureInfoList.add(dynamicGestureInfoList.get(i));

                    LorvevelBaseMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(dynamicGestureInfoList));
                    msg.setMessageId(LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS);
                    if (!flowObj.performUpdate(LorvevelStatusCode.STATUS_SUCCESS, msg)) {
                        logger.i(logTag, "ResultUpdate is null, it is old architecture flow.");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends on/off as one byte and echoes it as an Integer.
     */
    public final void doSetAncPtInEarDetectionFCmd(FlowObj flowObj, int onOff) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SET_ANC_PT_IN_EAR_DETECTION");
        stage.setRequestUInt8("onoff", (byte) onOff);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(onOff));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the offset as a 32-bit value under scenario event 8 and echoes it.
     */
    public final void doSetConversationDenoisingNrOffsetCmd(FlowObj flowObj, int nrOffset) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        stage.setRequestUInt32("ambient_event", 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x08);
        stage.setRequestUInt32("value", nrOffset);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x0F);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(nrOffset));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the EQ mode under scenario event 12 and echoes it.
     */
    public final void doSetConversationDenoisingEqModeCmd(FlowObj flowObj, int eqMode){
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        stage.setRequestUInt32("ambient_event", 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x0C);
        stage.setRequestUInt32("value", eqMode);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x00);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(eqMode));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Sends the gain level under scenario event 9 and echoes it.
     */
    public final void doSetConversationDenoisingPtGainLevelCmd(FlowObj flowObj, int ptGain){
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_AMBIENT_CTRL");
        stage.setRequestUInt32("ambient_event", 0x00000010);
        stage.setRequestUInt8("ambient_type", (byte) 0x03);
        stage.setRequestUInt8("scenario_submode", (byte) 0x00);
        stage.setRequestUInt8("scenario_event", (byte) 0x09);
        stage.setRequestUInt32("value", ptGain);
        stage.setRequestUInt16("param1", (short) 0x00);
        stage.setRequestUInt8("param2", (byte) 0x00);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj,respByte,Integer.valueOf(ptGain));
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetConversationDenoisingSwitchOnCmd(FlowObj flowObj) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "DSP_REALTIME_ANC");
        // A fixed five-byte parameter block; the success result is Boolean.TRUE.
        byte[] item = {0x00, 0x0A, 0x01, 0x0B, 0x02};
        stage.setRequestArray("anc_dynamic_param", item);
        stage.onSendCompletion((respByte, response) -> {
            try {
                performResult(flowObj, respByte, Boolean.TRUE);
            } catch (Exception e) {
                logger.e(e);
                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }
    /**
     * Merged gesture list for the dynamic LR set: written to both NV keys on both sides, then
     * copied into gestureInfoList by the final reload.
     */
    public List<LorvevelGestureInfo> dynamicGestureInfoList = new ArrayList<>();

    // Writes the whole dynamicGestureInfoList as one payload to the given side. Completion is
    // left to the reload (lambdaMadeCallback).
    public final void doSetDynamicRGestureStatusCmd(FlowObj flowObj, AgentPartnerEnum devicePartner) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "UPDATE_NVKEY_RESP_NVID", devicePartner);
        //set request parameters.
        short nvkey_id = (short) 0xF2D6;
        stage.setRequestUInt16("nvkey_id", nvkey_id);
        KeyActionUtility.setParam(false, true);
        stage.setRequestArray("payload", KeyActionUtility.genKeyStruct(dynamicGestureInfoList));
        //set callback
        stage.onSendCompletion((status, requestStage) -> lambdaMadeCallback(this, flowObj, status, requestStage));
        //send
        mmiMgr2.sendCmd(stage);
    }

    public final void doSetDynamicLRGestureStatusFlow(FlowObj flowObj) {
        logger5.d(logTag5, "doSetDynamicLRGestureStatusFlow-begin");
        // The old list is cleared here and then replaced by a new one from ConvertToGestureInfo.
        dynamicGestureInfoList.clear();
        List<LorvevelGestureSettings> gesObjList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("KEY_DYNAMIC_LR_GESTURE_LIST");
        logger5.d(logTag5, "variable = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(gesObjList)));
        logger5.d(logTag5, "variable = Got Before: gesture info: " + getGestureInfoListString(gestureInfoList));

        // Merge order is the API list first, then stored gestures whose id the API does not set.
        // Stored [(1,a),(2,b)] with API [(2,c)] gives [(2,c),(1,a)].
        dynamicGestureInfoList = ConvertToGestureInfo(gesObjList);

        // Uses the SDK's partner flag and cancels through performCancelResult, because this flow
        // has an update lambda.
        if (!sdk.isPartnerExisting()) { // If partner does not exist
            logger5.d(logTag5, "error = " + "SetDynamicLRGestureStatus to partner; but partner does not exist.");
            performCancelResult(flowObj, "SetDynamicLRGestureStatus to partner; but partner does not exist.");
            return;
        }

        // keep the stored gestures that the API call does not set
        for (int index = 0; index < gestureInfoList.size(); index++) {
            boolean isFound = false;
            for (int i = 0; i < gesObjList.size(); i++) {  //from api
                if (gesObjList.get(i).getGestureId() == gestureInfoList.get(index).getGestureId()) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                dynamicGestureInfoList.add(gestureInfoList.get(index));
            }
        }
        logger5.d(logTag5, "variable = To set after Combined: gesture info: " + getGestureInfoListString(dynamicGestureInfoList));

        // Both keys are written partner first, then agent; the four reloads follow in the same
        // pattern.
        doSetDynamicLGestureStatusCmd(flowObj, AgentPartnerEnum.PARTNER);
        doSetDynamicLGestureStatusCmd(flowObj, AgentPartnerEnum.AGENT);

        doSetDynamicRGestureStatusCmd(flowObj, AgentPartnerEnum.PARTNER);
        doSetDynamicRGestureStatusCmd(flowObj, AgentPartnerEnum.AGENT);

        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2EF, AgentPartnerEnum.PARTNER, false);
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2EF, AgentPartnerEnum.AGENT, false);
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2D6, AgentPartnerEnum.PARTNER, false);
        // Only this last reload reports, after the seven commands queued before it.
        doReloadDynamicGestureStatusCmd(flowObj, (short) 0xF2D6, AgentPartnerEnum.AGENT, true);

        logger5.d(logTag5, "doSetDynamicLRGestureStatusFlow-end");
    }

    public final void doSetEnvironmentDetectionStatus(FlowObj flowObj){
        // Only 0 and 1 send a command; notifyEnvironmentDetectionStatus reports.
        logger5.d(logTag5,"function = doSetEnvironmentDetectionStatus-begin");
        int environmentDetectionStatus = (int) flowObj.getParameter().get("KEY_ENVIRONMENT_DETECTION_STATUS");

        if(environmentDetectionStatus==0){
            ancMgr.setEnvironmentDetectionStatus(false);
        }else if(environmentDetectionStatus==1){
            ancMgr.setEnvironmentDetectionStatus(true);
        }
        logger5.d(logTag5, "function = doSetEnvironmentDetectionStatus-end");
    }

    public final void doSetWindDetectionStatus(FlowObj flowObj){
        // Only 0 and 1 send a command; notifyWindDetectionStatus reports.
        logger5.d(logTag5,"function = doSetWindDetectionStatus-begin");
        int windDetectionStatus = (int) flowObj.getParameter().get("KEY_WIND_DETECTION_STATUS");
        if(windDetectionStatus==0){
            ancMgr.setWindDetectionStatus(false);
        }else if(windDetectionStatus==1){
            ancMgr.setWindDetectionStatus(true);
        }
        logger5.d(logTag5, "function = doSetWindDetectionStatus-end");
    }

    public final void doSetEarCanalCompensationStatus(FlowObj flowObj){
        // Stores only the requested on/off into the cached info, then reads the device state;
        // notifyEarCanalCompensationStatus decides whether to fail or apply a filter, and
        // OnAncTurnOn reports.
        logger5.d(logTag5,"doSetEarCanalCompensationStatus-begin");
        LorvevelEarCanalCompensationInfo earCanalCompensationInfoTmp = (LorvevelEarCanalCompensationInfo) flowObj.getParameter().get("EAR_CANAL_COMPENSATION_STATUS");
        earCanalCompensationInfo.setEarCanalCompensationOnOff(earCanalCompensationInfoTmp.getEarCanalCompensationOnOff());
        ancMgr.getEarCanalCompensationStatus(false);
        logger5.d(logTag5, "doSetEarCanalCompensationStatus-end");
    }

    public final void doSetDynamicLRStatusCmd(FlowObj flowObj, int dynamicLRstatus) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stagegSetInEarDetectionStatus = new MmiStage(mmiMgr2, context, "SET_DYNAMIC_LR_STATUS");
        // Sent as one byte, so e.g. 256 wraps to 0; the result echoes the original int.
        byte param = (byte) dynamicLRstatus;
        stagegSetInEarDetectionStatus.setRequestUInt8("onoff", param);
        stagegSetInEarDetectionStatus.onSendCompletion((status, stage) -> {
            try {
                this.performResult(flowObj, status, dynamicLRstatus);
            } catch (Exception e) {
                logger5.e(e);

                handleFlowError(flowObj, e.getMessage());
            }
        });
        mmiMgr2.sendCmd(stagegSetInEarDetectionStatus);
    }

    public final void doSetDynamicLRStatusFlow(FlowObj flowObj) {
        // The status must be an Integer in the map.
        logger5.d(logTag5, "doSetDynamicLRStatus-begin");
        int dynamicLRStatusProfile = (int) flowObj.getParameter().get("KEY_DYNAMIC_LR_STATUS");

        doSetDynamicLRStatusCmd(flowObj, dynamicLRStatusProfile);
        logger5.d(logTag5, "doSetDynamicLRStatus-end");
    }

    public final void doSetSoundEventDetectionStatusCmd(FlowObj flowObj, int soundEventStatus) {
        // The caller's status goes in the action byte with type 0 and is echoed back.
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SOUND_EVENT_DETECTION_STATUS");
        stage.setRequestUInt8("type", (byte) 0x00);
        stage.setRequestUInt8("action", (byte) soundEventStatus);
        //set callback
        stage.onSendCompletion((status, stage2) -> {
            try {
                this.performResult(flowObj, status, soundEventStatus);
            } catch (Exception e) {
                logger5.e(e);

                handleFlowError(flowObj, e.getMessage());
            }
        });
        //send
        mmiMgr2.sendCmd(stage);
    }


    public final void doSetSoundEventDetectionStatusFlow(FlowObj flowObj) {
        // The status must be an Integer in the map.
        logger5.d(logTag5, "doSetSoundEventDetectionStatusFlow-begin");
        int soundEventDetectionStatusProfile = (int) flowObj.getParameter().get("KEY_SOUND_EVENT_DETECTION_STATUS");

        doSetSoundEventDetectionStatusCmd(flowObj, soundEventDetectionStatusProfile);
        logger5.d(logTag5, "doSetSoundEventDetectionStatusFlow-end");
    }

    public final void doSetNvkeyInfo(FlowObj flowObj) {
        logger5.d(logTag5,"doSetNvkey-begin");
        LorvevelNvkeyInfo info  = (LorvevelNvkeyInfo) flowObj.getParameter().get("KEY_NVKEY_RESP_NVID_INFO");
        // Same xor as doGetNvkeyInfo: a left request goes to AGENT only when isLeftRole is false.
        AgentPartnerEnum agentPartnerEnum = info.getIsLeftRole() != isLeftRole ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER;
        mmiMgr2.setNvkeyInfo(agentPartnerEnum,info.getNvkeyId(),info.getPayload());
        logger5.d(logTag5,"doSetNvkey-end");
    }

    public final void doSetFullAdaptiveAncStatus(FlowObj flowObj) {
        // Translates, validates and sends a full adaptive ANC setting; notifyFullAdaptiveAncStatus
        // reports.
        logger5.d(logTag5, "doSetFullAdaptiveAncStatus-begin");
        int ancIndex = (int) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        // UI ANC ordinals become 1-4; any other value is kept and must already be 1-4 to pass.
        if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            ancIndex = 0x01;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            ancIndex = 0x02;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            ancIndex = 0x03;
        } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            ancIndex = 0x04;
        }

        // The byte casts need Byte values, as setFullAdaptiveAncStatus stores from the info
        // getters.
        byte ancMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_MODE");
        byte operationMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE");
        byte activeRate = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE");
        byte passiveRate = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE");
        byte freezeEngineeringMode = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE");
        byte coefUpdateTime = (byte) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME");

        // Checks run in this order and the first failure cancels the flow; rates and update time
        // are not range-checked.
        if (ancIndex > 4 || ancIndex < 1) {
            String errString = "Unsupported ANC index = " + ancIndex;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (ancMode > 2 || ancMode < 0) {
            String errString = "Unsupported full adaptive ANC mode = " + ancMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (operationMode > 2 || operationMode < 0) {
            String errString = "Unsupported full adaptive ANC operation mode = " + operationMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }

        if (freezeEngineeringMode > 3 || freezeEngineeringMode < 0) {
            String errString = "Unsupported full adaptive ANC freeze engineering mode = " + freezeEngineeringMode;
            logger5.d(logTag5, "error = doSetFullAdaptiveAncStatus: " + errString);
            //  notify error message
            failFlow(flowObj, errString);
            return;
        }


        // API modes 0, 1, 2 become 0x0C, 0x0A, 0x0B; notifyFullAdaptiveAncStatus maps 12, 10, 11
        // back to 0, 1, 2.
        if (ancMode == 0x00) {
            ancMode = 0x0C;
        } else if (ancMode == 0x01) {
            ancMode = 0x0A;
        } else if (ancMode == 0x02) {
            ancMode = 0x0B;
        }

        int syncMode;
        /// Use sync mode 2 when the firmware supports ANC sync mode
        if (sdk.audioFeatureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag5,"use new fw, setSyncMode(2)");
            syncMode = 2;
        } else {
            syncMode = 1;
        }

        // Sync mode 2 follows the capability cached by notifyAudioFeatureCapability; 1 otherwise.
        ancMgr.setFullAdaptiveAncStatus(
                (byte) ancIndex,
                ancMode,
                (byte) syncMode,
                operationMode,
                activeRate,
                passiveRate,
                freezeEngineeringMode,
                coefUpdateTime);

        logger5.d(logTag5, "doSetFullAdaptiveAncStatus-end");
    }

    public final void doSetGestureStatus(FlowObj flowObj) {
        // Merges the request with the stored key map and sends it to both sides as known;
        // notifyReloadNv reports.
        logger5.d(logTag5, "function = doSetGestureStatus-begin");

        List<LorvevelGestureSettings> gesObjList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("GESTURELIST");
        logger5.d(logTag5, "variable = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(gesObjList)));
        logger5.d(logTag5, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

        // Merge order: request first, then stored gestures whose id the request does not set.
        // Stored [(1,a),(2,b)] with request [(2,c)] gives [(2,c),(1,a)].
        KeyActionInfo.setToSetGestureSetting(ConvertToGestureInfo(gesObjList));

        // Without a partner, any gesture id of the partner's parity refuses the whole request.
        if (!partnerExisting && !IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {
            logger5.d(logTag5, "error = " + "SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            failFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }

        // keep the stored gestures that the API call does not set
        for (int index = 0; index < KeyActionInfo.getGotGestureSetting().size(); index++) {
            boolean isFound = false;
            for (int i = 0; i < gesObjList.size(); i++) {  //from api
                if (gesObjList.get(i).getGestureId() == KeyActionInfo.getGotGestureSetting().get(index).getGestureId()) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                KeyActionInfo.addToSetGestureSetting(KeyActionInfo.getGotGestureSetting().get(index));
            }
        }

        logger5.d(logTag5, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));

        logger5.d(logTag5, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr2.setKeyMap(true, partnerExisting);

        logger5.d(logTag5, "function = doSetGestureStatus-end");
    }


    public final void doSetGroupChatSwitchFlow(FlowObj flowObj) {
        // The switch value must be an Integer in the map.
        logger5.d(logTag5, "doSetGroupChatSwitchFlow-begin");
        int switchStatus = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_SWITCH");

        doSetGroupChatSwitchCmd(flowObj, switchStatus);
        logger5.d(logTag5, "doSetGroupChatSwitchFlow-end");
    }


    public final void doSetGroupChatInfoActiveSwitchFlow(FlowObj flowObj) {
        // Both values must be Integers in the map.
        logger5.d(logTag5, "doSetGroupChatInfoActiveSwitch-begin");
        int groupIndex = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX");
        int onOff = (int) flowObj.getParameter().get("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF");

        doSetGroupChatInfoActiveSwitchCmd(flowObj, groupIndex, onOff);
        logger5.d(logTag5, "doSetGroupChatInfoActiveSwitch-end");
    }


    public final void doSetLeAudioBroadcastCodeFlow(FlowObj flowObj) {
        // The code bytes are sent as given.
        logger5.d(logTag5, "doSetLeAudioBroadcastCode-begin");
        byte[] broadcastCode = (byte[]) flowObj.getParameter().get("KEY_BROADCAST_CODE");

        doSetLeAudioBroadcastCodeCmd(flowObj, broadcastCode);
        logger5.d(logTag5, "doSetLeAudioBroadcastCode-end");
    }

    public final void doSetMultiAiStatus(FlowObj flowObj) {
        // Records the requested index for the reload callbacks, then checks the partner.
        logger5.d(logTag5, "function = doSetMultiAiStatus-begin");
        aiIndex = (int) flowObj.getParameter().get("MULTIAI");
        logger5.d(logTag5, "variable = Ai index: " + aiIndex);

        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            String warning = "Partner is not found.";
            failFlow(flowObj, warning);
            logger5.d(logTag5, "error = doSetMultiAiStatus: " + warning);
            logger5.d(logTag5, "function = doSetMultiAiStatus-end");
            return;
        }

        // Cleared before sending so a pending flag from an earlier set cannot finish this one
        // early.
        aiPending = false;
        mmiMgr.setVaIndex((byte) aiIndex, partnerExisting);
        logger5.d(logTag5, "function = doSetMultiAiStatus-end");
    }

    public final void doSetPureAncGain(FlowObj flowObj) {
        // Sets gain only, without a filter change; notifySetAncPassThruPureGainOnly reports the
        // raw short.
        logger5.d(logTag5, "function = doSetPureAncGain-begin");
        double gainDb = (double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        int syncMode = (int) flowObj.getParameter().get("ANC_SYNC_MODE");


        // -1 stays 0xFF; any other sync value is sent as is.
        byte syncMode2 = (byte)0xFF;
        if (syncMode != -1) {
            syncMode2 = (byte) syncMode;
        }

        /// Convert dB value to 0.01 dB value
        short gainDbx100 = (short) (gainDb * 100);
        mmiMgr.setAncPassThruGain(gainDbx100, syncMode2, true);
        logger5.d(logTag5, "function = doSetPureAncGain-end");
    }

    public final void doSetShareMode(FlowObj flowObj) {
        // The byte cast needs a Byte, as setShareMode stores; notifySetShareModeStatus reports.
        logger5.d(logTag5, "function = doSetShareMode-begin");
        byte shareMode = (byte) flowObj.getParameter().get("SHARE_MODE_ONOFF");
        mmiMgr1568.setShareMode(shareMode);
        logger5.d(logTag5, "function = doSetShareMode-end");
    }

    public final void doSetGameMicVolume(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGameMicVolume-begin");
        int micVolume = (int) flowObj.getParameter().get("KEY_GAME_MIC_VOLUME");

        // 0-100 inclusive; e.g. 101 cancels with the value in the message.
        boolean isInputValueCorrect = micVolume <= 100 && micVolume >= 0;

        if (isInputValueCorrect) {
            mmiMgr1568.setGameMicVolume(micVolume);
            logger5.d(logTag5, "function = doSetGameMicVolume-end");
        } else {
            String errorMsg = String.format("SetGameMicVolume: invalid value = %d.", micVolume);
            logger5.d(logTag5, "error = " + errorMsg);
            failFlow(flowObj, errorMsg);
        }
    }

    public final void doSetGameChatMixRatio(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGameChatMixRatio-begin");
        int ratio = (int) flowObj.getParameter().get("KEY_GAME_CHAT_MIX_RATIO");
        // 0-20 inclusive; e.g. 21 cancels.
        boolean isInputValueCorrect = ratio <= 20 && ratio >= 0;

        if (isInputValueCorrect) {
            mmiMgr1568.setGameChatMixRatio(ratio);
            logger5.d(logTag5, "function = doSetGameChatMixRatio-end");
        } else {
            String errorMsg = String.format("SetGameChatMixRatio: invalid value = %d.", ratio);
            logger5.d(logTag5, "error = " + errorMsg);
            failFlow(flowObj, errorMsg);
        }
    }

    public final void doSetFindMyBuds(FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetFindMyBuds-begin");

        int paramDeviceChannelInt = (int) flowObj.getParameter().get("DEVICE_CHANNEL");
        int paramBehaviorInt = (int) flowObj.getParameter().get("BEHAVIOR");

        // Channel 0 and 3 send side 2, 1 sends 1, 2 sends 0, and any other value sends 0.
        byte side = 2;
        switch (paramDeviceChannelInt) {
            case 0:
                side = 2;
                break;
            case 1:
                side = 1;
                break;
            case 2:
                side = 0;
                break;
            case 3:
                side = 2;
                break;
            default:
                side = 0;
        }

        // Behaviour 1 plays sound, 2 flashes, 3 does both; any other value sends both off.
        byte flashLightOn = 0;
        byte playSoundOn = 0;
        switch (paramBehaviorInt) {   //api
            case 1:
                playSoundOn = 1;
                flashLightOn = 0;
                break;
            case 2:
                playSoundOn = 0;
                flashLightOn = 1;
                break;
            case 3:
                playSoundOn = 1;
                flashLightOn = 1;
                break;
        }

        mmiMgr.findMe(flashLightOn, playSoundOn, side);

        logger5.d(logTag5, "function = doSetFindMyBuds-end");
    }

    public final void doSetSidetoneStatus(FlowObj flowObj) {
        // State is sent before level; the result comes from a sidetone notification.
        logger5.d(logTag5, "function = doSetSidetoneStatus-begin");
        LorvevelSidetoneInfo sidetoneInfo = (LorvevelSidetoneInfo) flowObj.getParameter().get("KEY_SIDETONE_INFO");
        boolean isSidetoneEnable = sidetoneInfo.isOn();

        mmiMgr1568.setSidetoneState(isSidetoneEnable);
        mmiMgr1568.setSidetoneLevel(sidetoneInfo.getLevel());
        logger5.d(logTag5, "function = doSetSidetoneStatus-end");
    }

    public final void doSetTouchStatus(FlowObj flowObj) {
        // Only 0 and 1 send a command.
        logger5.d(logTag5, "function = doSetTouchStatus-begin");
        int touchStatus = (int) flowObj.getParameter().get("TOUCH_STATUS");

        if(touchStatus==0){
            mmiMgr1568.setTouchStatus(false);
        }else if(touchStatus==1){
            mmiMgr1568.setTouchStatus(true);
        }
        logger5.d(logTag5, "function = doSetTouchStatus-end");
    }

    public final void doSetSmartSwitchStatus(FlowObj flowObj) {
        // 1 turns game mode off and 2 on, the inverse of notifyGameModeState's state + 1; other
        // values send nothing.
        logger5.d(logTag5, "function = doSetSmartSwitchStatus-begin");
        int smartSwitchStatus = (int) flowObj.getParameter().get("SMART_SWITCH_STATUS");
        if(smartSwitchStatus==1){
            mmiMgr.setGameModeState(false);
        }else if(smartSwitchStatus==2){
            mmiMgr.setGameModeState(true);
        }
        logger5.d(logTag5, "function = doSetSmartSwitchStatus-end");
    }


    @Override
    public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener callback) {
        // The PARTNER_EXIST stored now is overwritten with the current flag when the flow
        // executes.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("PARTNER_EXIST", partnerExisting);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, parameter, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener callback) {
        // notifyAdaptiveEqOutOfEarDetectionStatus reports the first reply for this get flow.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener callback) {
        // notifyAdaptiveEqSuspendUpdateStatus reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener callback) {
        // notifyAdaptiveEqDetectionStatus reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener callback) {
        // notifyAdaptiveEqDetectionRuntimeStatus reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener callback) {
        // Old-architecture flow; processFlow dispatches it to doGetAutoPlayPauseStatus.
        logger.d(logTag, "function = getAutoPlayPauseStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener callback) {
        // Old-architecture flow; the reported value is in minutes.
        logger.d(logTag, "function = getAutoPowerOffStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener callback) {
        // OnBattery reports once the last expected level arrives.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_CONVERSATION_DENOISING_SETTING, LorvevelMessageID.CONVERSATION_DENOISING_SETTING, callback);
        // The command method itself is the execution, without a logging wrapper; the result goes
        // to onRead.
        flow.setExecution(this::doGetConversationDenoisingSettingCmd);
        flow.setUpdate((code, msg) -> performReadResult(code, msg));
        sdk.addFlow(flow);
    }

    /**
     * Returns the agent device only; the partner is reached through the device-info result.
     */
    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public final void getDeviceInfo(@Nullable LorvevelDeviceListener callback) {
        // Result arrives through notifyFwInfo after the name and version replies.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAudioFeatureCapability(@Nullable LorvevelDeviceListener callback) {
        // Also refreshes sdk.audioFeatureCapabilities when it reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUDIO_FEATURE_CAPABILITY, LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener callback) {
        // Old-architecture flow; notifyAdvancedPassthroughOnOff reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, callback);
        sdk.addFlow(flow);
    }

    /**
     * Direct access to the managers; commands sent through them bypass the flow queue.
     */
    public final LorvevelAncMgr getLorvevelAncMgr() {
        return ancMgr;
    }

    public final LorvevelMmiMgr1568 getLorvevelMmiMgr1568() {
        return mmiMgr1568;
    }

    public final LorvevelMmiMgr158x getLorvevelMmiMgr158x() {
        return mmiMgr2;
    }

    @Override
    public final void getAncSetting(@Nullable LorvevelDeviceListener callback) {
        // Result comes from notifyGetPassThruGain.
        logger.d(logTag, "function = getAncSetting-begin");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, callback);
        sdk.addFlow(flow);
        logger.d(logTag, "function = getAncSetting-end");
    }

    /**
     * Starts a user-trigger run after three checks: a partner when the ANC manager asks for one,
     * library initialisation with the two paths, and the parameter file check.
     */
    public final void doStartAncUserTrigger(FlowObj flow) {
        logger.d(logTag, "doStartAncUserTrigger-begin");
        String inputPath = (String) flow.getParameter().get("ANC_USER_TRIGGER_INPUT_PATH");
        String outputPath = (String) flow.getParameter().get("ANC_USER_TRIGGER_OUTPUT_PATH");
        // The partner check applies only when checkPartnerStatusBeforeAncUserTrigger returns true.
        if (getLorvevelAncMgr().checkPartnerStatusBeforeAncUserTrigger() && !sdk.isPartnerExisting()) {
            String errorMsg = "ANC user trigger init fail, please check partner is connected.";
            logger.d(logTag, "StartAncUserTrigger: " + errorMsg);
            failFlow(flow, errorMsg);
            return;
        }
        if (!AncUserTriggerUtils.init(inputPath, outputPath)) {
            String errorMsg = "ANC user trigger init fail, " + AncUserTriggerUtils.gAncUserTriggerErrorMsg;
            logger.d(logTag, "StartAncUserTrigger: " + errorMsg);
            failFlow(flow, errorMsg);
            return;
        }
        int lib_version = AncUserTriggerUtils.getLibVersion();
        logger.d(logTag, "lib_version = " + lib_version);
        // 1 is a parameter error and 2 a version error in the file; any other value continues.
        int check_file_status = AncUserTriggerUtils.checkInputParaFile();
        logger.d(logTag, "check_file_status = " + check_file_status);
        if (check_file_status == 1) {
            String errorMsg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
            failFlow(flow, errorMsg);
            return;
        }
        if (check_file_status == 2) {
            String errorMsg = "ANC user trigger init fail, version error in ut_para.txt file.";
            failFlow(flow, errorMsg);
            return;
        }
        // notifyAncUserTriggerResult reports while this flow runs.
        getLorvevelAncMgr().startAncUserTrigger(partnerExisting, isLeftRole);
        logger.d(logTag, "doStartAncUserTrigger-end");
    }

    public final void doStopAncUserTrigger(FlowObj flow) {
        logger.d(logTag, "doStopAncUserTrigger-begin");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

        // Only reports a result; ancUserTriggerStopped, set by stopAncUserTrigger, is left unchanged.
        if (ancUserTriggerStopped) {
            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            failFlow(flow, "ANC user trigger isn't running.");
        }
        logger.d(logTag, "doStopAncUserTrigger-end");
    }

    public final void doUpdateAncUserTriggerCoef(FlowObj flow) {
        // Copies thresholds and coefficient arrays into the ANC model and sends them; OnAncTurnOn
        // reports by echoing the request parameters.
        logger.d(logTag, "doUpdateAncUserTriggerCoef-begin");
        AncUserTriggerSettings ancUserTriggerSettings = new AncUserTriggerSettings();
        int left_user_unaware_threshold = (int) flow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD");
        int right_user_unaware_threshold = (int) flow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD");
        byte[] left_user_trigger_coef = (byte[]) flow.getParameter().get("LEFT_USER_TRIGGER_COEF");
        byte[] right_user_trigger_coef = (byte[]) flow.getParameter().get("RIGHT_USER_TRIGGER_COEF");
        ancUserTriggerSettings.setLeftAncOffset(left_user_unaware_threshold);
        ancUserTriggerSettings.setRightAncOffset(right_user_unaware_threshold);
        ancUserTriggerSettings.setLeftAncData(left_user_trigger_coef);
        ancUserTriggerSettings.setRightAncData(right_user_trigger_coef);
        getLorvevelAncMgr().updateAncUserTriggerCoef(partnerExisting, ancUserTriggerSettings);
        logger.d(logTag, "doUpdateAncUserTriggerCoef-end");
    }

    public final void doStopLeAudioBisFlow(FlowObj flow) {
        // Execution of the BIS stop.
        logger.d(logTag, "doStopLeAudioBis-begin");
        doStopLeAudioBisCmd(flow);
        logger.d(logTag, "doStopLeAudioBis-end");
    }

    public final void doSuspendDsp(FlowObj flow) {
        logger.d(logTag, "doSuspendDsp-begin");
        boolean suspendLeftRole = (boolean) flow.getParameter().get("KEY_DSP_SUSPEND_LEFT_ROLE");
        // Same xor as the NV key calls; notifySuspendDsp maps the reply back with it.
        getLorvevelMmiMgr158x().suspendDsp(suspendLeftRole != isLeftRole ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER);
        logger.d(logTag, "doSuspendDsp-end");
    }

    /**
     * Old-architecture cancel: reported through updateResult with STATUS_CANCEL and a "CANCEL: "
     * prefix, and used for every validation refusal in the do-methods.
     */
    public final void failFlow(FlowObj flow, String msgContent) {
        String failMsg = "CANCEL: " + msgContent;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flow.getMsgID());
        msg.setMsgContent(failMsg);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Old-architecture failure with STATUS_FAIL and a "FAIL: " prefix.
     */
    public final void reportFlowFail(FlowObj flow, String msgContent) {
        String failMsg = "FAIL: " + msgContent;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flow.getMsgID());
        msg.setMsgContent(failMsg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Packs the cached ANC state into the 12 bytes written back to NV.
     */
    public final byte[] generateWriteBackAncData() {
        byte[] ancData = new byte[12];
        int passThruFilterId = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        int ancMode = ancSettings.getAncMode();

        byte[] returnData;
        // Byte 0 is 1 for any non-zero filter id, including ANC filters.
        if (passThruFilterId != 0)
            ancData[0] = (byte) 0x01;   /*PT on*/
        else
            ancData[0] = (byte) 0x00;   /*PT off*/
        // Byte 1 is the device filter id; bytes 2-3 stay zero.
        ancData[1] = (byte) passThruFilterId;
        ancData[2] = (byte) 0;
        ancData[3] = (byte) 0;
        // Gains go in hundredths, e.g. 1.25 becomes 125, two bytes each in Converter.shortToBytes
        // order.
        returnData = Converter.shortToBytes((short) (ancGain * 100));
        ancData[4] = returnData[0];    /*ANC gain*/
        ancData[5] = returnData[1];    /*ANC gain*/
        returnData = Converter.shortToBytes((short) (ptGain * 100));
        ancData[6] = returnData[0];    /*PT gain*/
        ancData[7] = returnData[1];    /*PT gain*/
        // The mode takes four bytes from Converter.intToByteArray.
        returnData = Converter.intToByteArray(ancMode);
        ancData[8] = returnData[0];    /*ANC mode*/
        ancData[9] = returnData[1];    /*ANC mode*/
        ancData[10] = returnData[2];    /*ANC mode*/
        ancData[11] = returnData[3];    /*ANC mode*/

        return ancData;
    }

    /**
     * Parses one scan report into a broadcast source; on any parse error the partly filled object
     * is returned.
     */
    public final LorvevelLeAudioBroadcastSource genBisBroadcastSource(byte[] data) {
        final byte LORVEVEL_BLE_ADDRESS_LEN = 0x06;

        // After the six header bytes: scanStatus, addrType, six address bytes, advertising SID,
        // RSSI, info length, then PBP info.
        int index = 6; // data[0~5] opcode+len
        byte scanStatus;
        byte addrType;
        byte[] addr;
        String addrStr;
        byte advertisingSid;
        byte rssi;
        byte infoLen;
        byte[] info;

        LorvevelLeAudioBroadcastSource broadcastSource = new LorvevelLeAudioBroadcastSource();
        try {
            scanStatus = data[index++];
            addrType = data[index++];
            // The address is reversed in place after copying; doSelectLeAudioBroadcastSourceCmd
            // reverses it again when sending.
            addr = Arrays.copyOfRange(data, index, index + LORVEVEL_BLE_ADDRESS_LEN);
            reverse(addr);
            index += LORVEVEL_BLE_ADDRESS_LEN;
            broadcastSource.scanStatus = scanStatus;
            logger.d(logTag, "scanStatus= " + broadcastSource.scanStatus);
            broadcastSource.addrType = addrType;
            logger.d(logTag, "addrType= " + broadcastSource.addrType);
            broadcastSource.addr = addr;
            addrStr = broadcastSource.addrStr = Converter.byte2HexStr(addr, ":");
            logger.d(logTag, "addrStr= " + addrStr);
            advertisingSid = data[index++];
            broadcastSource.advertisingSid = advertisingSid;
            logger.d(logTag, "advertisingSid= " + broadcastSource.advertisingSid);
            rssi = data[index++];
            broadcastSource.rssi = rssi;
            logger.d(logTag, "rssi= " + broadcastSource.rssi);
            infoLen = data[index++];
            logger.d(logTag, "data length= " + infoLen);

            // infoLen only decides whether to parse; the PBP data taken is everything from here to
            // the end of the array.
            if (infoLen > 0) {
                info = Arrays.copyOfRange(data, index, data.length);
                logger.d(logTag, "data= " + Converter.byte2HexStr(info));
                broadcastSource.pbpInfo = getPBPInfo(info);
            } else {
                broadcastSource.pbpInfo = null;
            }

            return broadcastSource;
        } catch (Exception e) {
            logger.e(e);
        }

        return broadcastSource;
    }

    /**
     * Parses per-subgroup metadata entries from an 8714 notification; on a parse error it returns
     * the entries built so far.
     */
    public final LorvevelLeAudioMetadata[] genMetadata(byte[] data) {
        List<LorvevelLeAudioMetadata> metadata = new ArrayList<>();

        try {
            int index = 7;
            // Entry count at byte 7; each entry is a type byte, a length byte, then that many
            // bytes of length-type-value items.
            byte length = data[index++];
            for (int i = 0; i < length; i++) {
                byte type = data[index++];
                byte infoLen = data[index++];
                HashMap<Integer, byte[]> info = new HashMap<>();
                if (infoLen > 0) {
                    byte[] tempData = Arrays.copyOfRange(data, index, index + infoLen);
                    index += infoLen;
                    // each entry: length byte (covers type and value), type byte, value
                    for (int tempIndex = 0; tempIndex < tempData.length; ) {
                        // With {03,02,AA,BB,02,05,CC}, item one is type 2 = {AA,BB} and item two
                        // type 5 = {CC}; a repeated type overwrites the earlier value.
                        byte tempLength = tempData[tempIndex++];
                        byte tempType = tempData[tempIndex];
                        byte[] tempValue = Arrays.copyOfRange(tempData, ++tempIndex, tempIndex + tempLength - 1);
                        tempIndex += tempLength - 1;
                        info.put((int) tempType, tempValue);
                        logger.d(logTag, "L= " + tempLength);
                        logger.d(logTag, "T= " + Converter.byte2HexStr(tempType));
                        logger.d(logTag, "V= " + Converter.byte2HexStr(tempValue));
                    }
                }
                metadata.add(new LorvevelLeAudioMetadata(type, info));
            }
        } catch (Exception e) {
            logger.e(e);
        }

        return metadata.toArray(new LorvevelLeAudioMetadata[0]);
    }

    /**
     * Parses an 8705 group report; on a parse error the partly built group is returned, possibly
     * with null subgroup slots.
     */
    public final LorvevelLeAudioGroup genBisGroup(byte[] data) {
        LorvevelLeAudioGroup group = new LorvevelLeAudioGroup();

        try {
            int index = 6; // data[0~5] opcode+len
            byte syncStatus;
            byte subGroupNum;

            // Byte 6 is the sync status and byte 7 the subgroup count; each subgroup follows in
            // turn.
            syncStatus = data[index++];
            group.syncStatus = syncStatus;
            subGroupNum = data[index++];

            group.subGroups = new LorvevelLeAudioSubGroup[subGroupNum];
            for (int i = 0; i < subGroupNum; i++) {
                LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
                subGroup.index = data[index++];
                // The third argument advances index by 5 after the start is read, so exactly five
                // codec id bytes are copied.
                byte[] codecId = Arrays.copyOfRange(data, index, index += 5);
                subGroup.codecId = codecId;
                // A zero config length leaves codecConfig null.
                byte codecConfigLen = data[index++];
                if (codecConfigLen > 0) {
                    LorvevelCodecConfig bisCodecConfig = genBisCodecConfig(Arrays.copyOfRange(data, index, index + codecConfigLen));
                    subGroup.codecConfig = bisCodecConfig;
                    index += codecConfigLen;
                }
                // The BIS count byte is read only when totalStream is positive; each BIS is an
                // index byte, a length byte and that many channel bytes.
                byte totalStream = data[index++];
                if (totalStream > 0) {
                    byte bisNum = data[index++];
                    subGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisNum];

                    for (int tempBis = 0; tempBis < bisNum; tempBis++) {
                        LorvevelLeAudioSubGroupBisInfo bisInfo = new LorvevelLeAudioSubGroupBisInfo();
                        byte index1 = data[index++];
                        bisInfo.index = index1;
                        byte cpLen = data[index++];
                        if (cpLen > 0) {
                            bisInfo.channelCodecData = Arrays.copyOfRange(data, index, index + cpLen);
                            index += cpLen;
                        }
                        subGroup.bisInfos[tempBis] = bisInfo;
                    }
                }
                group.subGroups[i] = subGroup;
            }

            return group;
        } catch (Exception e) {
            logger.e(e);
        }

        return group;
    }

    /**
     * Reads sampling rate, frame duration and frame size from a codec config block.
     */
    public final LorvevelCodecConfig genBisCodecConfig(byte[] data) {
        LorvevelCodecConfig codecConfig = new LorvevelCodecConfig();

        int index = 0;
        // Every item starts with a length byte and a type byte; the value size comes from the
        // type, not the length. The block needs at least two bytes.
        byte length = data[index++];
        byte type = data[index++];
        byte[] result;

        // {02,01,08} yields samplingRate 8 and stops at the end. Type 4 takes two bytes, the
        // second passed first to Converter.bytesToU16.
        while (index < data.length) {
            switch (type) {
                case 0x01:  //fs
                    result = Arrays.copyOfRange(data, index, index += 1);
                    codecConfig.samplingRate = result[0];
                    break;
                case 0x02: //frame duration
                    result = Arrays.copyOfRange(data, index, index += 1);
                    codecConfig.frameDuration = result[0];
                    break;
                case 0x04: //frame size
                    result = Arrays.copyOfRange(data, index, index += 2);
                    codecConfig.frameSize = Converter.bytesToU16(result[1], result[0]);
                    break;
                // An unknown type pushes index past the end, which ends the loop and ignores the
                // rest of the block.
                default:
                    index += data.length;
                    result = null;
                    break;
            }

            if (result != null && index < data.length) {
                length = data[index++];
                type = data[index++];
            }
        }

        return codecConfig;
    }

    /**
     * Parses an 8965 group chat list notification.
     */
    public final LorvevelGroupChatListInfo genGroupChatListInfo(byte[] data) {
        LorvevelGroupChatListInfo groupInfoList = new LorvevelGroupChatListInfo();

        try{
            int index = 6; // data[0~5] opcode+len

            // Byte 6 is the max group count, byte 7 the current count; records follow until the
            // array ends.
            byte maxGroupNum = data[index++];
            logger.d(logTag, "maxGroupNum = " + maxGroupNum);
            byte currentGroupNum = data[index++];
            logger.d(logTag, "currentGroupNum = " + currentGroupNum);

            List<LorvevelGroupChatInfo> groupInfos = new ArrayList<>();
            // Each record is 56 bytes: four single bytes, two 32-bit ids, two single bytes, a
            // 6-byte address, 4 reserved bytes and a 32-byte name.
            while (index < data.length) {
                byte role;
                byte groupIndex;
                byte packed;
                byte state;
                int localGcid;
                int gchGcid;
                byte maxSpeaker;
                byte addressType;
                byte[] addressHex;
                byte[] reservedHex;
                byte[] groupNameHex;

                role = data[index++];
                logger.d(logTag, "role = " + role);
                groupIndex = data[index++];
                logger.d(logTag, "groupIndex = " + groupIndex);
                packed = data[index++];
                logger.d(logTag, "packed = " + packed);
                state = data[index++];
                logger.d(logTag, "state = " + state);
                localGcid = Converter.bytesToInt32(Arrays.copyOfRange(data, index, index += Integer.BYTES));
                logger.d(logTag, "localGcid = " + localGcid);
                gchGcid = Converter.bytesToInt32(Arrays.copyOfRange(data, index, index += Integer.BYTES));
                logger.d(logTag, "gchGcid = " + gchGcid);
                maxSpeaker = data[index++];
                logger.d(logTag, "maxSpeaker = " + maxSpeaker);
                addressType = data[index++];
                logger.d(logTag, "addressType = " + addressType);
                addressHex = Arrays.copyOfRange(data, index, index += 6);
                logger.d(logTag, "addressHex = " + Converter.bytes2HexStrWithoutSeparator(addressHex));
                reservedHex = Arrays.copyOfRange(data, index, index += 4);
                logger.d(logTag, "reservedHex = " + Converter.bytes2HexStrWithoutSeparator(reservedHex));
                groupNameHex = Arrays.copyOfRange(data, index, index += 32);
                logger.d(logTag, "groupNameHex = " + Converter.bytes2HexStrWithoutSeparator(groupNameHex));
                logger.d(logTag, "groupNameString = " + new String(groupNameHex, StandardCharsets.UTF_8));

                LorvevelGroupChatInfo gchInfo = new LorvevelGroupChatInfo(role, groupIndex, packed, state, localGcid, gchGcid, maxSpeaker, addressType, addressHex, reservedHex, groupNameHex);
                groupInfos.add(gchInfo);
            }
            // On a parse error the empty object from the start is returned, dropping records
            // already parsed; a partial trailing record is zero-padded where copyOfRange runs past
            // the end.
            return new LorvevelGroupChatListInfo(maxGroupNum, currentGroupNum, groupInfos);
        } catch (Exception e){
            logger.e(e);
        }

        return groupInfoList;
    }
    public volatile int state;


    @Override
    public void getGameChatMixRatio(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyGameChatMixRatio reports.
        logger.d(logTag, "function = getGameChatMixRatio");
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getGameMicVolume(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyGameMicVolume reports.
        logger.d(logTag, "function = getGameMicVolume");
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getSoundEventInfo(@Nullable LorvevelDeviceListener listener) {
        // New-architecture read; the completion wraps the event scores.
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SOUND_EVENT_INFO, LorvevelMessageID.SOUND_EVENT_INFO, listener);
        flow.setExecution(this::doGetSoundEventInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        // New-architecture read of the detection switch.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SOUND_EVENT_DETECTION_STATUS, LorvevelMessageID.SOUND_EVENT_DETECTION_STATUS, listener);
        flow.setExecution(this::doGetSoundEventDetectionStatusFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener) {
        // Runs the two-command DRC level read.
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, listener);
        flow.setExecution(this::doGetDlHearingCompensationDrcLevelSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener) {
        // Single-command DRC switch read.
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, listener);
        flow.setExecution(this::doGetDlHearingCompensationDrcSwitchSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDynamicLRGestureStatus(int eventId, @Nullable LorvevelDeviceListener listener) {
        // The event id selects the filter used when the second NV read reports: 255 all, 254 even,
        // 253 odd, else one id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_DYNAMIC_LR_GESTURE", eventId);

        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DYNAMIC_LR_GESTURE_STATUS, LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS, params, listener);
        flow.setExecution(this::doGetDynamicLRGestureStatusFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyDynamicLRStatus reports.
        logger.d(logTag, "function = getDynamicLRStatus");
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, listener);
        sdk.addFlow(flow);
    }


    @Override
    public void getGroupChatContextInfo(int groupIndex, @Nullable LorvevelDeviceListener listener) {
        // The result pairs the index with the group's encrypted context.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX", groupIndex);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_CONTEXT_INFO, LorvevelMessageID.GROUP_CHAT_GET_CONTEXT_INFO, params, listener);
        flow.setExecution(this::doGetGroupChatContextInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        // Reports only whether the request succeeded.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_LIST_INFO, LorvevelMessageID.GROUP_CHAT_GET_LIST_INFO, listener);
        flow.setExecution(this::doGetGroupChatListInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        // Reports the device's enable byte.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_SWITCH, LorvevelMessageID.GROUP_CHAT_SWITCH, listener);
        flow.setExecution(this::doGetGroupChatSwitchFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        // Reports [downlink, uplink] volume settings.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_VOLUME_CONTROL_SETTING, LorvevelMessageID.GROUP_CHAT_VOLUME_SETTING, listener);
        flow.setExecution(this::doGetGroupChatVolumeControlSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getLeAudioBisState(@Nullable LorvevelDeviceListener listener) {
        // Reports the raw BIS state as an int.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, listener);
        flow.setExecution(this::doGetLeAudioBisStateFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void joinGroupChatInfo(int groupIndex, @Nullable LorvevelGroupChatContextInfoEncryptedData lorvevelGroupChatContextInfoEncryptedData, byte[] groupKey, @Nullable LorvevelDeviceListener listener) {
        // groupIndex travels as the active value, and the encrypted data must come from
        // getGroupChatContextInfo.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GROUP_CHAT_JOIN_INFO_ACTIVE", groupIndex);
        params.put("KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA", lorvevelGroupChatContextInfoEncryptedData);
        params.put("KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY", groupKey);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.JOIN_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_JOIN_INFO, params, listener);
        flow.setExecution(this::doJoinGroupChatInfoFlow);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void getMultiAIStatus(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyGetVaIndex reports.
        logger.d(logTag, "function = getMultiAIStatus-begin");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        sdk.addFlow(flow);
        logger.d(logTag, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getPairingModeState(@Nullable LorvevelDeviceListener listener) {
        // Logs only; the listener is never called.
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener) {
        // Answered from sdk.fotaStatus when the flow runs.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSealingStatus(@Nullable LorvevelDeviceListener listener) {
        // Result from notifyLeakageDetectionStatus.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSealingStatusWithMusic(String assetMusicPath, @Nullable LorvevelDeviceListener listener) {
        // The path is checked for existence only when the flow runs.
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEALING_MUSIC_PATH", assetMusicPath);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, params, listener);
        sdk.addFlow(flow);
    }


    @Override
    public final void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyGameModeState reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getTouchStatus(@Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyTouchOnOff reports.
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        sdk.addFlow(flow);
    }


    @Override
    public final void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener) {
        // notifyPartnerIsExisting reports for this flow.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        // notifyWindDetectionStatus reports.
        logger.d(logTag, "function = getWindDetectionStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        // notifyWindInfo reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_WIND_INFO, LorvevelMessageID.WIND_INFO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "getEarCanalCompensationStatus-begin");
        // Queued under the user-trigger message id; the result itself is tagged
        // EAR_CANAL_COMPENSATION_STATUS by notifyEarCanalCompensationStatus.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        sdk.addFlow(flow);
        logger.d(logTag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        // 255 asks for every gesture, 0xFE and 0xFD for one parity, anything else for one id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURE", gestureId);

        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flow);

    }

    @Override
    public final void getLinkHistory(@Nullable LorvevelDeviceListener listener) {
        // Logs only; the listener is never called.
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        // notifyEnvironmentDetectionStatus reports.
        logger.d(logTag, "function = getEnvironmentDetectionStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener) {
        // Reported by notifyEnvironmentDetectionInfo, or failed early by the status reply.
        logger.d(logTag, "function = getEnvironmentDetectionInfo");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSidetoneState(@Nullable LorvevelDeviceListener listener) {
        // Reported by notifySidetoneLevel after notifySidetoneState.
        logger.d(logTag, "function = getSidetoneStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getShareModeState(@Nullable LorvevelDeviceListener listener) {
        // notifyShareModeState reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getNvkeyInfo(boolean leftRole, short nvId, @Nullable LorvevelDeviceListener listener) {
        // The left flag is translated into agent or partner when the flow runs.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", leftRole);
        params.put("KEY_NVKEY_RESP_NVID_ID", nvId);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener) {
        // notifyFullAdaptiveAncStatus reports.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFindMyBuds(@Nullable LorvevelDeviceListener listener) {
        // Answered from the cached find-me fields.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int ancIndex, @Nullable LorvevelDeviceListener listener) {
        // The UI ANC ordinal is translated to 1-4 when the flow runs.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", ancIndex);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_PERFORMANCE, LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, params, listener);
        sdk.addFlow(flow);
    }

    /**
     * Error text for environment detection and wind codes; 1-4 have their own text, anything else
     * gives "unknown error".
     */
    public final String getEDErrorMsg(byte val) {
        switch (val) {
            case 0x1:
                return "Please turn on ANC.";

            case 0x2:
                return "Please check partner status.";

            case 0x3:
                return "Please check feature enable status.";

            case 0x4:
                return "Please turn off PassThrough.";

            default:
                return "unknown error";
        }
    }

    /**
     * Reads device name and the two flag forms from PBP info items; any other item type is
     * skipped.
     */
    public final LorvevelPBPInfo getPBPInfo(byte[] dgb) {
        byte[] v;
        byte l, t;
        int index;
        LorvevelPBPInfo lorvevelPBPInfo = new LorvevelPBPInfo();

        // Fewer than two bytes gives an empty info object.
        if (dgb == null || dgb.length < 2) {
            return lorvevelPBPInfo;
        }

        l = dgb[0];
        t = dgb[1];
        // index points at the type byte; the length byte counts the type byte and the value
        index = 1;
        // {03,30,'A','B'}: length 3 covers the type byte and two value bytes, so the name becomes
        // "AB" and the loop ends at the array's end.
        while (index < dgb.length) {
            int len = l & 0xFF;
            // A zero length or one running past the array stops parsing and keeps what was found
            // so far.
            if (len < 1 || index + len > dgb.length) {
                logger.d(logTag, "invalid PBP info length: " + len);
                break;
            }
            int start = index + 1;
            index = index + len;
            v = Arrays.copyOfRange(dgb, start, index);

            logger.d(logTag, "L= " + l);
            logger.d(logTag, "T= " + Converter.byte2HexStr(t));
            logger.d(logTag, "V= " + Converter.byte2HexStr(v));

            switch (t) {
                case (byte) 0x30: // Device Name
                    lorvevelPBPInfo.name = new String(v, StandardCharsets.UTF_8);
                    break;

                case (byte) 0x16: // Device ID or encryption flag
                    if (v.length < 2) {
                        break;
                    }
                    // The first form needs length 6, which guarantees five value bytes, and takes
                    // bytes 4, 3, 2 as the id in that order; the second form needs three value
                    // bytes and takes bit 0 of the third.
                    if (v[0] == (byte) 0x52 && v[1] == (byte) 0x18 && l == (byte) 0x6) {
                        lorvevelPBPInfo.id = new byte[]{v[4], v[3], v[2]};
                        logger.d(logTag, "pbpInfo.id= " + Converter.byte2HexStr(lorvevelPBPInfo.id));
                    } else if (v[0] == (byte) 0x56 && v[1] == (byte) 0x18 && v.length >= 3) {
                        lorvevelPBPInfo.encrypted = (v[2] & (byte) 1) != (byte) 0;
                        logger.d(logTag, "pbpInfo.encrypted= " + lorvevelPBPInfo.encrypted);
                    }
                    break;
            }

            // Moves to the next item's length and type; a lone trailing byte ends parsing.
            if (v != null && index < dgb.length) {
                if (index + 1 >= dgb.length) {
                    break;
                }
                l = dgb[index];
                index = index + 1;
                t = dgb[index];
            }
        }

        return lorvevelPBPInfo;
    }

    /**
     * Formats gestures as "<id,action>" pairs for logging; null or empty gives "null". Elements
     * must be LorvevelGestureInfo.
     */
    public final String getGestureInfoListString(List gestureInfos) {
        String result = "";

        if(gestureInfos == null || gestureInfos.size() == 0) {
            result = "null";
        }
        else {
            result += "<GestureID,ActionID> ";

            for(LorvevelGestureInfo gestureInfo : (List<LorvevelGestureInfo>) gestureInfos) {
                result += "<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ";
            }
        }

        return result;
    }

    /**
     * A2DP information is not used by this control.
     */
    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {

    }

    /**
     * A2DP codec bytes are not used by this control.
     */
    @Override
    public void notifyA2dpCodecInfo(byte[] bytes) {

    }

    @Override
    public final void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte info) {
        // Result 0 reports the info byte as an int; any other status fails without content.
        logger.d(logTag, "notifyAdaptiveEqDetectionRuntimeStatus");

        if(sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg rMsg = new LorvevelBaseMsg();
        rMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);

        if (status == 0) {
            rMsg.setMsgContent((int) info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rMsg);
        }
        else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, rMsg);
        }
    }

    @Override
    public final void notifyAdaptiveEqDetectionStatus(byte status, byte info) {
        logger.d(logTag, "notifyAdaptiveEqDetectionStatus");

        if(sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg rMsg = new LorvevelBaseMsg();
        rMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);

        if (status == 0) {
            rMsg.setMsgContent((int) info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rMsg);
        }
        else {
            // Only a set flow attaches the explanatory text; a failed get reports no content.
            if(sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_DETECTION_STATUS) {
                rMsg.setMsgContent(getAdaptiveEqErrorMsg(status));
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, rMsg);
        }
    }
    @Override
    public final void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartnerEnum, byte index) {
        logger.d(logTag, "notifyAdaptiveEqIndex");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // The Boolean must be present; doGetAdaptiveEqInfo always stores it before asking.
        boolean isPartnerExist = (boolean) (Boolean) sdk.runningFlow.getParameter().get("PARTNER_EXIST");
        if (agentPartnerEnum == AgentPartnerEnum.AGENT) {
            if (LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
                // A headset reports both ears in one byte: low nibble first, high nibble second,
                // e.g. 0x21 gives 1 and 2.
                LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(index & 0x0F, (index & 0xF0) >> 4);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (!isPartnerExist) {
                // Earbuds without a partner report the agent's index for its own side and -1 for
                // the other.
                byte leftEarIndex = agentIsRightSide ? (byte) (-1) : index;
                byte rightEarIndex = agentIsRightSide ? index : (byte) (-1);
                LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftEarIndex, rightEarIndex);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
            // Stored even when already reported, so a later partner reply can pair with it.
            agentAdaptiveEqIndex = index;
            return;
        } else if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
            // Partner reply: pairs with the agent index stored earlier, placing each on its side;
            // -1 remains if the agent never replied.
            int leftEarIndex = agentIsRightSide ? index : agentAdaptiveEqIndex;
            int rightEarIndex = agentIsRightSide ? agentAdaptiveEqIndex : index;
            LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftEarIndex, rightEarIndex);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartnerEnum, byte status) {
        logger.d(logTag, "notifyAdaptiveEqOutOfEarDetectionStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        // A set flow reports only on the partner's notification; a get flow reports the first one.
        if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
                msg.setMsgContent((int) status);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        } else if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            msg.setMsgContent((int) status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyAdaptiveEqStatus(byte result, byte status) {
        logger.d(logTag, "notifyAdaptiveEqStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // Only stored; a failed result is ignored, and no result is reported from here.
        if (result == 0x00) {
            adaptiveEqStatus = status;
            if (adaptiveEqStatus != 0x01) {
                logger.e(logTag, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }
    @Override
    public final void notifyAdaptiveEqSuspendUpdateStatus(byte result, byte status) {
        logger.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS);
        // Result 0 reports the status as an int; any other value fails, with text only for the set
        // flow.
        if (result == 0) {
            msg.setMsgContent((int) status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS) {
                msg.setMsgContent(getAdaptiveEqErrorMsg(result));
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
    @Override
    public final void notifyAdvancedPassthroughOnOff(byte result) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        msg.setMsgContent((int) result);
        // Only 0 and 1 count as success; the raw value is the content either way.
        if (result == 0x00 || result == 0x01) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
    @Override
    public final void notifyAgentIsRight(boolean isRightSide) {
        logger.d(logTag, "function = notifyAgentIsRight: " + isRightSide);
        // Side is stored in this class, mmiMgr2 and the SDK before the running-flow check, so it
        // applies even when no flow waits.
        this.agentIsRightSide = isRightSide;
        mmiMgr2.setAgentIsRight(isRightSide);
        sdk.agentRightSideDevice = isRightSide;
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // Channels are assigned only while a flow runs: the agent gets its own side and the
        // partner the other.
        if (isRightSide) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }
    @Override
    public final void notifyAncUserTriggerResult(AncUserTriggerSettings settings) {
        // Reports only during a start flow, then passes an EnvironmentDetectionInfo built from
        // fixed constants to the ANC listener manager under module id 300.
        if (sdk.runningFlow != null) {
            if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER) {
                LorvevelAncUserTriggerSettings ancUserTriggerSettings = new LorvevelAncUserTriggerSettings();
                ancUserTriggerSettings.setStatus(settings.getStatus());
                ancUserTriggerSettings.setFilter(settings.getFilter());
                ancUserTriggerSettings.setLeftAncOffset(settings.getLeftAncOffset());
                ancUserTriggerSettings.setLeftAncData(settings.getLeftAncData());
                ancUserTriggerSettings.setRightAncOffset(settings.getRightAncOffset());
                ancUserTriggerSettings.setRightAncData(settings.getRightAncData());
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
                msg.setMsgContent(ancUserTriggerSettings);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                double deltaLeftNoise = Converter.bytesToShort((byte) 0, (byte) 0) / 100.0;
                double deltaRightNoise = Converter.bytesToShort((byte) 0, (byte) 0) / 100.0;
                short leftSrn = Converter.bytesToShort((byte) 0, (byte) 0);
                short rightSrn = Converter.bytesToShort((byte) 0x20, (byte) 0xAC);
                EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(0, deltaLeftNoise, deltaRightNoise, leftSrn, rightSrn);
                logger.d(logTag, "notifyUpdateDeviceData: module id = 300");
                ancMgr.gLorvevelAncListenerMgr.notifyUpdateDeviceData(300, info);
            }
        }
    }
    /**
     * User-trigger state text is not used by this control.
     */
    @Override
    public void notifyAncUserTriggerState(String message) {
    }
    @Override
    public final void notifyAudioFeatureCapability(byte[] featureCapability) {
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelFeatureCapabilities output = new LorvevelFeatureCapabilities(featureCapability);
        // Cached for the sync-mode choice in setAncSetting, setPureAncGain and
        // doSetFullAdaptiveAncStatus.
        sdk.audioFeatureCapabilities = output;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        msg.setMsgContent(output);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyAutoPowerOffStatus(byte role, int timeSecond) {
        logger.d(logTag, "function = notifyAutoPowerOffStatus");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Seconds become whole minutes, e.g. 300 gives 5 and 90 gives 1.
        msg.setMsgContent(timeSecond / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyCustomResp(byte[] status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        // The raw reply bytes are the content; updateResult gives them to whichever flow is
        // running.
        msg.setMsgContent(status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyDeviceAddr(byte role, boolean hasCallback, String deviceAddr) {
        logger.d(logTag, "function = notifyDeviceAddr: role: " + role + "; deviceAddr:" + deviceAddr);
        // Only logs; addresses are not stored.
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
        }
    }
    @Override
    public final void notifyDeviceName(byte role, boolean hasCallback, boolean isDefaultName, String deviceName) {
        logger.d(logTag, "function = notifyDeviceName: role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefaultName);
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // An empty name that is not flagged default is ignored; a default name is stored even when
        // empty.
        if (deviceName.length() == 0 && !isDefaultName) {
            return;
        }
        // Any role other than agent updates the partner device.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }
    @Override
    public void notifyDynamicLRStatus(byte status) {
        // Reports the status as an int for whichever flow is running.
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DYNAMIC_LR_STATUS);
        msg.setMsgContent((int) status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyEarCanalCompensationStatus(byte earCanalCompensation, byte testingFilter, byte defaultFilter) {
        logger.d(logTag, "notifyEarCanalCompensationStatus");
        // During a get flow: store the device values, mark on only when the current filter equals
        // the testing filter and the device says 1, then report.
        if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(earCanalCompensation);
            earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(testingFilter));
            earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultFilter));
            if (earCanalCompensationInfo.getFilter() == queryCustomFilter(testingFilter) && earCanalCompensation == 1) {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(1);
            } else {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(0);
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
            // During a set flow: a request for on without a completed test fails; otherwise the
            // testing or default filter is applied and OnAncTurnOn reports.
            earCanalCompensationInfo.setEarCanalCompensationStatus(earCanalCompensation);
            earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(testingFilter));
            earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultFilter));
            if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1 && earCanalCompensation != 1) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            } else {
                if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                    ancMgr.setAncFilter(testingFilter);
                } else {
                    ancMgr.setAncFilter(defaultFilter);
                }
            }
        }
    }
    @Override
    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info) {
        logger.d(logTag, "function = notifyEnvironmentDetectionInfo");
        if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            LorvevelEnvironmentDetectionInfo edInfo;
            // Agent and partner noise are swapped when the agent is right, so the left value comes
            // first.
            if (agentIsRightSide) {
                edInfo = new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(),
                        info.getPartnerStationaryNoise(), info.getAgentStationaryNoise());
            } else {
                edInfo = new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(),
                        info.getAgentStationaryNoise(), info.getPartnerStationaryNoise());
            }
            msg.setMsgContent(edInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyEnvironmentDetectionStatus(byte result, byte status) {
        // Get and set flows report the status, or error text from getEDErrorMsg.
        if (sdk.runningFlow != null &&
                (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            if (result == 0) {
                msg.setMsgContent((int) status);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                msg.setMsgContent(getEDErrorMsg(result));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        } else if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            // During an info flow only a failure reports here; success waits for
            // notifyEnvironmentDetectionInfo.
            if (result != 0) {
                msg.setMsgContent(getEDErrorMsg(result));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }
    @Override
    public final void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum agentPartnerEnum, byte sequence, byte[] data) {
        logger.d(logTag, "notifyFullAdaptiveAncPerformanceData");
        // Both parameters come from doGetFullAdaptiveAncPerformance.
        int filterIndex = (int) sdk.runningFlow.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean isPartnerExist = (boolean) (Boolean) sdk.runningFlow.getParameter().get("PARTNER_EXIST");
        // UI ANC ordinals become 0-3 here, one less than the request's 1-4.
        if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            filterIndex = 0;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            filterIndex = 1;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            filterIndex = 2;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            filterIndex = 3;
        }
        boolean isDataCompleted = false;
        if (agentPartnerEnum == AgentPartnerEnum.AGENT) {
            if (sequence == 0) {
                // Sequence 0 carries 103-byte slots after a 7-byte header; the filter's first 100
                // bytes are kept, e.g. index 1 copies bytes 110-209.
                agentFilterData = Arrays.copyOfRange(data, 7 + filterIndex * 103, 7 + filterIndex * 103 + 100);
            } else if (sequence == 1) {
                // Sequence 1 gives 640 bytes from offset 4, samples 0-159; copyOfRange pads with
                // zeros if the data is shorter.
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, agentPerformanceData, 320 * 0, 320 * 2);
            } else if (sequence == 2) {
                // Sequence 2 gives 560 more bytes, samples 160-299; this completes the agent when
                // no partner is expected.
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, agentPerformanceData, 640, 560);
                isDataCompleted = !isPartnerExist;
            }
        } else if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
            if (sequence == 0) {
                partnerFilterData = Arrays.copyOfRange(data, 7 + filterIndex * 103, 7 + filterIndex * 103 + 100);
            } else if (sequence == 1) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, cachedBytes, 320 * 0, 320 * 2);
            } else if (sequence == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, cachedBytes, 640, 560);
                // The partner's sequence 2 completes the set when a partner is expected.
                isDataCompleted = true;
            }
        }
        if (isDataCompleted) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE);
            byte[] agentFilterCoeff = agentFilterData;
            double[] agentPerformance = new double[300];
            for (int i = 0; i < agentPerformance.length; i++) {
                // Each sample is four bytes passed to bytesToInt32BE in reverse order, byte 3
                // first.
                agentPerformance[i] = (double) Converter.bytesToInt32BE(agentPerformanceData[i * 4 + 3], agentPerformanceData[i * 4 + 2], agentPerformanceData[i * 4 + 1], agentPerformanceData[i * 4]);
            }
            Object[] agentPara = ancMgr.calculateFullAdaptiveAncPerformance(agentFilterCoeff, agentPerformance);
            LorvevelFullAdaptiveAncPerformanceInfo info;
            if (isPartnerExist) {
                byte[] partnerFilterCoeff = partnerFilterData;
                // the same buffer is filled again with the partner's data
                double[] partnerPerformance = agentPerformance;
                for (int i = 0; i < partnerPerformance.length; i++) {
                    partnerPerformance[i] = (double) Converter.bytesToInt32BE(cachedBytes[i * 4 + 3], cachedBytes[i * 4 + 2], cachedBytes[i * 4 + 1], cachedBytes[i * 4]);
                }
                Object[] partnerPara = ancMgr.calculateFullAdaptiveAncPerformance(partnerFilterCoeff, partnerPerformance);
                // Left data always comes first, so the sides swap when the agent is right.
                if (agentIsRightSide) {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[])partnerPara[2], (double[])partnerPara[1], (double[])partnerPara[0], (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0]);
                } else {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0], (double[])partnerPara[2], (double[])partnerPara[1], (double[])partnerPara[0]);
                }
            } else {
                if (agentIsRightSide) {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(false, null, null, null, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0]);
                } else {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(false, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0], null, null, null);
                }
            }
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    /**
     * Full adaptive ANC reports are not used by this control.
     */
    @Override
    public void notifyFullAdaptiveAncReport(byte reason, byte[] data) {
    }
    /**
     * The Agent is right side.
     */
    public volatile boolean agentIsRightSide;

    @Override
    public final void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo v) {
        logger5.d(logTag5, "notifyFullAdaptiveAncStatus");
        FlowObj o = sdk.runningFlow;
        LorvevelBaseMsg msg;
        byte mode;

        // Both get and set flows report here.
        if (o != null && (o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_STATUS
                || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_FULL_ADAPTIVE_ANC_STATUS)) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);

            if (status == 0) {
                mode = v.getMode();

                // Device modes 10, 11, 12 map back to API modes 1, 2, 0; other values pass
                // through.
                switch (mode) {
                    case 10:
                        mode = 1;
                        break;
                    case 11:
                        mode = 2;
                        break;
                    case 12:
                        mode = 0;
                        break;
                    default:
                        break;
                }

                msg.setMsgContent(new LorvevelFullAdaptiveAncInfo(mode, v.getPowerSavingMode(), v.getActiveRate(), v.getPassiveRate(), v.getFreezeEngineeringMode(), v.getCoefficientUpdateTime()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void notifyFwInfo(byte role, String vid, String pid) {
        logger5.d(logTag5, "function = notifyFwInfo: role: " + role);
        LinkedList<LorvevelDevice> deviceList;
        LorvevelDeviceInfoMsg msg;

        // Agent info reports alone without a partner; with one, the partner's info finishes the
        // list.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);

            if (!partnerExisting) {
                deviceList = new LinkedList<>();
                deviceList.add(agentDevice);
                msg = new LorvevelDeviceInfoMsg(deviceList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        else {
            // Any other role is taken as the partner and reports agent plus partner.
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);
            deviceList = new LinkedList<>();
            deviceList.add(agentDevice);
            deviceList.add(partnerDevice);
            msg = new LorvevelDeviceInfoMsg(deviceList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyFwVersion(byte role, String version) {
        logger5.d(logTag5, "function = notifyFwVersion: role: " + role + "; " +
                "version: " + version);
        // Version replies chain into firmware info requests that produce the device-info result.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        AgentPartnerEnum ape = AgentPartnerEnum.AGENT;

        if (role == ape.getId()) {
            agentDevice.setFirmwareVer(version);

            // Without a partner the agent's info is requested at once.
            if (!partnerExisting) {
                mmiMgr2.getFwInfo(ape);
                return;
            }
        }

        else {
            partnerDevice.setFirmwareVer(version);

            // With a partner the partner's version triggers info requests for both sides, agent
            // first.
            if (partnerExisting) {
                mmiMgr2.getFwInfo(ape);
                mmiMgr2.getFwInfo(AgentPartnerEnum.PARTNER);
            }
        }
    }

    @Override
    public void notifyGameChatMixRatio(byte v) {
        logger5.d(logTag5, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        msg.setMsgContent((int) v);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void notifyGameMicVolume(byte v) {
        logger5.d(logTag5, "function = notifyGameMicVolume");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        msg.setMsgContent((int) v);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyGameModeState(byte state) {
        logger5.d(logTag5, "function = notifyGameModeState");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // State 0 reports 1 and state 1 reports 2, the values setSmartSwitchStatus accepts.
        msg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Antenna information is not used by this control.
     */
    @Override
    public void notifyGetAntennaInfo(byte b, AntennaInfo antennaInfo) {
    }

    @Override
    public final void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> getGestureInfo) {
        logger5.d(logTag5, "function = notifyGetKeyMap");
        FlowObj o = sdk.runningFlow;
        if (o == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelGestureMsg gestureMsg;
        LorvevelGestureInfo info;
        List<LorvevelGestureInfo> gestureList;
        byte primaryId = AgentPartnerEnum.AGENT.getId();
        boolean us, moreThanZero, wantOdd;
        int type, value, gestureId;
        String errorMsg;

        // Only the gesture get flow is handled.
        if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
            // us is true for the reply that completes the read: the agent's when no partner
            // exists, the partner's otherwise; other replies are ignored.
            us = role == primaryId ? !partnerExisting :
                    (role == AgentPartnerEnum.PARTNER.getId());

            if (us && !status) {
                errorMsg = "GetGestureInfo has wrong status: " + status;
                logger5.d(logTag5, "error = notifyGetGestureInfo: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
                return;
            }

            // Needs the GESTURE Integer stored by getGestureStatus.
            type = (Integer) sdk.runningFlow.getParameter().get("GESTURE");
            gestureList = new ArrayList<>();

            // 255 reports the whole stored list.
            if (type == 255) {
                if (us) {
                    logger5.d(logTag5, "state = GetGestureInfo: return all gesture info: " +
                            getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                    gestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getGotGestureSetting()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                }
            }

            else if (type == 0xFE || type == 0xFD) {
                // 0xFE selects the even gesture ids, 0xFD the odd ones
                if (us) {
                    wantOdd = type != 0xFE;

                    for (LorvevelGestureInfo lorvevelGestureInfo : KeyActionInfo.getGotGestureSetting()) {
                        gestureId = lorvevelGestureInfo.getGestureId();
                        if (gestureId % 2 == (wantOdd ? 1 : 0)) {
                            info = new LorvevelGestureInfo();
                            info.setGestureId(lorvevelGestureInfo.getGestureId());
                            info.setActionId(lorvevelGestureInfo.getActionId());
                            gestureList.add(info);
                        }
                    }

                    // An empty parity match is a FAIL.
                    moreThanZero = gestureList.size() > 0;

                    if (moreThanZero) {
                        logger5.d(logTag5, "state = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                        logger5.d(logTag5, "state = GetGestureInfo: returned gesture info: " + getGestureInfoListString(gestureList));
                        gestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureList));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                    }

                    else {
                        errorMsg = "It can't get corresponding gesture action id.";
                        logger5.d(logTag5, "error = notifyGetGestureInfo: " + errorMsg);
                        handleFlowError(sdk.runningFlow, errorMsg);
                    }
                }
            }

            else if (us) {
                // Exact id: reports the first match, or fails when none.
                for (LorvevelGestureInfo lorvevelGestureInfo : KeyActionInfo.getGotGestureSetting()) {
                    value = lorvevelGestureInfo.getGestureId();

                    if (value == type) {
                        info = new LorvevelGestureInfo();
                        info.setGestureId(lorvevelGestureInfo.getGestureId());
                        info.setActionId(lorvevelGestureInfo.getActionId());
                        gestureList.add(info);
                        logger5.d(logTag5, "state = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                        logger5.d(logTag5, "state = GetGestureInfo: returned gesture info: " + getGestureInfoListString(gestureList));
                        gestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureList));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);

                        return;
                    }
                }

                errorMsg = "It can't get corresponding gesture action id.";
                logger5.d(logTag5, "error = notifyGetGestureInfo: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
            }
        }
    }

    @Override
    public final void notifyGetPassThruGain(short gain) {
        logger5.d(logTag5, "function = notifyGetPassThruGain");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Pass-through gain arrives in hundredths, e.g. 150 becomes 1.5.
        ancSettings.setPassthruGain(gain / 100.0);
        // The cached device filter from notifyAncStatus becomes a UI ordinal, and queryGain picks
        // that filter's gain.
        int filter = queryCustomFilter();
        double filterGain = ancSettings.queryGain(filter);
        ancSettings.setFilter(filter);
        ancSettings.setGain(filterGain);
        LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
        settingsList.add(ancSettings);
        LorvevelAncStatusMsg statusMsg = new LorvevelAncStatusMsg(settingsList);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
    }

    @Override
    public final void notifyGetVaIndex(byte role, boolean hasSetting, byte index) {
        logger5.d(logTag5, "function = notifyGetVaIndex");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        String errorMsg;

        // Agent reply: missing setting fails only without a partner; the index is stored for
        // comparison.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            if (!hasSetting) {
                errorMsg = "Agent doesn't exist AI setting.";
                logger5.d(logTag5, "error = notifyGetVaIndex: " + errorMsg);
                if (!partnerExisting) {
                    handleFlowError(sdk.runningFlow, errorMsg);
                    return;
                }
            }

            if (!partnerExisting) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // Stored for the partner's reply to compare with.
            lastGainValue = index;
        }

        else if (role == AgentPartnerEnum.PARTNER.getId()) {
            if (!hasSetting) {
                errorMsg = "Partner doesn't exist AI setting.";
                logger5.d(logTag5, "error = notifyGetVaIndex: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
                return;
            }

            // Partner reply: same index succeeds, a different one fails.
            if (index == lastGainValue) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            else {
                errorMsg = "Agent and Partner have the different AI setting.";
                logger5.d(logTag5, "error = notifyGetVaIndex: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
            }
        }
    }

    @Override
    public final void notifyGetVpIndex(byte role) {
        // Only logs.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyIrOnOff(byte state) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);

        // -1 fails; any other value reports whether it is non-zero.
        if (state == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            return;
        }

        msg.setMsgContent(state != 0);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * LE Audio state is not used by this control.
     */
    @Override
    public void notifyLeAudioState(byte b) {
    }

    @Override
    public final void notifyLeakageDetectionStatus(byte role, byte status, byte[] gotSealingDegree, AgentPartnerEnum agentPartnerEnum) {
        logger5.d(logTag5, "function = notifyLeakageDetectionStatus");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        String errorMsg;
        LorvevelSealingInfo sealingInfo;
        LorvevelBaseMsg msg;

        // A non-zero status fails; role 0 with a three-byte array starting with 1 reports; other
        // shapes report nothing.
        if (status == 0) {
            if (role == 0) {
                if (gotSealingDegree == null) {
                    errorMsg = "Response data is invalid.";
                    logger5.d(logTag5, "error = notifyLeakageDetectionStatus: " + errorMsg);
                    handleFlowError(sdk.runningFlow, errorMsg);
                    return;
                }

                if (gotSealingDegree[0] == 1 && gotSealingDegree.length == 3) {
                    sealingInfo = new LorvevelSealingInfo();

                    // Bytes 1 and 2 are the two sides, swapped when isLeftRole is true; {1,40,60}
                    // with isLeftRole false gives left 40 and right 60.
                    if (isLeftRole) {
                        sealingInfo.setRightSealing(gotSealingDegree[1] == 0 ? 0 : gotSealingDegree[1]);
                        sealingInfo.setLeftSealing(gotSealingDegree[2] == 0 ? 0 : gotSealingDegree[2]);
                    }

                    else {
                        sealingInfo.setLeftSealing(gotSealingDegree[1] == 0 ? 0 : gotSealingDegree[1]);
                        sealingInfo.setRightSealing(gotSealingDegree[2] == 0 ? 0 : gotSealingDegree[2]);
                    }

                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                    msg.setMsgContent(sealingInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }
        }

        else {
            errorMsg = "Status is wrong: " + status;
            logger5.d(logTag5, "error = notifyLeakageDetectionStatus: " + errorMsg);
            handleFlowError(sdk.runningFlow, errorMsg);
        }
    }

    @Override
    public void notifyNvkeyInfo(byte role, byte status, short nvId, byte[] data) {
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.NVKEY_RESP_NVID);
        // Same xor as the request side, so the reported flag matches what the caller asked for.
        boolean isAgent = (role == AgentPartnerEnum.AGENT.getId()) != isLeftRole;
        msg.setMsgContent(new LorvevelNvkeyInfo(isAgent, nvId, data));
        updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void notifyPartnerIsExisting(boolean isPartnerExistingFlag1) {
        logger5.d(logTag5, "function = notifyPartnerIsExisting");
        // The flag and the SDK's copy update before the running-flow check, so they change even
        // without a waiting flow.
        partnerExisting = isPartnerExistingFlag1;
        sdk.setIsPartnerExisting(partnerExisting);
        FlowObj o = sdk.runningFlow;
        if (o == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;

        // Only the TWS status flow reports.
        if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(partnerExisting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyQueryVpLanguage(List<String> supportedLanguage) {
        // Only logs.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyReadAncNv(byte[] data) {
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Stores NV data for the save sequence; nothing is reported here.
        ancSettings.setAncData(data);
    }

    @Override
    public final void notifyReloadNv(byte role, boolean status) {
        logger5.d(logTag5, "function = notifyReloadNv");
        FlowObj o = sdk.runningFlow;
        if (o == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        String errorMsg;

        // Gesture set or reset flows: the completing reply commits the to-set list and reports it.
        if (o != null && (o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS
                || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            logger5.d(logTag5, "function = notifyReloadNv: SetGestureInfo status: " +
                    status + "; role: " + Converter.byte2HexStr(role));
            // Same completion rule as notifyGetKeyMap: the agent's reply without a partner, the
            // partner's otherwise.
            if (role == AgentPartnerEnum.AGENT.getId() ? !partnerExisting :
                    (role == AgentPartnerEnum.PARTNER.getId())) {
                if (!status) {
                    errorMsg = "SetGestureInfo has wrong status:" + status;
                    logger5.d(logTag5, "error = notifySetGestureInfo: " + errorMsg);
                    handleFlowError(sdk.runningFlow, errorMsg);
                    return;
                }

                KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
            }
        }

        else if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
            // Multi-AI set: a successful partner reload only sets the pending flag.
            if (role == AgentPartnerEnum.PARTNER.getId() && status) {
                aiPending = true;
                return;
            }

            // A successful agent reload reports when no partner exists or the partner already
            // succeeded; an agent reload arriving first with a partner fails.
            if (role == AgentPartnerEnum.AGENT.getId() && status && (!partnerExisting || aiPending)) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(aiIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                return;
            }

            errorMsg = "Set AI setting then reload Nv failed.";
            logger5.d(logTag5, "error = notifyReloadNv: " + errorMsg);
            handleFlowError(sdk.runningFlow, errorMsg);
        }
    }

    @Override
    public void notifyResumeDsp(byte role, byte state) {
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_RESUME);
        // Same xor as doResumeDsp's reply mapping.
        boolean isAgent = (role == AgentPartnerEnum.AGENT.getId()) != isLeftRole;
        msg.setMsgContent(isAgent);
        updateResult(state == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public void notifyRhoDone(boolean result, int timeout) {
    }

    @Override
    public final void notifySdkVersion(String version) {
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Reports the version for whichever flow runs.
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SDK_INFO);
        msg.setMsgContent(version);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetAncPassThruGain(short gain) {
        logger5.d(logTag5, "function = notifySetAncPassThruGain");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Saving requests wait for the WriteNV completion in OnRespSuccess instead.
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
            settingsList.add(ancSettings);
            LorvevelAncStatusMsg statusMsg = new LorvevelAncStatusMsg(settingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
        }
    }

    @Override
    public void notifySetAncPassThruPureGainOnly(short gain) {
        logger5.d(logTag5, "function = notifySetAncPassThruPureGainOnly");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        // The raw short gain is the content, in hundredths.
        msg.setMsgContent(gain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void notifySetAudioPath(byte b) {
    }

    @Override
    public final void notifySetAutoPowerOffStatus(byte status) {
        logger5.d(logTag5, "function = notifySetAutoPowerOffStatus");
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "error = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Echoes the requested value from the flow parameters, not the device.
        Integer interval = (Integer) sdk.runningFlow.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        msg.setMsgContent(interval);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetDeviceName(byte role, boolean status) {
        // Only logs; the device name result comes from OnRespSuccess.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifySetKeyMap(byte resp, boolean isVp)
    {
        // Only logs; key map results come from notifyReloadNv.
        logger.d(logTag, "function = notifySetKeyMap");

        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifySetShareModeStatus(byte status)
    {
        logger.d(logTag, "function = notifySetShareModeStatus: " + Converter.byte2HexStr(status));

        final FlowObj flow = this.sdk.runningFlow;
        if (flow == null)
        {
            logger.d(logTag, "error = mRunningFlow is null");
            return;
        }

        // A non-zero status fails through reportFlowFail.
        if (status != 0)
        {
            this.reportFlowFail(flow, "Failed to set share mode: status= " + Converter.byte2HexStr(status));
            return;
        }

        // Success reports a fixed state-set-success value.
        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetVaIndex(byte status, boolean partnerReady)
    {
        // Only logs; multi-AI results come from notifyReloadNv.
        logger.d(logTag, "function = notifySetVaIndex");

        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifySetVpIndex(boolean partnerReady)
    {

        // Only logs.
        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifyShareModeState(byte unicast)
    {
        logger.d(logTag, "function = notifyShareModeState: " + Converter.byte2HexStr(unicast));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(unicast);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        // Without a running flow the state is pushed to global listeners instead.
        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "error = mRunningFlow is null");
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }

        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySidetoneLevel(short sdtLevel)
    {
        logger.d(logTag, "function = notifySidetoneLevel");
        // Combines the stored state from notifySidetoneState with this level.
        LorvevelSidetoneInfo sidetoneInfo = new LorvevelSidetoneInfo(active, sdtLevel);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(sidetoneInfo);
        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySidetoneState(byte data)
    {
        logger.d(logTag, "function = notifySidetoneState");
        // Stored only; the level callback reports.
        active = data != 0;
    }

    @Override
    public void notifySuspendDsp(byte role, byte status)
    {
        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        // Same xor as the other side-mapping callbacks.
        boolean isPartner  = role == AgentPartnerEnum.AGENT.getId() ? !isLeftRole : isLeftRole;
        msg.setMsgContent(isPartner);
        if(status == 0){
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void notifyTouchOnOff(byte result)
    {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) result);
        // Only 0 and 1 count as success.
        if(result == 0 || result == 1) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void notifyUpdateDeviceData(int module, Object data){
        // Pushes unsolicited device data to global listeners according to the module id; none of
        // these branches reports to a running flow.
        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            byte[] byData = (byte[])data;
            if (byData == null || byData.length < 4) {
                return;
            }
            // Byte 0 is the device filter id and byte 3 the mode; fewer than four bytes is
            // ignored.
            ancSettings.setAncPassthruFilter(byData[0]);
            int anc = queryCustomFilter();
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(anc);
            ancSetting.setAncMode(byData[3]);
            // ANC filters take the cached ANC gain, pass-through filters the pass-through gain,
            // and off gets 0.0.
            if (anc == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancSetting.setGain(ancSettings.getAncGain());
            } else if (anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSetting.setGain(ancSettings.getPassthruGain());
            } else {
                ancSetting.setGain(0.0);
            }

            ancList.add(ancSetting);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancList);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(module == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
            // Noise values are ordered by isLeftRole here, not agentIsRightSide as in
            // notifyEnvironmentDetectionInfo.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)data;
            LorvevelEnvironmentDetectionInfo lorvevelEnvironmentDetectionInfo = null;
            if(isLeftRole){
                lorvevelEnvironmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getPartnerStationaryNoise(),
                        info.getAgentStationaryNoise());
            }else{
                lorvevelEnvironmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getAgentStationaryNoise(),
                        info.getPartnerStationaryNoise());
            }

            msg.setMsgContent(lorvevelEnvironmentDetectionInfo);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(module == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX.getValue()) {
            byte[] byData = (byte[]) data;
            // Fewer than two bytes is ignored.
            if (byData.length >= 2) {
                LorvevelAdaptiveEqInfo lorvevelAdaptiveEqInfo = null;
                // A headset passes both bytes straight through.
                if (LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
                    lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(byData[0], byData[1]);
                } else {
                    // Without a partner, byte 0 goes to one side and -1 to the other by
                    // isLeftRole.
                    if(!partnerExisting){
                        lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(!isLeftRole ? (int) byData[0] : -1, isLeftRole ? (int) byData[0] : -1);
                    }else{
                        // With a partner, isLeftRole false gives (byte 0, byte 1) and true gives
                        // (byte 1, byte 0).
                        lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(!isLeftRole ? (int) byData[0] : (int) byData[1], isLeftRole ? (int) byData[0] : (int) byData[1]);
                    }
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(lorvevelAdaptiveEqInfo);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }else if(module == LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue()) {
            byte[] byData = (byte[]) data;
            // speed is two bytes, direction the third
            if (byData.length >= 3) {
                // Speed is a two-byte value in hundredths, so a raw 250 reads 2.5; fewer than
                // three bytes is ignored.
                double windSpeed = Converter.bytesToShort(byData[1], byData[0]) / 100.0;
                byte direction = byData[2];

                LorvevelWindInfo lorvevelWindInfo = new LorvevelWindInfo(windSpeed, direction);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.WIND_INFO);
                msg.setMsgContent(lorvevelWindInfo);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
        else if(module == 8704){
            byte[] data2 = (byte[])data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);
            msg.setMsgContent(genBisBroadcastSource(data2));
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8705){
            byte[] data2 = (byte[])data;
            // Holds the group until metadata arrives or the timer fires.
            this.leAudioGroup = genBisGroup(data2);
            startTimerForSubGroupMetadata();
        }
        else if(module == 8714){
            byte[] data2 = (byte[])data;
            // Metadata without a pending group is ignored.
            if (leAudioGroup != null) {
                stopTimerForSubGroupMetadata();
                LorvevelLeAudioMetadata[] mds = genMetadata(data2);
                // Metadata and subgroups pair by position, and each pair is used only when the
                // subgroup index matches.
                int subGroupCount = leAudioGroup.subGroups == null ? 0 : leAudioGroup.subGroups.length;
                for (int i=0; i < mds.length && i < subGroupCount; i ++){
                    LorvevelLeAudioSubGroup sg = leAudioGroup.subGroups[i];
                    if (sg == null || mds[i] == null) {
                        continue;
                    }
                    if(sg.index == mds[i].subGroupId){
                        sg.metadata = mds[i].metadata;
                    }
                }
                // Sends the merged group now and cancels the timed fallback.
                callbackPaReport();
            }
        }
        else if(module == (8706)){
            byte[] data2 = (byte[])data;
            if (data2 == null || data2.length < 8) {
                return;
            }
            // With a group pending, the sync id waits and follows the group; otherwise it is
            // pushed now.
            if(this.leAudioGroup != null){
                bigSyncId = (int) data2[7];
            }else{
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
                msg.setMsgContent((int) data2[7]);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
        else if(module == (8707)){
            // Byte 6 is reported as an int; fewer than seven bytes is ignored.
            byte[] data2 = (byte[])data;
            if (data2 == null || data2.length < 7) {
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            msg.setMsgContent((int) data2[6]);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == (8713)){
            // Byte 6 becomes a boolean; fewer than seven bytes is ignored.
            byte[] data2 = (byte[])data;
            if (data2 == null || data2.length < 7) {
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            msg.setMsgContent(data2[6] != 0 ? true : false);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8965) {
            // Parsed into a group list.
            byte[] data2 = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GROUP_CHAT_NOTIFY_LIST_INFO);
            msg.setMsgContent(genGroupChatListInfo(data2));
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8969) {
            // The raw bytes are the content.
            byte[] data2 = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GROUP_CHAT_NOTIFY_GROUP_FULL);
            msg.setMsgContent(data2);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if (module == (LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()))
        {
            // Unknown notifications pass through as raw bytes.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msg.setMsgContent((byte[]) data);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }


    @Override
    public final void notifyUpdateDeviceStatus(int module, int status){
        // Pushes unsolicited status values to global listeners by module id.
        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            // The filter update also changes the cached ancSettings.
            ancSettings.setAncPassthruFilter(status);
            int anc = queryCustomFilter();
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(anc);
            if (anc == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancSetting.setGain(ancSettings.getAncGain());
            } else if (anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSetting.setGain(ancSettings.getPassthruGain());
            } else {
                ancSetting.setGain(0.0);
            }
            ancList.add(ancSetting);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancList);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()){
            // Battery pushes carry one level with -1 for the other two.
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(status);
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()){
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(status);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()){
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(status);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()){
            // The TWS status push updates partnerExisting through updateGlobalResult.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(status != 0);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            // Queues a fresh TWS status query without a listener to refresh the partner state.
            getTwsConnectStatus(null);
            // The message reports any non-zero status as connected, but checkDeviceRole runs only
            // for exactly 1.
            if(status == 1) {
                this.sdk.getLorvevelDeviceConnector().checkDeviceRole();
            }
        } else if (module == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            // Touch, advanced pass-through, runtime, environment and wind statuses push their raw
            // int.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if(module == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyWindDetectionStatus(byte errorStatus, byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
        // Zero reports the status; non-zero reports error text.
        if(errorStatus == 0) {
            msg.setMsgContent((int) status);
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else {
            msg.setMsgContent(getEDErrorMsg(errorStatus));
            this.updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void sendCustomCommand(final LorvevelCmdSettings settings, @Nullable LorvevelDeviceListener listener) {
        // The byte array and response type are read back by doSendCustomCommand.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void resumeDsp(boolean leftRole, @Nullable LorvevelDeviceListener listener) {
        // The left flag is translated to agent or partner when the flow runs.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DSP_RESUME_LEFT_ROLE", leftRole);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESUME_DSP, LorvevelMessageID.DSP_RESUME, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrDisable, @Nullable LorvevelDeviceListener listener) {
        // Old-architecture flow; notifyIrOnOff reports.
        logger.d(logTag, "function = setAutoPlayPauseStatus: " + "enableOrNot: " + enableOrDisable);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AUTO_PAUSE_ONOFF", enableOrDisable);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPowerOffStatus(int seconds, @Nullable LorvevelDeviceListener listener) {
        // The value is stored as given, and doSetAutoPowerOffStatus multiplies it by 60.
        logger.d(logTag, "function = setAutoPowerOffStatus: " + "autoPowerOff: " + seconds);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AUTO_POWER_OFF_INTERVAL", seconds);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setDeviceLink(byte[] shortlinkKey, int databaseIndex, @Nullable LorvevelDeviceListener listener) {
        // Not Support.
        logger.e(logTag, "error = Not Support");
    }

    /**
     * Maps enabled to 2 and disabled to 1.
     */
    @Override
    public final void onGameModeStateChanged(boolean enabled) {
        logger.d(logTag, "function = onGameModeStateChanged");

        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(enabled ? 0x02 : 0x01);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyWindInfo(byte errorCode, byte[] windInfoData) {
        logger.d(logTag, "notifyWindInfo");

        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_INFO);
        if (errorCode == 0x00) {
            // Speed is two bytes in hundredths, and byte 2 is the level.
            double windSpeed = Converter.bytesToShort(windInfoData[1], windInfoData[0]) / 100.0;
            byte windLevel = windInfoData[2];

            LorvevelWindInfo windInfo = new LorvevelWindInfo(windSpeed, windLevel);
            msg.setMsgContent(windInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        msg.setMsgContent(getEDErrorMsg(errorCode));
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void onResponseTimeout() {
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // Tries the update lambda first, then falls back to updateResult for old-architecture
        // flows.
        if (!performTimeoutResult(sdk.runningFlow, "" + sdk.runningFlow.getFlowEnum())) {
            LorvevelBaseMsg errorMsg = null;
            if (sdk.runningFlow != null) {
                logger.d(logTag, "error = onResponseTimeout: " + sdk.runningFlow.getFlowEnum());
                errorMsg = new LorvevelBaseMsg();
                errorMsg.setMessageId(sdk.runningFlow.getMsgID());
                errorMsg.setMsgContent("TIMEOUT: " + sdk.runningFlow.getFlowEnum());
            }
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, errorMsg);
        }
    }

    @Override
    public final void onStopped(String reason) {
        logger.d(logTag, "function = onStopped: " + reason);

        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // Tries the update lambda first, then falls back to updateResult.
        if (!handleFlowError(sdk.runningFlow, reason)) {
            LorvevelBaseMsg errorMsg = null;
            if (sdk.runningFlow != null) {
                logger.d(logTag, "onStopped: " + sdk.runningFlow.getFlowEnum());
                errorMsg = new LorvevelBaseMsg();
                errorMsg.setMessageId(sdk.runningFlow.getMsgID());
                errorMsg.setMsgContent("FAIL: " + reason);
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, errorMsg);
        }
    }

    @Override
    public void onAudioPathChanged(byte audioPath) {
    }

    /**
     * mapping LorvevelAncSettings Filter to all Filter (ANC Filter,Air Passthru Filter)
     *
     * @param filterIndex Index of Filter in LorvevelAncSettings.
     * @return all Filter Index.
     */
    public final int queryLorvevelFilterAndSetSetting(int filterIndex, double gain) {
        // Maps a UI filter ordinal to its device id, updating only the gain field for the filter's
        // class.
        int filter = 0;

        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        LorvevelAncSettings.UI_ANC_FILTER mode = LorvevelAncSettings.UI_ANC_FILTER.values()[filterIndex];
        switch (mode) {
            case ANC1:
                filter = 1;
                ancGain = gain;
                break;
            case ANC2:
                filter = 2;
                ancGain = gain;
                break;
            case ANC3:
                filter = 3;
                ancGain = gain;
                break;
            case ANC4:
                filter = 4;
                ancGain = gain;
                break;
            // PassThrough2 becomes 10 and updates the pass-through gain, leaving the ANC gain
            // unchanged.
            case PassThrough1:
                filter = 9;
                ptGain = gain;
                break;
            case PassThrough2:
                filter = 10;
                ptGain = gain;
                break;
            case PassThrough3:
                filter = 11;
                ptGain = gain;
                break;
            case HybridPassThrough1:
                filter = 5;
                ptGain = gain;
                break;
            case HybridPassThrough2:
                filter = 6;
                ptGain = gain;
                break;
            case HybridPassThrough3:
                filter = 7;
                ptGain = gain;
                break;
            case VividPassThrough1:
                filter = 12;
                ptGain = gain;
                break;
            case VividPassThrough2:
                filter = 13;
                ptGain = gain;
                break;
            case VividPassThrough3:
                filter = 14;
                ptGain = gain;
                break;
        }

        // OFF or an unlisted case leaves id 0 and both gains unchanged.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(ptGain);
        ancSettings.setAncPassthruFilter(filter);
        ancSettings.setGain(gain);
        ancSettings.setFilter(filterIndex);

        return filter;
    }

    /**
     * Reverses the array in place; an empty array is left unchanged.
     */
    public final void reverse(byte[] b) {
        int left = 0;
        int right = b.length - 1;

        for (; left < right; left++, right--) {
            byte temp = b[left];
            b[left] = b[right];
            b[right] = temp;
        }
    }

    /* device info */
    @Override
    public final void setDeviceName(String deviceName, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // OnRespSuccess reports the device name.
        params.put("DEVICE_NAME", deviceName);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        sdk.addFlow(flowObj);
    }

    /* anc */
    @Override
    public final void setAncSetting(LorvevelAncSettings ancSetting, boolean saveOrNot, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAncSetting-begin");
        // default sync mode
        int mode = -1;

        // Sync mode stays -1 unless the cached capability allows mode 2.
        boolean isSupportAncSyncMode = sdk.audioFeatureCapabilities.isAncSyncModeSupport();

        if (isSupportAncSyncMode) {
            mode = 2;
            logger.d(logTag, "use new fw, setSyncMode(2)");
        }

        // Writes the chosen sync mode into the caller's object.
        ancSetting.setSyncMode(mode);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ANC_PASSTHRU_FILTER", ancSetting.getFilter());
        params.put("ANC_PASSTHRU_GAIN", ancSetting.getGain());
        params.put("ANC_SAVE_OR_NOT", saveOrNot);
        params.put("ANC_FILTER_MODE", ancSetting.getAncMode());
        params.put("ANC_SYNC_MODE", ancSetting.getSyncMode());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public void setAncPtInEarDetection(int onOff, @Nullable LorvevelDeviceListener listener) {
        // New-architecture change flow.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_ANC_PT_IN_EAR_DETECTION_ON_OFF", onOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_PT_IN_EAR_DETECTION, LorvevelMessageID.ANC_PT_IN_EAR_DETECTION, params, listener);
        flowObj.setExecution(this::doSetAncPtInEarDetectionFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(final int detectionOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Old-architecture flow; notifyAdaptiveEqDetectionStatus reports.
        params.put("ADAPTIVE_EQ_DETECTION_STATUS", detectionOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(final int detectionOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Requires a partner when the flow runs.
        params.put("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS", detectionOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(final int suspendOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Requires a partner when the flow runs.
        params.put("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS", suspendOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAdvancedPassthroughStatus(final int transparencyOnOff, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Old-architecture flow.
        params.put("ADVANCED_PASSTHROUGH_STATUS", transparencyOnOff);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only the on/off is used from the info object.
        params.put("EAR_CANAL_COMPENSATION_STATUS", info);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        // New-architecture change flow.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_SWITCH, LorvevelMessageID.CONVERSATION_DENOISING_SWITCH, listener);
        flowObj.setExecution(this::doSetConversationDenoisingSwitchOnFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingEqMode(int eqMode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_EQ_MODE", eqMode);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_EQ_MODE, LorvevelMessageID.CONVERSATION_DENOISING_EQ_MODE, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingEqModeFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int level, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_PT_GAIN", level);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_PT_GAIN_LEVEL, LorvevelMessageID.CONVERSATION_DENOISING_PT_GAIN_LEVEL, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingPtGainLevelFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setConversationDenoisingNrOffset(int value, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_CONVERSATION_DENOISING_NR_OFFSET", value);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_CONVERSATION_DENOISING_NR_OFFSET, LorvevelMessageID.CONVERSATION_DENOISING_NR_OFFSET, params, listener);
        flowObj.setExecution(this::doSetConversationDenoisingNrOffsetFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "restoreAncUserTriggerCoef-begin");
        // OnAncTurnOn reports.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        sdk.addFlow(flowObj);
        logger.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DL_COMPENSATION_DRC_LEVEL_SETTING", setting);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, params, listener);
        flowObj.setExecution(this::doSetDlHearingCompensationDrcLevelSettingFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting setting, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DL_COMPENSATION_DRC_SWITCH_SETTING", setting);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, params, listener);
        flowObj.setExecution(this::doSetDlHearingCompensationDrcSwitchSettingFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        // New-architecture change flow.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_BIS, LorvevelMessageID.LEAUDIO_BIS_RESET, listener);
        flowObj.setExecution(this::doResetLeAudioBisFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int mode, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_BIS_SCAN_MODE", mode);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SCAN_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, params, listener);
        flowObj.setExecution(this::doScanLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_BIS_BROADCAST_SOURCE", broadcastSource);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SELECT_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, params, listener);
        flowObj.setExecution(this::doSelectLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    /* Gesture Start*/
    @Override
    public final void resetGestureStatus(int clearGesture, @Nullable LorvevelDeviceListener listener) {
        // The clear value is read when the flow runs.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("RESET_GESTURE", clearGesture);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> list, @Nullable LorvevelDeviceListener listener) {
        // Merged with the stored list when the flow runs.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DYNAMIC_LR_GESTURE_LIST", list);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DYNAMIC_LR_GESTURE_STATUS, LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS, params, listener);
        flowObj.setExecution(this::doSetDynamicLRGestureStatusFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setDynamicLRStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("KEY_DYNAMIC_LR_STATUS", status);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, params, listener);
        flowObj.setExecution(this::doSetDynamicLRStatusFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    /**
     * Device filter ids for the 1568 family, the same numbers queryLorvevelFilterAndSetSetting
     * produces, without vivid ids 12-14.
     */
    public class AB1568_ANC_INDEX {
        static final public int ANC_OFF = 0;
        static final public int ANC_FILTER_1 = 1;
        static final public int ANC_FILTER_2 = 2;
        static final public int ANC_FILTER_3 = 3;
        static final public int ANC_FILTER_4 = 4;
        static final public int HYBRID_PASSTHRU_FILTER_1 = 5;
        static final public int HYBRID_PASSTHRU_FILTER_2 = 6;
        static final public int HYBRID_PASSTHRU_FILTER_3 = 7;
        static final public int PASSTHRU_FILTER_1 = 9;
        static final public int PASSTHRU_FILTER_2 = 10;
        static final public int PASSTHRU_FILTER_3 = 11;

        private AB1568_ANC_INDEX() {}
    }

    /**
     * Device filter ids including the vivid range 12-14.
     */
    public class AB158x_ANC_INDEX {
        static final public int ANC_OFF = 0;
        static final public int ANC_FILTER_1 = 1;
        static final public int ANC_FILTER_2 = 2;
        static final public int ANC_FILTER_3 = 3;
        static final public int ANC_FILTER_4 = 4;
        static final public int HYBRID_PASSTHRU_FILTER_1 = 5;
        static final public int HYBRID_PASSTHRU_FILTER_2 = 6;
        static final public int HYBRID_PASSTHRU_FILTER_3 = 7;
        static final public int VIVID_PASSTHRU_FILTER_1 = 12;
        static final public int VIVID_PASSTHRU_FILTER_2 = 13;
        static final public int VIVID_PASSTHRU_FILTER_3 = 14;
        static final public int PASSTHRU_FILTER_1 = 9;
        static final public int PASSTHRU_FILTER_2 = 10;
        static final public int PASSTHRU_FILTER_3 = 11;

        private AB158x_ANC_INDEX() {}
    }
    public LorvevelMmiMgr158x lorvevelMmiMgr;

    @Override
    public final void setEnvironmentDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setEnvironmentDetectionStatus");

        // Old-architecture flow.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void setFindMyBuds(int deviceChannel, int behavior, @Nullable LorvevelDeviceListener deviceListener) {
        // Channel and behaviour are translated when the flow runs.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("DEVICE_CHANNEL", deviceChannel);
        paramMap.put("BEHAVIOR", behavior);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int anc_index, LorvevelFullAdaptiveAncInfo info,
                                               @Nullable LorvevelDeviceListener deviceListener) {
        // Validation and translation happen when the flow runs.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_INDEX", anc_index);
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_MODE", info.getMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE", info.getPowerSavingMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE", info.getActiveRate());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE", info.getPassiveRate());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE", info.getFreezeEngineeringMode());
        paramMap.put("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME", info.getCoefficientUpdateTime());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGameChatMixRatio(int gameToChatMixRation, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setGameChatMixRatio");

        // Range 0-20 is checked when the flow runs.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GAME_CHAT_MIX_RATIO", gameToChatMixRation);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGameMicVolume(int gain_ratio, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setGameMicVolume");

        // Range 0-100 is checked when the flow runs.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GAME_MIC_VOLUME", gain_ratio);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> list,
                                       @Nullable LorvevelDeviceListener deviceListener) {
        // Merged with the stored list when the flow runs.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("GESTURELIST", list);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatInfoActiveSwitchStatus(int groupIndex, int onOff, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_GROUP_INDEX", groupIndex);
        paramMap.put("KEY_GROUP_CHAT_SET_INFO_ACTIVE_SWITCH_ON_OFF", onOff);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_ACTIVE_SWITCH,
                LorvevelMessageID.GROUP_CHAT_SET_INFO_ACTIVE_SWITCH, paramMap, deviceListener);
        flow.setExecution(this::doSetGroupChatInfoActiveSwitchFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatSwitchStatus(int isOn, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_SET_SWITCH", isOn);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_SWITCH,
                LorvevelMessageID.GROUP_CHAT_SWITCH, paramMap, deviceListener);
        flow.setExecution(this::doSetGroupChatSwitchFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> groupChatVolumeSettingList,
                                                 @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_GROUP_CHAT_VOLUME_CONTROL", groupChatVolumeSettingList);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GROUP_CHAT_VOLUME_CONTROL_SETTING,
                LorvevelMessageID.GROUP_CHAT_VOLUME_SETTING, paramMap, deviceListener);
        flow.setExecution(this::doSetGroupChatVolumeControlSettingFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] broadcastCode, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_BROADCAST_CODE", broadcastCode);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_BROADCAST_CODE,
                LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, paramMap, deviceListener);
        flow.setExecution(this::doSetLeAudioBroadcastCodeFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setMultiAIStatus(int multiAI, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setMultiAIStatus-begin");
        HashMap<String, Object> paramaMap = new HashMap<>();
        paramaMap.put("MULTIAI", multiAI);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS,
                paramaMap, deviceListener);
        sdk.addFlow(flow);
        logger5.d(logTag5, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo nvkeyinfo, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramaMap = new HashMap<>();
        paramaMap.put("KEY_NVKEY_RESP_NVID_INFO", nvkeyinfo);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID,
                paramaMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setPairingModeState(int enable, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.e(logTag5, "error = Not Support");
    }

    @Override
    public final void setPureAncGain(double pureAncGain,
                                     @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setPureAncGain-begin");

        // Same sync-mode choice as setAncSetting.
        int ancSyncMode = -1;

        if (sdk.audioFeatureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag5, "use new fw, setSyncMode(2)");
            ancSyncMode = 2;
        }

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("ANC_PASSTHRU_GAIN", pureAncGain);
        paramMap.put("ANC_SYNC_MODE", ancSyncMode);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN,
                paramMap, deviceListener);

        sdk.addFlow(flow);

        logger5.d(logTag5, "function = setPureAncGain-end");
    }

    @Override
    public final void setShareMode(byte onOff, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("SHARE_MODE_ONOFF", onOff);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setSidetoneState(@Nullable LorvevelSidetoneInfo info,
                                       @Nullable LorvevelDeviceListener deviceListener) {
        // info is dereferenced here for logging, so it must be non-null despite the annotation.
        logger5.d(logTag5, "function = setSidetoneStatus: " +
                "isOn: " + info.isOn() + "; level: " + info.getLevel());

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_SIDETONE_INFO", info);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public final void setSmartSwitchStatus(int SmartSwitchState,
                                           @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("SMART_SWITCH_STATUS", SmartSwitchState);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_SOUND_EVENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SOUND_EVENT_DETECTION_STATUS,
                LorvevelMessageID.SOUND_EVENT_DETECTION_STATUS, paramMap, deviceListener);
        flow.setExecution(this::doSetSoundEventDetectionStatusFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public final void setTouchStatus(int touchStatus, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("TOUCH_STATUS", touchStatus);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS,
                paramMap, deviceListener);
        sdk.addFlow(flow);
    }

    @Override
    public void setWindDetectionStatus(int status, @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "function = setWindDetectionStatus");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_WIND_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS,
                paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings ancUserTriggerSettings,
                                          @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "startAncUserTrigger-begin");

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("ANC_USER_TRIGGER_INPUT_PATH",
                ancUserTriggerSettings.getInputPath());
        paramMap.put("ANC_USER_TRIGGER_OUTPUT_PATH",
                ancUserTriggerSettings.getOutputPath());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, paramMap, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(@Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "stopAncUserTrigger-begin");

        // The ANC manager is told to stop right away, before the flow is queued, and its return
        // value is kept in ancUserTriggerStopped. This control's own ANC manager is used.
        ancUserTriggerStopped = getLorvevelAncMgr().stopAncUserTrigger();

        // The flow reports whether the stop call returned true.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "stopAncUserTrigger-end");
    }

    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener deviceListener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.STOP_BIS, LorvevelMessageID.LEAUDIO_STOP_BIS, deviceListener);
        flow.setExecution(this::doStopLeAudioBisFlow);
        flow.setUpdate(this::performChangedResult);

        sdk.addFlow(flow);
    }

    @Override
    public void suspendDsp(boolean isLeft, @Nullable LorvevelDeviceListener deviceListener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("KEY_DSP_SUSPEND_LEFT_ROLE", isLeft);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SUSPEND_DSP, LorvevelMessageID.DSP_SUSPEND,
                paramMap, deviceListener);

        sdk.addFlow(flow);
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings ancUserTriggerSettings,
                                               @Nullable LorvevelDeviceListener deviceListener) {
        logger5.d(logTag5, "updateAncUserTriggerCoef-begin");

        // Thresholds and coefficients are echoed by OnAncTurnOn for this flow.
        HashMap paramMap = new HashMap();
        paramMap.put("LEFT_USER_UNAWARE_THRESHOLD",
                ancUserTriggerSettings.getLeftAncOffset());
        paramMap.put("RIGHT_USER_UNAWARE_THRESHOLD",
                ancUserTriggerSettings.getRightAncOffset());
        paramMap.put("LEFT_USER_TRIGGER_COEF",
                ancUserTriggerSettings.getLeftAncData());
        paramMap.put("RIGHT_USER_TRIGGER_COEF",
                ancUserTriggerSettings.getRightAncData());

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, paramMap, deviceListener);
        sdk.addFlow(flow);

        logger5.d(logTag5, "updateAncUserTriggerCoef-end");
    }

    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg resultObj) {
        logger5.d(logTag5, "function = updateGlobalResult");

        // Only listed message ids are pushed; any other is dropped.
        switch (resultObj.getMsgID()) {
            case TWS_STATUS:
                // TWS status also updates the partner flag here and in the SDK.
                partnerExisting = (boolean) resultObj.getMsgContent();
                sdk.setIsPartnerExisting(partnerExisting);
                logger5.d(logTag5, "variable = mIsPartnerExisting: " + partnerExisting);
                break;
            case ENVIRONMENT_DETECTION_STATUS:
            case TOUCH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ANC_STATUS:
            case SHARE_MODE_STATE:
            case BATTERY_STATUS:
            case WIND_DETECTION_STATUS:
            case WIND_INFO:
            case ADAPTIVE_EQ_INDEX:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case LEAUDIO_BROADCAST_SOURCE:
            case LEAUDIO_SUBGROUP:
            case LEAUDIO_BIG_SYNC:
            case LEAUDIO_BIS_TERMINATED:
            case LEAUDIO_BIG_INFO:
            case GROUP_CHAT_NOTIFY_LIST_INFO:
            case GROUP_CHAT_NOTIFY_GROUP_FULL:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
                break;
            default:
                return;
        }

        logger5.d(logTag5, "result = " + new Gson().toJson(resultObj));
        // Marks the message as a push before global delivery.
        resultObj.setPush(true);
        onGlobalChanged(status, resultObj);
    }

    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg resultObj) {
        logger5.d(logTag5, "function = updateResult");

        logger5.d(logTag5, "result = " + new Gson().toJson(resultObj));

        boolean locked = false;
        try {

            // Same lock handling as performChangedResult.
            if (sdk.flowLock.tryLock() ||
                    sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                locked = true;

                FlowObj runningFlow = sdk.runningFlow;
                if (runningFlow != null) {

                    doCallbackByThread(runningFlow, status, resultObj);

                    // Stops the sealing-test music whenever the sealing-with-music flow gets any
                    // result.
                    if (sdk.runningFlow.getFlowEnum() != null &&
                            sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS_WITH_MUSIC) {
                        stopPlayMusic();
                    }
                }
            }
        } catch (Exception e) {
            logger5.e(e);
        } finally {
            if (locked) sdk.flowLock.unlock();
        }

        // Runs even when delivery was skipped.
        sdk.runNextFlow();
    }
}
