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

/**
 * This class provide device-related function
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {

    public volatile byte currentMode;

    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    public MediaPlayer mediaPlayer = null;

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

    public LorvevelSDK sdk;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    public AbstractHost host;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncMgr ancMgr;
    public LinkParam linkParam;
    public LorvevelConnector connector;
    public String deviceAddress;

    public LorvevelGroupChatVolumeSetting downlinkVolumeSetting;

    public volatile boolean isLeftRole;
    public volatile boolean partnerExisting;
    public volatile int deviceChannel;
    public volatile int behavior;
    public volatile boolean aiPending;
    public volatile int aiIndex;
    public volatile int lastGainValue;
    public boolean active;
    public boolean ancUserTriggerStopped;
    public byte adaptiveEqStatus;
    public byte[] agentPerformanceData;
    public byte[] partnerFilterData;
    public byte[] agentFilterData;
    public int agentAdaptiveEqIndex;
    public int partnerAdaptiveEqIndex;
    public List gestureInfoList;
    public List gestureInfoList2;
    public LorvevelAncSettings ancSettings;
    public byte[] cachedBytes;
    public LorvevelLeAudioGroup leAudioGroup;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;

    public Integer bigSyncId;

    /**
     * Wraps the payload in a message tagged with the flow's own message ID and passes it to the
     * flow's update callback. Returns false when performUpdate reports no result, which is logged
     * and left for the caller to handle.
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

    private boolean performResult(FlowObj flow1, byte statusCode, Object object) {
        boolean result;
        // Only 0 counts as success; every nonzero byte, negative values included, becomes
        // STATUS_FAIL.
        LorvevelStatusCode _status = (statusCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;

        result = performResult(flow1, _status, object);

        return result;
    }

    /**
     * Maps a raw filter id to the ordinal of the matching UI filter. Only ids 0-4 and 9-11 are
     * listed, so 5-8, 12 and above fall through to 0. Callers pass a signed byte, so ids above 127
     * arrive negative and also give 0.
     */
    private int queryCustomFilter(int aud_pass_through_filter) {

        // Unmatched ids return this 0 as it stands, whatever ordinal OFF has.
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
            // This uses the narrow mapping, so ids 5-8 and 12-14 are recorded as 0.
            int filterIdx = queryCustomFilter(status);
            earCanalCompensationInfo.setFilter(filterIdx);
            return;
        }

        logger5.d(logTag5,"function = notifyAncStatus");
        // Outside a running flow the notification is dropped, so ancSettings only changes while
        // some flow is active.
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Gain arrives scaled by 100: 250 becomes 2.5 and -1200 becomes -12.0. Dividing by 100.0
        // keeps the fraction that integer division would lose.
        ancSettings.setAncGain(gain / 100.0);
        // The raw filter id is stored as received; queryCustomFilter() turns it into a UI ordinal
        // when read.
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
        // Same rules as the two-argument form, and the mode is stored as well, but only when a
        // flow other than the compensation query is running.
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

        // Same scaling as the two-argument form: a gain of 50 is stored as 0.5.
        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);
        ancSettings.setAncMode(mode);
    }

    /**
     * Field trial NV notifications are accepted and ignored by this class.
     */
    @Override
    public void notifyFieldTrialRelatedNV(byte status, FieldTrialRelatedNV ftr) {

    }

    /**
     * Maps the stored filter id to a UI ordinal. Unlike the one-argument form this also covers 5-7
     * and 12-14; 8, values above 14 and negative ids give 0.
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
        // The key must keep this exact spelling; a HashMap lookup under any other spelling returns
        // null.
        HashMap<String, Object> flowParams = new HashMap<>();
        flowParams.put("KEY_BIS_PLAY_SBUGROUP", sub_group);

        // Both overloads build the same flow kind and message ID; only the parameter key and the
        // execution step differ.
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS,
                flowParams,
                listener
        );

        flowObj.setExecution(this::doPlayLeAudioBisSubGroupFlow);
        // State code and message are forwarded to performChangedResult unchanged.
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

    @Override
    public void notifyFieldTrialRelatedNV(byte record_id, com.lorvevel.libmmi158x.model.FieldTrialRelatedNV field_trial_related_nv) {

    }

    @Override
    public void playLeAudioBisSubGroup(int subGroupIndex, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> flowParams = new HashMap<>();
        // The index is boxed to an Integer and stored under its own key, distinct from the
        // sub-group key.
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

}
