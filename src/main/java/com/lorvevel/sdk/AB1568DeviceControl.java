/*
 * Adapts the public device-control API to an AB1568 device through a queue of FlowObj requests.
 * Each API method stores its arguments in a parameter map and queues a flow with sdk.addFlow.
 * processFlow later runs that flow, either through the flow's own execution hook or through a do*
 * method that sends commands via mmiMgr, mmiMgr1568 or ancMgr. Replies come back to this same
 * object, which is registered as listener on all three managers, and each callback reads
 * sdk.runningFlow to decide which result to build. Results for the running flow reach its listener
 * on a new thread, followed by sdk.runNextFlow(), while unsolicited device reports go to
 * updateGlobalResult.
 */
package com.lorvevel.sdk;

import android.content.Context;
import androidx.annotation.Nullable;
import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi1568.stage.MmiStage;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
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
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import java.util.Arrays;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.utils.AudioChannel;
import java.nio.charset.StandardCharsets;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;

/**
 * Listens to every manager it creates, which is why it implements the MMI, MMI-1568 and ANC
 * listener interfaces besides LorvevelDeviceControl. Many callbacks return early when
 * sdk.runningFlow is null, because they can only tell what a reply means from the flow that is
 * running.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {

    /**
     * Timer and task for the pending subgroup report. startTimerForSubGroupMetadata sets them when
     * a group arrives and stopTimerForSubGroupMetadata clears them. Before reporting, the task
     * checks that it is still the one held in mTimerTaskForSubGroupMetadata, so only the newest
     * scheduled task can fire the report.
     */
    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;

    /**
     * Also serves as the key under which the constructor registers this object with each of the
     * three managers.
     */
    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();

    public LorvevelSDK sdk;
    /**
     * Holds the agent's target address, not a readable name. The constructor uses it for the host
     * lookup and passes it to every manager.
     */
    public String deviceName;
    public LinkParam linkParam;

    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelAncMgr ancMgr;
    public AbstractHost host;
    public LorvevelConnector connector;
    /**
     * agentDevice comes from the connector and is filled in further by notify callbacks.
     * partnerDevice is built in the constructor and filled by doGetDeviceInfo, OnBattery and
     * partner-role replies.
     */
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    /**
     * Group parsed from a device report that is still waiting for its metadata. callbackPaReport
     * reports it and sets this field back to null.
     */
    public LorvevelLeAudioGroup leAudioGroup;

    /**
     * BIG handle that arrived while a group was pending. It is held until callbackPaReport has
     * reported the group and is then reported after it. Null means nothing is held.
     */
    public Integer bigHandle;

    /**
     * Keys of the per-flow parameter map. The API methods and do* methods below spell the same
     * strings as literals. A key must therefore match character for character in the method that
     * fills the map and in the one that reads it, or the read returns null.
     */
    private final String KEY_DEVICE_NAME = "DEVICE_NAME";
    private final String KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    private final String KEY_BEHAVIOR = "BEHAVIOR";
    private final String KEY_MULTI_AI = "MULTIAI";
    private final String KEY_GESTURE = "GESTURE";
    private final String KEY_GESTURE_LIST = "GESTURELIST";
    private final String KEY_RESET_GESTURE = "RESET_GESTURE";

    private final String ANC_PASSTHRU_FILTER = "ANC_PASSTHRU_FILTER";
    private final String ANC_PASSTHRU_GAIN = "ANC_PASSTHRU_GAIN";
    private final String ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
    private final String ANC_FILTER_MODE = "ANC_FILTER_MODE";
    private final String ANC_SYNC_MODE = "ANC_SYNC_MODE";

    private final String KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
    private final String KEY_AUTO_POWER_OFF_INTERVAL = "AUTO_POWER_OFF_INTERVAL";
    private final String SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";

    private final String SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    private final String RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";

    private final String SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";

    private final String TOUCH_STATUS = "TOUCH_STATUS";
    private final String ADVANCED_PASSTHROUGH_STATUS = "ADVANCED_PASSTHROUGH_STATUS";
    private final String KEY_SIDETONE_INFO = "KEY_SIDETONE_INFO";
    private final String KEY_GAME_CHAT_MIX_RATIO = "KEY_GAME_CHAT_MIX_RATIO";
    private final String KEY_GAME_MIC_VOLUME = "KEY_GAME_MIC_VOLUME";
    private final String KEY_ENVIRONMENT_DETECTION_STATUS = "KEY_ENVIRONMENT_DETECTION_STATUS";
    private final String ANC_USER_TRIGGER_INPUT_PATH = "ANC_USER_TRIGGER_INPUT_PATH";
    private final String ANC_USER_TRIGGER_OUTPUT_PATH = "ANC_USER_TRIGGER_OUTPUT_PATH";
    private final String LEFT_USER_UNAWARE_THRESHOLD = "LEFT_USER_UNAWARE_THRESHOLD";
    private final String RIGHT_USER_UNAWARE_THRESHOLD = "RIGHT_USER_UNAWARE_THRESHOLD";
    private final String LEFT_USER_TRIGGER_COEF = "LEFT_USER_TRIGGER_COEF";
    private final String RIGHT_USER_TRIGGER_COEF = "RIGHT_USER_TRIGGER_COEF";
    private final String EAR_CANAL_COMPENSATION_STATUS = "EAR_CANAL_COMPENSATION_STATUS";
    private final String KEY_ANC_STREAM_STATUS = "KEY_ANC_STREAM_STATUS";

    private final String KEY_BIS_SCAN_MODE = "KEY_BIS_SCAN_MODE";
    private final String KEY_BIS_BROADCAST_SOURCE = "KEY_BIS_BROADCAST_SOURCE";
    private final String KEY_BIS_PLAY_SBUGROUP = "KEY_BIS_PLAY_SBUGROUP";
    private final String KEY_BROADCAST_CODE = "KEY_BROADCAST_CODE";

    public volatile int connectionState = 0;
    public volatile int behavior = 0;
    /**
     * Which side the agent is on, set by notifyAgentIsRight. Gesture parity, sealing sides, the
     * order of the environment-detection noise values and the start of the user trigger all depend
     * on it.
     */
    public volatile boolean agentIsRight = false;
    /**
     * Whether a partner is connected. It is set by notifyPartnerIsExisting and by a TWS_STATUS
     * global update, and processFlow copies it into each flow when that flow starts.
     */
    public volatile boolean partnerExisting = false;
    public volatile boolean syncFlag = false;
    /**
     * AI index last requested by doSetMultiAiStatus. notifyReloadNv reports it once the NV reloads
     * have succeeded.
     */
    public volatile int multiAiIndex = 0;
    /**
     * The agent's AI index from notifyGetVaIndex, kept so that the partner's reply can be compared
     * with it.
     */
    public volatile int agentAiSetting = 0;
    public volatile byte statusByte;
    public boolean optionFlag = false;
    /**
     * Return value of ancMgr.stopAncUserTrigger(). stopAncUserTrigger captures it before queuing
     * its flow, and doStopAncUserTrigger reads it later.
     */
    public boolean ancUserTriggerRunning = false;

    /**
     * Cache shared by the ANC get and set flows. Set flows write the requested values here before
     * sending, device replies overwrite it, and ANC status messages for the running flow report
     * this same object.
     */
    public LorvevelAncSettings  ancSettings = new LorvevelAncSettings();

    /**
     * Ear-canal compensation state that is built up over several callbacks.
     * doGetEarCanalCompensationStatus replaces it, and the set flow edits it in place.
     */
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

    /**
     * Order matters here. agentDevice and deviceName must be set before the host lookup, and host
     * and linkParam must exist before the managers are built, because each manager takes them in
     * its constructor.
     */
    public AB1568DeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        this.agentDevice = connector.getDevice();
        this.deviceName = this.agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.deviceName);
        // The partner starts with only the agent's preferred protocol set; everything else is
        // filled later by flows and replies.
        this.partnerDevice = new LorvevelDevice();
        this.partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LEA connections use a GATT link parameter that also carries the related device
        // MAC. Any other preferred protocol falls back to an SPP link parameter.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            this.linkParam = new GattLinkParam(agentDevice.getTargetAddr());
            ((GattLinkParam) this.linkParam).setRelatedAddress(agentDevice.getRelatedDeviceMAC());
        }
        else {
            this.linkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }

        // All three managers share the host, the link parameter and the sdk handler. Each one is
        // given this object as its listener and is set to stop when a command fails.
        this.mmiMgr = new LorvevelMmiMgr(this.deviceName, this.host, this.linkParam, this.sdk.handler);
        this.mmiMgr.addListener(this.logTag4, this);
        this.mmiMgr.setMgrStopWhenFail(true);

        this.mmiMgr1568 = new LorvevelMmiMgr1568(this.deviceName, this.host, this.linkParam, this.sdk.handler);
        this.mmiMgr1568.addListener(this.logTag4, this);
        this.mmiMgr1568.setMgrStopWhenFail(true);

        this.ancMgr = new LorvevelAncMgr(this.deviceName, this.host, this.linkParam, this.sdk.handler);
        this.ancMgr.addListener(this.logTag4, this);
        this.ancMgr.setMgrStopWhenFail(true);
    }

    @Override
    public void playLeAudioBisSubGroup(int sub_grp_idx, @Nullable LorvevelDeviceListener listener) {

    }

    @Override
    public final LorvevelMmiMgr getLorvevelMmiMgr() {
        return mmiMgr;
    }

    /**
     * Queues a flow that carries its own hooks. processFlow runs doPlayLeAudioBisSubGroupFlow, and
     * the result passes through performChangedResult, so the listener gets onChanged with the
     * subgroup echoed back.
     */
    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, @Nullable LorvevelDeviceListener listener) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_BIS_PLAY_SBUGROUP, subGroup);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS, data, listener);
        flowObj.setExecution(this::doPlayLeAudioBisSubGroupFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }


    /**
     * Hands the result to the flow's own update hook, wrapped in a message that carries the flow's
     * message ID. It returns false when the flow has no hook, that is when performUpdate reports
     * false. This lets onResponseTimeout and onStopped fall back to updateResult for flows that
     * were queued without hooks.
     */
    private boolean performResult(FlowObj flowObj, LorvevelStatusCode status, Object msgContent) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(flowObj.getMsgID());
        lorvevelBaseMsg.setMsgContent(msgContent);

        if (flowObj.performUpdate(status, lorvevelBaseMsg)) {
            return true;
        }
        logger4.i(logTag4, "ResultUpdate is null, it is old architecture flow.");
        return false;
    }

    /**
     * Maps a raw command status to a code. 0x00 becomes STATUS_SUCCESS, and any other byte, such
     * as 0x03, becomes STATUS_FAIL.
     */
    private boolean performResult(FlowObj flowObj, byte status, Object msgContent) {
        return performResult(flowObj, status == 0x00 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msgContent);
    }

        /**
         * Caches the device's ANC state but sends no message. A GET_ANC_SETTINGS flow is answered
         * later by notifyGetPassThruGain, which reads this cache. During
         * GET_EAR_CANAL_COMPENSATION_STATUS only the mapped filter is stored, so that
         * notifyEarCanalCompensationStatus can compare against it.
         */
        @Override
    public void notifyAncStatus(byte status, short gain, byte mode) {
        logger4.d(logTag4, "notifyAncStatus, status = " + status +", gain = " + gain + ", mode = " + mode);
        FlowObj flowObj = sdk.runningFlow;
        if(flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS){
            earCanalCompensationInfo.setFilter(queryCustomFilter(status));
            return;
        }else if (sdk.runningFlow == null){
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // Gain arrives in hundredths, so 250 is stored as 2.5. The filter is kept as the raw
        // device index; queryCustomFilter() maps it to a UI filter when the cache is reported.
        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);
        ancSettings.setAncMode(mode);

    }

    /**
     * Same as the three-argument form, but leaves the cached ANC mode untouched.
     */
    @Override
    public final void notifyAncStatus(byte status, short gain) {
        logger4.d(logTag4, "notifyAncStatus");

        FlowObj flowObj = sdk.runningFlow;

        if(flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS){
            earCanalCompensationInfo.setFilter(queryCustomFilter(status));
            return;
        }

        logger4.d(logTag4, "function = notifyAncStatus" );
        if(sdk.runningFlow == null){
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);

    }

    /**
     * Maps a device filter index to a UI_ANC_FILTER ordinal, for example 10 to PassThrough2. Only
     * 0-4 and 9-11 are mapped; 5-8 and any other value give 0. The position of the default label
     * between the cases has no effect, because a switch jumps by value.
     */
    private int queryCustomFilter(int filterState) {
        int filter = filterState;
        switch(filter) {
            case 0:
                filter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 1:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 2:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 3:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 4:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            default:
                filter = 0;
                break;
            case 9:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 10:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 11:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
        }

        return filter;
    }

    /**
     * Applies the same mapping to the cached device index, but also maps 5-7 to the three hybrid
     * pass-through filters. 8 and unknown values give 0. For the filters both methods handle, this
     * is the inverse of queryLorvevelFilterAndSetSetting.
     */
    public final int queryCustomFilter() {
        int filter = ancSettings.getAncPassthruFilter();
        switch(filter) {
            case 0:
                filter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 1:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 2:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 3:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 4:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 5:
                filter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal();
                break;
            case 6:
                filter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal();
                break;
            case 7:
                filter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal();
                break;
            case 8:
            default:
                filter = 0;
                break;
            case 9:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 10:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 11:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
        }

        return filter;
    }
    /**
     * Sends a LEAUDIO_GET_BIS_STATE stage built on mmiMgr1568. On completion it hands the
     * response's stateType byte, boxed as an Integer, to the flow's update hook, which is
     * performReadResult for flows from getLeAudioBisState. An exception while reading the response
     * becomes a FAIL result instead.
     */
    private void doGetLeAudioBisStateCmd(FlowObj flow) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_GET_BIS_STATE");
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                performResult(flow, status, Integer.valueOf(lorvevelMmiStage.getResponseUInt8("stateType")));
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Sends the subgroup's index as sub_group_idx and echoes the same subgroup object back as the
     * result content. The completion status alone decides between success and failure.
     */
    private void doPlayLeAudioBisSubGroupCmd(FlowObj flow, LorvevelLeAudioSubGroup subGroup) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_PLAY_BIS");
        cmd.setRequestUInt8("sub_group_idx", subGroup.index);
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                performResult(flow, status, subGroup);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Reports a Boolean that is true only when the completion status is 0x00. The same status also
     * decides the result code.
     */
    private void doResetLeAudioBisCmd(FlowObj flow) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_BIS_RESET");
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            boolean result = (status == 0x00);
            try {
                performResult(flow, status, result);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * The mode is narrowed to one byte for the command, so 256 would be sent as 0. The int as
     * given is still what is echoed back as the result.
     */
    private void doScanLeAudioBroadcastSourceBisCmd(FlowObj flow, int scanMode) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SCAN_BROADCAST_SOURCE");
        cmd.setRequestUInt8("scan_mode", (byte) scanMode);
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                performResult(flow, status, scanMode);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Writes the address bytes in reverse order, so getAddr()[5] goes out as source_bd_addr_0.
     * genBisBroadcastSource reversed the six address bytes when parsing, so a source taken from a
     * scan report goes back out in its wire order. getAddr() must hold six bytes, or the indexing
     * throws before the command is sent.
     */
    private void doSelectLeAudioBroadcastSourceCmd(FlowObj flow, LorvevelLeAudioBroadcastSource broadcastSource) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SELECT_BROADCAST_SOURCE");
        cmd.setRequestUInt8("source_bd_addr_0", broadcastSource.getAddr()[5]);
        cmd.setRequestUInt8("source_bd_addr_1", broadcastSource.getAddr()[4]);
        cmd.setRequestUInt8("source_bd_addr_2", broadcastSource.getAddr()[3]);
        cmd.setRequestUInt8("source_bd_addr_3", broadcastSource.getAddr()[2]);
        cmd.setRequestUInt8("source_bd_addr_4", broadcastSource.getAddr()[1]);
        cmd.setRequestUInt8("source_bd_addr_5", broadcastSource.getAddr()[0]);
        cmd.setRequestUInt8("source_addr_type", broadcastSource.getAddrType());
        cmd.setRequestUInt8("source_adv_sid", broadcastSource.getAdvertisingSid());
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                performResult(flow, status, broadcastSource);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Sends the code unchanged in the data field and echoes the same array back as the result.
     */
    private void doSetLeAudioBroadcastCodeCmd(FlowObj flow, byte[] broadcastCode) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SET_BROADCAST_CODE");
        cmd.setRequestArray("data", broadcastCode);
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                performResult(flow, status, broadcastCode);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Like the reset command, the result is true only for status 0x00.
     */
    private void doStopLeAudioBisCmd(FlowObj flow) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_STOP_BIS");
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            boolean result = (status == 0x00);
            try {
                performResult(flow, status, result);
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    /**
     * Static bridge so that the timer task can reach the private report method.
     */
    public static void invokeCallbackPaReport(AB1568DeviceControl control) {
        control.callbackPaReport();
    }

    /**
     * Takes the pending group and clears the field first, so a later metadata report or timer
     * finds nothing left to report. The group is pushed as LEAUDIO_SUBGROUP even when it is null.
     * Any held BIG handle follows it as LEAUDIO_BIG_SYNC, so listeners see the group before the
     * handle.
     */
    private void callbackPaReport() {
        LorvevelLeAudioGroup subgroup = this.leAudioGroup;
        this.leAudioGroup = null;

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);
        lorvevelBaseMsg.setMsgContent(subgroup);
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
        updateGlobalResult(status, lorvevelBaseMsg);

        if (bigHandle != null) {
            int big_handle = bigHandle;
            bigHandle = null;

            LorvevelBaseMsg lorvevelBaseMsgBig = new LorvevelBaseMsg();
            lorvevelBaseMsgBig.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            lorvevelBaseMsgBig.setMsgContent(big_handle);
            updateGlobalResult(status, lorvevelBaseMsgBig);
        }
    }

    /**
     * Runs onGlobalRead and then the flow listener's onRead on a new thread. Listener code
     * therefore runs off the caller's thread, and that thread never takes flowLock.
     */
    private void performReadCallbackByThread(FlowObj flowObj, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalRead(status, msg);
                logger4.d(logTag4, "state = updateOnRead: " + flowObj.getFlowEnum());
                if (flowObj.getListener() != null) {
                    flowObj.getListener().onRead(status, msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Changed-result counterpart of performReadCallbackByThread: it calls onGlobalChanged and then
     * the listener's onChanged, on a new thread.
     */
    private void performChangedCallbackByThread(FlowObj flowObj, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalChanged(status, msg);
                logger4.d(logTag4, "state = updateOnChanged: " + flowObj.getFlowEnum());
                if (flowObj.getListener() != null) {
                    flowObj.getListener().onChanged(status, msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Update hook for the set-style LE Audio flows. It takes flowLock at once if the lock is free,
     * otherwise it waits up to 3000 ms. It then delivers to whichever flow is in sdk.runningFlow
     * at that moment. sdk.runNextFlow() is called afterwards even when the lock was never obtained
     * or no flow was running.
     */
    private void performChangedResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger4.d(logTag4, "function = performChangedResult");
        logger4.d(logTag4, "result = " + new Gson().toJson(msg));
        boolean locked = false;
        try {
            // The plain tryLock() avoids any wait when the lock is free. The timed tryLock can
            // throw InterruptedException, which the catch below logs.
            locked = sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (locked) {
                FlowObj flowObj = sdk.runningFlow;
                if (flowObj != null) {
                    performChangedCallbackByThread(flowObj, status, msg);
                }
            }
        } catch (Exception e) {
            logger4.e(e);
        } finally {
            if (locked) {
                sdk.flowLock.unlock();
            }
        }
        sdk.runNextFlow();
    }
    /**
     * Last filter or pass-through byte, written by OnAncTurnOn and OnPassThrough.
     */
    public volatile byte mStatusByte;
    public String mLogTag = "AB1568DeviceControl";
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    /**
     * Find-me channel and behavior cached by OnRespSuccess when a find-me command succeeds.
     * doGetFindMyBuds answers from these without asking the device, so both read 0 until a set has
     * succeeded.
     */
    public volatile int mDeviceChannel;
    public volatile int mBehavior;
    public LorvevelAncMgr mAncMgr;

    /**
     * Logs only: no flow is queued and the callback is not called. The same holds for every method
     * below that logs Not Support.
     */
    @Override
    public void deleteGroupChatInfo(int deviceChannel, @Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    @Override
    public void createGroupChatInfo(int deviceChannel, LorvevelGroupChatContextInfo groupInfo, @Nullable LorvevelDeviceListener callback) {
        mLogger.e(mLogTag, "Not Support");
    }

    /**
     * Read-result hook used by getLeAudioBisState. It has the same locking and sdk.runNextFlow()
     * handling as performChangedResult, but the listener gets onRead.
     */
    private void performReadResult(LorvevelStatusCode code, LorvevelBaseMsg result) {
        mLogger.d(mLogTag, "function = performReadResult");
        mLogger.d(mLogTag, "result = " + new Gson().toJson(result));
        boolean locked = false;
        try {
            locked = sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000L, TimeUnit.MILLISECONDS);
            if (locked) {
                FlowObj executingFlow = sdk.runningFlow;
                if (executingFlow != null){
                    performReadCallbackByThread(executingFlow,  code, result);
                }

            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (locked) {
                sdk.flowLock.unlock();
            }
        }
        sdk.runNextFlow();
    }

    /**
     * Fires 500 ms after a group report when no metadata has come. It locks the outer instance,
     * the same monitor the 8705 and 8714 branches of notifyUpdateDeviceData use, and reports only
     * if it is still the current task. stopTimerForSubGroupMetadata nulls that field, so a task
     * that was stopped after it started waiting does nothing.
     */
    public class TimerTaskForSubGroupMetadata extends TimerTask{
        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            synchronized (AB1568DeviceControl.this) {
                if (mTimerTaskForSubGroupMetadata == this) {
                    invokeCallbackPaReport(AB1568DeviceControl.this);
                }
            }
        }
    }

    /**
     * Cancels the previous timer first, so at most one group report is pending at a time. Each
     * call creates a new Timer, which means a new timer thread.
     */
    private void startTimerForSubGroupMetadata(){
        stopTimerForSubGroupMetadata();
        mTimerForSubGroupMetadata = new Timer();
        mTimerTaskForSubGroupMetadata = new TimerTaskForSubGroupMetadata();
        mTimerForSubGroupMetadata.schedule(mTimerTaskForSubGroupMetadata, 500);
    }
    /**
     * Cancelling the Timer ends its thread. Nulling both fields also makes a task that is already
     * running see that it is no longer current.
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
     * Copies gesture and action ids into the library's gesture type, keeping their order. A null
     * list throws.
     */
    public final List ConvertToGestureInfo(List<LorvevelGestureSettings> settings) {
        List<LorvevelGestureInfo> gestureInfo = new ArrayList<>();
        for (int i = 0; i < settings.size(); i++) {
            gestureInfo.add(new LorvevelGestureInfo(settings.get(i).getGestureId(), settings.get(i).getActionId()
            ));
        }

        return gestureInfo;
    }

    /**
     * Reverse of ConvertToGestureInfo, used to build the API result messages.
     */
    public final List ConvertToGestureSettings(List<LorvevelGestureInfo> gestureInfo) {
        List<LorvevelGestureSettings> settings = new ArrayList<>();
        for (int i = 0; i < gestureInfo.size(); i++) {
            settings.add(new LorvevelGestureSettings(gestureInfo.get(i).getGestureId(), gestureInfo.get(i).getActionId()
            ));
        }

        return settings;
    }

    /**
     * True when every gesture id lies on the agent's side: even ids when the agent is right, odd
     * ids when it is left. With the agent on the right, [2, 4] gives true and [2, 3] gives false,
     * and an empty list gives true. doSetGestureStatus uses this to allow a set when no partner
     * exists.
     */
    public final boolean IsSetGestureToExistChannel(List<LorvevelGestureInfo> gestureInfo) {
        if (agentIsRight) {
            for (int i = 0; i < gestureInfo.size(); i++) {
                if (gestureInfo.get(i).getGestureId() % 2 == 1)
                    return false;
            }
            return true;
        } else {
            for (int i = 0; i < gestureInfo.size(); i++) {
                if (gestureInfo.get(i).getGestureId() % 2 == 0)
                    return false;
            }
            return true;
        }
    }

    /**
     * Reports the cached mAncSettings only when the running flow is a set-ANC flow whose
     * ANC_PASSTHRU_FILTER parameter is 0. Any other running flow is left alone.
     */
    @Override
    public final void OnAncTurnOff(byte status) {

        FlowObj executingFlow = sdk.runningFlow;

        if (executingFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        // The parameter compared here is the UI filter from setAncSetting, read as an Integer, so
        // a UI filter of 0 is the case that finishes here. Other set flows finish in
        // notifySetAncPassThruGain or in OnRespSuccess.
        if (executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS
                && ((Integer) executingFlow.getParameter().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(list);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
        }
    }

    /**
     * Finishes three kinds of flow whose last device reply is an ANC-on. Restoring the
     * user-trigger coefficients reports status 1. Updating them reports status 0 with the
     * requested values echoed back from the flow parameters. Setting ear-canal compensation
     * reports the chosen filter. For any other flow it only records the filter byte.
     */
    @Override
    public final void OnAncTurnOn(byte filter) {
        mLogger.d(mLogTag, "OnAncTurnOn");

        FlowObj executingFlow = sdk.runningFlow;

        if (executingFlow != null &&
                executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF
        ) {
            LorvevelAncUserTriggerSettings ancStatusMsg = new LorvevelAncUserTriggerSettings();

            ancStatusMsg.setStatus(1);
            // The filter index comes from the static state of AncUserTriggerUtils, not from this
            // callback's argument.
            ancStatusMsg.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);

            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            result.setMsgContent(ancStatusMsg);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        } else if (executingFlow != null &&
                executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings ancStatusMsg = new LorvevelAncUserTriggerSettings();

            ancStatusMsg.setStatus(0);
            ancStatusMsg.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            ancStatusMsg.setLeftAncOffset((Integer) sdk.runningFlow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
            ancStatusMsg.setRightAncOffset((Integer) sdk.runningFlow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
            ancStatusMsg.setLeftAncData((byte[]) sdk.runningFlow.getParameter().get("LEFT_USER_TRIGGER_COEF"));
            ancStatusMsg.setRightAncData((byte[]) sdk.runningFlow.getParameter().get("RIGHT_USER_TRIGGER_COEF"));

            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            result.setMsgContent(ancStatusMsg);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        } else if (executingFlow != null && executingFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg result = new LorvevelBaseMsg();
            result.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);

            int compensationFilter;
            // Chooses between the two filters stored earlier by notifyEarCanalCompensationStatus.
            // The on/off value was copied from the caller's request by
            // doSetEarCanalCompensationStatus.
            if(earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                compensationFilter = earCanalCompensationInfo.getEarCanalCompensationFilter();
            }else{
                compensationFilter = earCanalCompensationInfo.getDefaultFilter();
            }
            earCanalCompensationInfo.setFilter(compensationFilter);
            result.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, result);

            return;
        }

        // For a SET_ANC_SETTINGS flow with a nonzero filter nothing is reported here. That flow
        // completes in notifySetAncPassThruGain, or in OnRespSuccess when the setting is saved.
        mStatusByte = filter;

        if (sdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Every reply updates the stored level, but only the last expected reply builds a message, and
     * only a GET_BATTERY_INFO flow gets one. Without a partner the agent's reply is the last, and
     * the partner's level is set to 0xFF before reporting. With agent level 80 the message
     * therefore carries master 80 and a slave level taken from the 0xFF just stored.
     */
    @Override
    public final void OnBattery(byte role, byte level) {
        mLogger.d(mLogTag, "function = OnBattery: role: " + role + "; level: " + level);

        if (sdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        // Report only once no further battery level is expected: a partner report,
        // or an agent report when no partner exists.
        boolean action = false;
        if (role == AgentPartnerEnum.AGENT.getId()) {
            // Uses the partner flag that processFlow copied into the flow. doGetBatteryInfo used
            // the same flag to decide whether to ask the partner, so both sides agree on how many
            // replies to expect.
            action = !sdk.runningFlow.isPartnerExisting();
        } else if (role == AgentPartnerEnum.PARTNER.getId()) {
            action = true;
        }

        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (action) {
                partnerDevice.setBatteryInfo((byte) 0xFF);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }

        if (!action) {
            return;
        }

        LorvevelBaseMsg callbackMsg = null;
        switch (sdk.runningFlow.getFlowEnum()) {
            case GET_BATTERY_INFO:
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
                batteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

                LorvevelBaseMsg batteryInfoMsg = new LorvevelBaseMsg();
                batteryInfoMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                batteryInfoMsg.setMsgContent(batteryInfo);
                callbackMsg = batteryInfoMsg;
                break;
        }
        if (callbackMsg != null) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, callbackMsg);
        }
    }

    /**
     * Reports nothing. A find-me flow completes when OnRespSuccess sees the MmiStageFindMe
     * success.
     */
    @Override
    public final void OnFindMeState(byte status) {
        mLogger.d(mLogTag, "function = OnFindMeState");
        if (sdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

    }

    /**
     * Only records the status byte; no message is sent.
     */
    @Override
    public final void OnPassThrough(byte status) {
        mStatusByte = status;

        if (sdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Tells which command succeeded by the simple class name of its stage. The find-me branch
     * finishes SET_FIND_MY_BUDS and caches the channel and behavior that doGetFindMyBuds later
     * returns. It reads DEVICE_CHANNEL and BEHAVIOR from whatever flow is running, so that flow
     * must carry both.
     */
    @Override
    public final void OnRespSuccess(String s) {
        if (sdk.runningFlow == null) {
            mLogger.d(mLogTag, "state = mRunningFlow is null");
            return;
        }

        if (s.equals(MmiStageFindMe.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo findMeInfo = new LorvevelMyBudsInfo();
            if (sdk.runningFlow != null) {
                mDeviceChannel = (int) sdk.runningFlow.getParameter().get("DEVICE_CHANNEL");
                mBehavior = (int) sdk.runningFlow.getParameter().get("BEHAVIOR");
                findMeInfo.setTargetDeviceChannel(mDeviceChannel);
                findMeInfo.setBehavior(mBehavior);
            }

            LorvevelMyBudsMsg callbackMsg = new LorvevelMyBudsMsg(findMeInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, callbackMsg);
            return;
        } else if (!partnerExisting && s.equals(MmiStageSetClassicDeviceName.class.getSimpleName())) {
            // The plain stage finishes the flow only when no partner exists, and the relay stage
            // only when one does; a success of the other kind is ignored. Both report the name
            // taken from the flow parameters.
            mLogger.d(mLogTag, "state = OnRespSuccess - SetClassicDeviceName");
            LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
            resultMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (sdk.runningFlow != null) {
                resultMsg.setMsgContent((String) sdk.runningFlow.getParameter().get("DEVICE_NAME"));
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, resultMsg);
            return;
        } else if (partnerExisting && s.equals(MmiStageSetClassicDeviceNameRelay.class.getSimpleName())) {
            mLogger.d(mLogTag, "state = OnRespSuccess - SetClassicDeviceNameRelay");
            LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
            resultMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (sdk.runningFlow != null) {
                resultMsg.setMsgContent((String) sdk.runningFlow.getParameter().get("DEVICE_NAME"));
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, resultMsg);
            return;
        } else if (s.equals(MmiStage_WriteNV.class.getSimpleName())) {
            // An NV write success finishes SET_ANC_SETTINGS on the save path, where
            // notifySetAncPassThruGain held back its report.
            mLogger.d(mLogTag, "state = OnRespSuccess - MmiStage_WriteNV");
            switch (sdk.runningFlow.getFlowEnum()) {
                case SET_ANC_SETTINGS:
                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    list.add(ancSettings);

                    LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);

                    break;
            }

        }
    }

    /**
     * Copies partnerExisting into the flow before anything else, so the flow works with the value
     * it had at start. Flows queued with an execution hook run that hook and return. The rest are
     * dispatched by enum. Every path returns true, including enums with no case, which send
     * nothing.
     */
    @Override
    public final boolean processFlow(FlowObj executingFlowObj) {
        mLogger.d(mLogTag, "function = execFlow");
        mLogger.d(mLogTag, "execFlow: " + executingFlowObj.getFlowEnum());

        executingFlowObj.setPartnerExisting(partnerExisting);
        mLogger.d(mLogTag, "variable = " + new Gson().toJson(executingFlowObj));

        if(executingFlowObj.performExecution()){
            return true;
        }else{
            mLogger.i(mLogTag, "FlowExecution is null, it is old architecture flow.");
        }


        switch (executingFlowObj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(executingFlowObj);
                return true;
            case GET_ANC_SETTINGS:
                doGetAncSettings(executingFlowObj);
                return true;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(executingFlowObj);
                return true;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(executingFlowObj);
                return true;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(executingFlowObj);
                return true;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(executingFlowObj);
                return true;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(executingFlowObj);
                return true;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(executingFlowObj);
                return true;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(executingFlowObj);
                return true;
            case GET_SEALING_STATUS:
                doGetSealingStatus(executingFlowObj);
                return true;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(executingFlowObj);
                return true;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(executingFlowObj);
                return true;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(executingFlowObj);
                return true;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(executingFlowObj);
                return true;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(executingFlowObj);
                return true;
            case GET_SIDETONE_STATUS:
                doGetSidetoneStatus(executingFlowObj);
                return true;
            case GET_GAME_CHAT_MIX_RATIO:
                doGetGameChatMixRatio(executingFlowObj);
                return true;
            case GET_GAME_MIC_VOLUME:
                doGetGameMicVolume(executingFlowObj);
                return true;
            case GET_ADVANCED_PASSTHROUGH_STATUS:
                doGetAdvancedPassthroughStatus(executingFlowObj);
                return true;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(executingFlowObj);
                return true;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(executingFlowObj);
                return true;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                doGetEarCanalCompensationStatus(executingFlowObj);
                return true;
            case SET_DEVICE_NAME:
                doSetDeviceName(executingFlowObj);
                return true;
            case SET_ANC_SETTINGS:
                doSetAncSettings(executingFlowObj);
                return true;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(executingFlowObj);
                return true;
            case SET_AUTO_POWER_OFF_STATUS:
                doSetAutoPowerOffStatus(executingFlowObj);
                return true;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(executingFlowObj);
                return true;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(executingFlowObj);
                return true;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(executingFlowObj);
                return true;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(executingFlowObj);
                return true;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(executingFlowObj);
                return true;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(executingFlowObj);
                return true;
            case SET_SHARE_MODE:
                doSetShareMode(executingFlowObj);
                return true;
            case SET_SIDETONE_STATUS:
                doSetSidetoneStatus(executingFlowObj);
                return true;
            case SET_GAME_CHAT_MIX_RATIO:
                doSetGameChatMixRatio(executingFlowObj);
                return true;
            case SET_GAME_MIC_VOLUME:
                doSetGameMicVolume(executingFlowObj);
                return true;
            case SET_ADVANCED_PASSTHROUGH_STATUS:
                doSetAdvancedPassthroughStatus(executingFlowObj);
                return true;
            case START_ANC_USER_TRIGGER:
                doStartAncUserTrigger(executingFlowObj);

                return true;
            case STOP_ANC_USER_TRIGGER:
                doStopAncUserTrigger(executingFlowObj);

                return true;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                doRestoreAncUserTriggerCoef(executingFlowObj);

                return true;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                doUpdateAncUserTriggerCoef(executingFlowObj);

                return true;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(executingFlowObj);

                return true;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                doSetEarCanalCompensationStatus(executingFlowObj);

                return true;
        }

        return true;
    }

    /**
     * Sorts the running flow's enum into read style or changed style. Read style calls
     * onGlobalRead and then the listener's onRead; changed style calls onGlobalChanged and then
     * onChanged. Enums in neither list, such as the LE Audio ones that use their own hooks, get no
     * callback. Listener exceptions are caught and logged on the new thread.
     */
    public final void doCallbackByThread(FlowObj flowObj, LorvevelStatusCode code, LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flowObj.getFlowEnum()) {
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
                            onGlobalRead(code, msg);
                            logger4.d(logTag4, "state = updateOnRead: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onRead(code, msg);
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
                            onGlobalChanged(code, msg);
                            logger4.d(logTag4, "state = updateOnChanged: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onChanged(code, msg);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    logger4.e(ex);
                }
            }
        }).start();
    }

    public final void doGetAdvancedPassthroughStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAdvancedPassthroughStatus-begin");
        mmiMgr1568.getAdvancedPassthroughStatus();
        logger4.d(logTag4, "function = doGetAdvancedPassthroughStatus-end");
    }

    /**
     * Sends two requests in order. The ANC status reply fills the cache, and the pass-through gain
     * reply, handled in notifyGetPassThruGain, builds and reports the message from that cache.
     */
    public final void doGetAncSettings(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAncSettings-begin");
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();
        logger4.d(logTag4, "function = doGetAncSettings-end");
    }

    public final void doGetAutoPlayPauseStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAutoPlayPauseStatus-begin");
        mmiMgr1568.getAutoPlayPauseStatus();
        logger4.d(logTag4, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doGetAutoPowerOffStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetAutoPowerOffStatus-begin");
        mmiMgr1568.getAutoPowerOffStatus();
        logger4.d(logTag4, "function = doGetAutoPowerOffStatus-end");
    }

    /**
     * Asks the partner only when the flow says one exists, which matches how many replies
     * OnBattery waits for.
     */
    public final void doGetBatteryInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetBatteryInfo-begin");
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        if (flowObj.isPartnerExisting()) {
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }
        logger4.d(logTag4, "function = doGetBatteryInfo-end");
    }

    /**
     * Roles and connectability are set at once from partnerExisting. Names, firmware versions and
     * firmware info arrive later through notify callbacks. The flow completes on the last
     * firmware-info reply: the agent's when it is alone, otherwise the partner's. The partner is
     * given the agent's target address as its MAC.
     */
    public final void doGetDeviceInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetDeviceInfo-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mmiMgr.getFwInfo(AgentPartnerEnum.AGENT);
        if (partnerExisting) {
            mmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger4.d(logTag4, "function = doGetDeviceInfo-end");
    }

    /**
     * Starts from a fresh info object so nothing carries over from an earlier flow. The filter
     * stored by notifyAncStatus and the status from notifyEarCanalCompensationStatus fill it, and
     * notifyEarCanalCompensationStatus then reports it.
     */
    public final void doGetEarCanalCompensationStatus(FlowObj flowObj) {
        logger4.d(logTag4, "doGetEarCanalCompensationStatus-begin");
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        ancMgr.getEarCanalCompensationStatus(true);
        logger4.d(logTag4, "doGetEarCanalCompensationStatus-end");
    }

    /**
     * The status request goes first. A nonzero status fails the flow in
     * notifyEnvironmentDetectionStatus, while a zero status waits for
     * notifyEnvironmentDetectionInfo to report.
     */
    public final void doGetEnvironmentDetectionInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetEnvironmentDetectionInfo-begin");
        ancMgr.getEnvironmentDetectionStatus();
        ancMgr.getEnvironmentDetectionInfo();
        logger4.d(logTag4, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doGetEnvironmentDetectionStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetEnvironmentDetectionStatus-begin");
        ancMgr.getEnvironmentDetectionStatus();
        logger4.d(logTag4, "function = doGetEnvironmentDetectionStatus-end");
    }

    /**
     * This answers from the cached mDeviceChannel and mBehavior without a device request, and
     * reports success right away.
     */
    public final void doGetFindMyBuds(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(mDeviceChannel);
        myBudsInfo.setBehavior(mBehavior);
        LorvevelMyBudsMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger4.d(logTag4, "function = doGetFindMyBuds-end");
    }

    public final void doGetGameChatMixRatio(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGameChatMixRatio-begin");
        mmiMgr1568.getGameChatMixRatio();
        logger4.d(logTag4, "function = doGetGameChatMixRatio-end");
    }

    public final void doGetGameMicVolume(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGameMicVolume-begin");
        mmiMgr1568.getGameMicVolume();
        logger4.d(logTag4, "function = doGetGameMicVolume-end");
    }

    /**
     * Clears the static got-gesture list first, so notifyGetKeyMap sees only what this request
     * returns. That list is shared through KeyActionInfo with the set and reset flows, which merge
     * against it.
     */
    public final void doGetGestureStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetGestureStatus-begin");
        KeyActionInfo.clearGotGestureSetting();
        logger4.d(logTag4, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr.getKeyMap(true,partnerExisting);
        logger4.d(logTag4, "function = doGetGestureStatus-end");
    }

    public final void doGetLeAudioBisStateFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doGetLeAudioBisState-begin");
        doGetLeAudioBisStateCmd(flowObj);
        logger4.d(logTag4, "doGetLeAudioBisState-end");
    }

    /**
     * On earbuds this query needs both sides, so without a partner the flow is cancelled; any
     * other device type goes ahead. cancelFlow reports through updateResult, which also calls
     * sdk.runNextFlow().
     */
    public final void doGetMultiAiStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetMultiAiStatus-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if(!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = doGetMultiAiStatus: " + reason);
                logger4.d(logTag4, "function = doGetMultiAiStatus-end");
                return;
            }
        }
        mmiMgr.getVaIndex(true, partnerExisting);
        logger4.d(logTag4, "function = doGetMultiAiStatus-end");
    }

    /**
     * Answered from sdk.fotaStatus without a device request, once the partner check passes.
     */
    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetRunningOTAInfo-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if(!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = doGetRunningOTAInfo: " + reason);
                logger4.d(logTag4, "function = doGetRunningOTAInfo-end");
                return;
            }
        }
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(otaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        logger4.d(logTag4, "function = doGetRunningOTAInfo-end");
    }

    /**
     * Needs a partner and a device type other than headset. Only then is a leakage detection
     * started; its result arrives in notifyLeakageDetectionStatus.
     */
    public final void doGetSealingStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSealingStatus-begin");
        if (!partnerExisting) {
            String reason = "Please check both of earbuds exist.";
            logger4.d(logTag4, "error = doGetSealingStatus: " + reason);
            cancelFlow(flowObj, reason);
            return;
        } else {
            if (sdk.getDeviceType() == DeviceType.HEADSET) {
                String reason = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
                logger4.d(logTag4, "error = doGetSealingStatus: " + reason);
                cancelFlow(flowObj, reason);
                return;
            } else {
                mmiMgr.doLeakageDetection(true);
            }
        }
        logger4.d(logTag4, "function = doGetSealingStatus-end");
    }

    public final void doGetShareModeState(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetShareModeState-begin");
        mmiMgr1568.getShareModeState();
        logger4.d(logTag4, "function = doGetShareModeState-end");
    }

    /**
     * Order matters here. notifySidetoneState only caches the on/off value and notifySidetoneLevel
     * reports both, so the state reply must come first.
     */
    public final void doGetSidetoneStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSidetoneStatus-begin");
        mmiMgr1568.getSidetoneState();
        mmiMgr1568.getSidetoneLevel();
        logger4.d(logTag4, "function = doGetSidetoneStatus-end");
    }

    public final void doGetSmartSwitchStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetSmartSwitchStatus-begin");
        mmiMgr.getGameModeState();
        logger4.d(logTag4, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetTouchStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetTouchStatus-begin");
        mmiMgr1568.getTouchStatus();
        logger4.d(logTag4, "function = doGetTouchStatus-end");
    }

    /**
     * notifyPartnerIsExisting finishes this flow with the partner flag.
     */
    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doGetTwsConnectStatus-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger4.d(logTag4, "function = doGetTwsConnectStatus-end");
    }

    /**
     * Reads the subgroup that playLeAudioBisSubGroup put in the parameter map.
     */
    public final void doPlayLeAudioBisSubGroupFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup currentSubGroup = (LorvevelLeAudioSubGroup) flowObj.getParameter().get("KEY_BIS_PLAY_SBUGROUP");
        doPlayLeAudioBisSubGroupCmd(flowObj, currentSubGroup);
        logger4.d(logTag4, "doPlayLeAudioBisSubGroup-end");
    }

    /**
     * For 255 the list to write is cleared. For any other value the side is chosen by parity: 254
     * drops entries with even ids, and every other value, 253 included, drops odd ids. The
     * remaining got entries are then written. With got ids {1,2,3,4} and 254, {1,3} are written.
     * Resetting the partner's side when no partner exists cancels the flow.
     */
    public final void doResetGestureStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doResetGestureStatus-begin");
        int RESET_GESTURE_ID_PARAM = (int) flowObj.getParameter().get("RESET_GESTURE");
        // 255 resets all gestures; 253 and 254 reset the gestures of one side only
        if (RESET_GESTURE_ID_PARAM == 255) {
            KeyActionInfo.clearToSetGestureSetting();
        } else {
            logger4.d(logTag4, "variable = mIsAgentRight: " + agentIsRight);
            // The partner's side is the odd ids when the agent is right (253) and the even ids
            // when it is left (254).
            if ((!partnerExisting && agentIsRight && RESET_GESTURE_ID_PARAM == 253)
                    || (!partnerExisting && !agentIsRight && RESET_GESTURE_ID_PARAM == 254)) {
                String reason = "ResetGestureInfo to partner; but partner does not exist.";
                logger4.d(logTag4, "error = flowObj: " + reason);
                cancelFlow(flowObj, reason);
                return;
            }
            int targetChannelId = (RESET_GESTURE_ID_PARAM == 254) ? 0 : 1;
            logger4.d(logTag4, "variable = Reset gesture ID: " + RESET_GESTURE_ID_PARAM);
            logger4.d(logTag4, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
            List<LorvevelGestureInfo> gestureInfoList = new ArrayList<>();
            for (int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
                if (KeyActionInfo.getGotGestureSetting().get(i).getGestureId() % 2 != targetChannelId) {
                    gestureInfoList.add(KeyActionInfo.getGotGestureSetting().get(i));
                }
            }
            KeyActionInfo.setToSetGestureSetting(gestureInfoList);
        }
        logger4.d(logTag4, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger4.d(logTag4, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr.setKeyMap(true,partnerExisting);
        logger4.d(logTag4, "function = doResetGestureStatus-end");
    }

    public final void doResetLeAudioBisFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doResetLeAudioBis-begin");
        doResetLeAudioBisCmd(flowObj);
        logger4.d(logTag4, "doResetLeAudioBis-end");
    }

    /**
     * Completion comes in the restore branch of OnAncTurnOn.
     */
    public final void doRestoreAncUserTriggerCoef(FlowObj flowObj) {
        logger4.d(logTag4, "doRestoreAncUserTriggerCoef-begin");
        ancMgr.updateAncUserTriggerResultAsFactory(partnerExisting);
        logger4.d(logTag4, "doRestoreAncUserTriggerCoef-end");
    }

    public final void doScanLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doScanLeAudioBroadcastSource-begin");
        // The int cast requires the map to hold an Integer, which is what
        // scanLeAudioBroadcastSource stores.
        int mode = (int) flowObj.getParameter().get("KEY_BIS_SCAN_MODE");
        doScanLeAudioBroadcastSourceBisCmd(flowObj, mode);
        logger4.d(logTag4, "doScanLeAudioBroadcastSource-end");
    }


    public final void doSelectLeAudioBroadcastSourceFlow(FlowObj flowObj) {
        logger4.d(logTag4, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource broadcastSource = (LorvevelLeAudioBroadcastSource) flowObj.getParameter().get("KEY_BIS_BROADCAST_SOURCE");
        doSelectLeAudioBroadcastSourceCmd(flowObj, broadcastSource);
        logger4.d(logTag4, "doSelectLeAudioBroadcastSource-end");
    }

    /**
     * The byte cast of a map value works only if a Byte was stored; any other boxed type throws
     * ClassCastException. The response comes back through notifyCustomResp.
     */
    public final void doSendCustomCommand(FlowObj flowObj){
        byte[] command = (byte[]) flowObj.getParameter().get("SEND_CUSTOM_CMD");
        byte cmdType = (byte)flowObj.getParameter().get("RESP_CUSTOM_TYPE");
        mmiMgr.sendCustomCommand(command, cmdType);
    }

    /**
     * Only 0 and 1 send a command. Any other value sends nothing, so no reply for the flow arrives
     * from here.
     */
    public final void doSetAdvancedPassthroughStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAdvancedPassthroughStatus-begin");
        int ADVANCED_PASSTHROUGH_STATUS_PARAM = (int) flowObj.getParameter().get("ADVANCED_PASSTHROUGH_STATUS");
        if (ADVANCED_PASSTHROUGH_STATUS_PARAM == 0x00) {
            mmiMgr1568.setAdvancedPassthroughStatus(false);
        } else if (ADVANCED_PASSTHROUGH_STATUS_PARAM == 0x01) {
            mmiMgr1568.setAdvancedPassthroughStatus(true);
        }
        logger4.d(logTag4, "function = doSetAdvancedPassthroughStatus-end");
    }

    /**
     * queryLorvevelFilterAndSetSetting first turns the UI filter into a device index and caches
     * the gain. Index 0 turns ANC off, and the flow completes in OnAncTurnOff when the requested
     * UI filter is 0. Otherwise, when saving, the current ANC NV block is read, ANC is turned on,
     * the gain is sent in hundredths, and the cached settings are written back to NV. Without
     * saving, the flow completes in notifySetAncPassThruGain.
     */
    public final void doSetAncSettings(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAncSettings-begin");
        int ANC_PASSTHRU_FILTER_PARAM = (int) flowObj.getParameter().get("ANC_PASSTHRU_FILTER");
        double ANC_PASSTHRU_GAIN_PARAM = (double) flowObj.getParameter().get("ANC_PASSTHRU_GAIN");
        boolean ANC_SAVE_OR_NOT_PARAM = (boolean) flowObj.getParameter().get("ANC_SAVE_OR_NOT");
        int ANC_FILTER_MODE_PARAM = (int) flowObj.getParameter().get("ANC_FILTER_MODE");
        int ANC_SYNC_MODE_PARAM = (int) flowObj.getParameter().get("ANC_SYNC_MODE");
        ancSettings.setSaveOrNot(ANC_SAVE_OR_NOT_PARAM);
        ancSettings.setAncMode(ANC_FILTER_MODE_PARAM);
        int ancFilter = queryLorvevelFilterAndSetSetting(ANC_PASSTHRU_FILTER_PARAM, ANC_PASSTHRU_GAIN_PARAM);
        // -1 stays -1 as a byte; other values are narrowed, so 258 becomes 2.
        byte ANC_SYNC_MODE = (ANC_SYNC_MODE_PARAM == -1) ? (byte)-1 : (byte) ANC_SYNC_MODE_PARAM;
        // filter 0 means ANC off
        if (ancFilter == 0) {
            mmiMgr.turnAncOff(ANC_SYNC_MODE);
            return;
        } else {
            if (ANC_SAVE_OR_NOT_PARAM) {
                readAncNV();
            }
            mmiMgr.turnAncOn((byte) ancFilter, (byte) ANC_FILTER_MODE_PARAM, ANC_SYNC_MODE);
            // Gain goes out in hundredths and is truncated: 1.25 becomes 125 and 1.999 becomes
            // 199.
            mmiMgr.setAncPassThruGain((short) (ANC_PASSTHRU_GAIN_PARAM * 100.0), ANC_SYNC_MODE, false);
            if (ANC_SAVE_OR_NOT_PARAM) {
                saveAncSettingToNv();
            }
        }
        logger4.d(logTag4, "function = doSetAncSettings-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAutoPlayPauseStatus-begin");
        boolean AUTO_PAUSE_ONOFF_PARAM = (boolean) flowObj.getParameter().get("AUTO_PAUSE_ONOFF");
        mmiMgr1568.setAutoPlayPauseStatus(AUTO_PAUSE_ONOFF_PARAM);
        logger4.d(logTag4, "function = doSetAutoPlayPauseStatus-end");
    }

    /**
     * The API value is in minutes and the command takes seconds, so 5 becomes 300 with the timer
     * on. 0 or a negative value turns it off. notifyAutoPowerOffStatus divides by 60 on the way
     * back.
     */
    public final void doSetAutoPowerOffStatus(FlowObj flowObj) {
        logger4.d(logTag4, "function = doSetAutoPowerOffStatus-begin");
        int AUTO_POWER_OFF_INTERVAL_PARAM = (int) (flowObj.getParameter().get("AUTO_POWER_OFF_INTERVAL")) * 60;
        boolean cmdOnOff = AUTO_POWER_OFF_INTERVAL_PARAM > 0;
        mmiMgr1568.setAutoPowerOffStatus(cmdOnOff, AUTO_POWER_OFF_INTERVAL_PARAM);
        logger4.d(logTag4, "function = doSetAutoPowerOffStatus-end");
    }

    /**
     * Earbuds without a partner cancel the flow. The partner flag passed on also decides which
     * stage success OnRespSuccess accepts.
     */
    public final void doSetDeviceName(FlowObj flowObj) {
        logger4.d(logTag4, "function = setDeviceName-begin");
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (!partnerExisting) {
                String reason = "Partner is not found.";
                cancelFlow(flowObj, reason);
                logger4.d(logTag4, "error = setDeviceName: " + reason);
                logger4.d(logTag4, "function = setDeviceName-end");
                return;
            }
        }
        String DEVICE_NAME_PARAM = (String)flowObj.getParameter().get("DEVICE_NAME");
        mmiMgr.setClassicDeviceName(DEVICE_NAME_PARAM, partnerExisting);
        logger4.d(logTag4, "function = setDeviceName-end");
    }
  public volatile boolean mIsMultiAiUpdated;

  /**
   * Queued without hooks, so processFlow runs doGetAutoPlayPauseStatus, and notifyIrOnOff answers
   * with a Boolean.
   */
  @Override
  public final void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener l) {
    logger4.d(logTag4, "function = getAutoPlayPauseStatus");

    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS,
            LorvevelMessageID.AUTO_PAUSE, l);

    sdk.addFlow(flowObj);
  }

  /**
   * Answered by notifyGetPassThruGain after the two requests made by doGetAncSettings.
   */
  @Override
  public final void getAncSetting(@Nullable LorvevelDeviceListener l) {
    logger4.d(logTag4, "function = getAncSetting-begin");

    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, l);

    sdk.addFlow(flowObj);
    logger4.d(logTag4, "function = getAncSetting-end");
  }

  /**
   * Answered by notifyAdvancedPassthroughOnOff with the on/off value as an int.
   */
  @Override
  public final void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener l) {
    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADVANCED_PASSTHROUGH_STATUS,
            LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, l);

    sdk.addFlow(flowObj);
  }

  @Override
  public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener l) {

    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener l) {

    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAudioFeatureCapability(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  /**
   * Exposes the ANC manager; stopAncUserTrigger reaches it through the sdk's current control.
   */
  public final LorvevelAncMgr getLorvevelAncMgr() {
    return ancMgr;
  }

  public final LorvevelMmiMgr1568 getLorvevelMmiMgr1568() {
    return mmiMgr1568;
  }

  /**
   * Only 0 and 1 send a command; the reply comes through notifyEnvironmentDetectionStatus.
   */
  public final void doSetEnvironmentDetectionStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetEnvironmentDetectionStatus-begin");
    int setval = (int) flowObj.getParameter().get("KEY_ENVIRONMENT_DETECTION_STATUS");
    if (setval == 0) {
      ancMgr.setEnvironmentDetectionStatus(false);
    } else if (setval == 1) {
      ancMgr.setEnvironmentDetectionStatus(true);
    }
    logger4.d(logTag4, "function = doSetEnvironmentDetectionStatus-end");
  }

  /**
   * Packs the four values from the flow into the library's settings type. The update branch of
   * OnAncTurnOn echoes the same values back.
   */
  public final void doUpdateAncUserTriggerCoef(FlowObj flowObj) {
    logger4.d(logTag4, "doUpdateAncUserTriggerCoef-begin");

    AncUserTriggerSettings settings = new AncUserTriggerSettings();
    settings.setLeftAncOffset((Integer) flowObj.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
    settings.setRightAncOffset((Integer) flowObj.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
    settings.setLeftAncData((byte[]) flowObj.getParameter().get("LEFT_USER_TRIGGER_COEF"));
    settings.setRightAncData((byte[]) flowObj.getParameter().get("RIGHT_USER_TRIGGER_COEF"));
    ancMgr.updateAncUserTriggerCoef(partnerExisting, settings);

    logger4.d(logTag4, "doUpdateAncUserTriggerCoef-end");
  }

  /**
   * Runs its checks in order, and each failure cancels the flow. First comes a partner check when
   * ancMgr requires one, which reads sdk.isPartnerExisting() rather than this object's field. Then
   * the static AncUserTriggerUtils is initialised with both paths. Last, the parameter file is
   * checked: 1 and 2 are errors and any other value proceeds. Only then is the trigger started,
   * and notifyAncUserTriggerResult reports its outcome.
   */
  public final void doStartAncUserTrigger(FlowObj flowObj) {
    logger4.d(logTag4, "doStartAncUserTrigger-begin");

    String input_Path = (String) flowObj.getParameter().get("ANC_USER_TRIGGER_INPUT_PATH");
    String output_Path = (String) flowObj.getParameter().get("ANC_USER_TRIGGER_OUTPUT_PATH");

    if (getLorvevelAncMgr().checkPartnerStatusBeforeAncUserTrigger()) {
      if (!sdk.isPartnerExisting()) {
        String fail_msg = "ANC user trigger init fail, please check partner is connected.";

        logger4.d(logTag4, "StartAncUserTrigger: " + fail_msg);
        cancelFlow(flowObj, fail_msg);
        return;
      }
    }

    // AncUserTriggerUtils keeps its state in static fields. gAncUserTriggerErrorMsg explains a
    // failed init, and gAncUserTriggerFilterIndex is read later by OnAncTurnOn.
    boolean isAncInit = AncUserTriggerUtils.init(input_Path, output_Path);

    if (!isAncInit) {
      String fail_msg = "ANC user trigger init fail, " + AncUserTriggerUtils.gAncUserTriggerErrorMsg;

      logger4.d(logTag4, "StartAncUserTrigger: " + fail_msg);
      cancelFlow(flowObj, fail_msg);
      return;
    }

    int lib_version = AncUserTriggerUtils.getLibVersion();
    logger4.d(logTag4, "lib_version = " + lib_version);

    int check_file_status = AncUserTriggerUtils.checkInputParaFile();
    logger4.d(logTag4, "check_file_status = " + check_file_status);

    if (check_file_status == 1) {
      String fail_msg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
      cancelFlow(flowObj, fail_msg);
      return;
    }
    else if (check_file_status == 2) {
      String fail_msg = "ANC user trigger init fail, version error in ut_para.txt file.";
      cancelFlow(flowObj, fail_msg);
      return;
    }

    ancMgr.startAncUserTrigger(partnerExisting, agentIsRight);

    logger4.d(logTag4, "doStartAncUserTrigger-end");
  }

  /**
   * Reports the stop result captured when stopAncUserTrigger was called, not the state at the time
   * this flow runs. A false result cancels the flow.
   */
  public final void doStopAncUserTrigger(FlowObj flowObj) {
    logger4.d(logTag4, "doStopAncUserTrigger-begin");

    LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
    baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
    if (ancUserTriggerRunning) {
      baseMsg.setMsgContent(true);
      updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    } else {
      cancelFlow(flowObj, "ANC user trigger isn't running.");
    }

    logger4.d(logTag4, "doStopAncUserTrigger-end");
  }

  public final void doSetLeAudioBroadcastCodeFlow(FlowObj flowObj) {
    logger4.d(logTag4,"doSetLeAudioBroadcastCode-begin");
    byte[] data = (byte[]) flowObj.getParameter().get("KEY_BROADCAST_CODE");

    doSetLeAudioBroadcastCodeCmd(flowObj,data);

    logger4.d(logTag4,"doSetLeAudioBroadcastCode-end");
  }

  public final void doStopLeAudioBisFlow(FlowObj flowObj) {
    logger4.d(logTag4,"doStopLeAudioBis-begin");

    doStopLeAudioBisCmd(flowObj);

    logger4.d(logTag4,"doStopLeAudioBis-end");
  }
  /**
   * The API uses 1 for off and 2 for on, and other values send nothing. Replies map back the same
   * way: notifyGameModeState adds 1 to the device state, so a device state of 0 reports 1.
   */
  public final void doSetSmartSwitchStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetSmartSwitchStatus-begin");
    int setval = (int) flowObj.getParameter().get("SMART_SWITCH_STATUS");
    if (setval == 1) {
      mmiMgr.setGameModeState(false);
    } else if (setval == 2) {
      mmiMgr.setGameModeState(true);
    }
    logger4.d(logTag4, "function = doSetSmartSwitchStatus-end");
  }

  /**
   * The index is stored before the partner check, so it changes even when the flow is cancelled.
   * partnerNvReloaded is reset so that notifyReloadNv waits for this request's partner reload.
   */
  public final void doSetMultiAiStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetMultiAiStatus-begin");

    multiAiIndex = (int) flowObj.getParameter().get("MULTIAI");
    logger4.d(logTag4, "variable = Ai index: " + multiAiIndex);

    if (sdk.getDeviceType() == DeviceType.EARBUDS) {
      if (!partnerExisting) {
        cancelFlow(flowObj, "Partner is not found.");
        logger4.d(logTag4, "error = doSetMultiAiStatus: " + "Partner is not found.");
        logger4.d(logTag4, "function = doSetMultiAiStatus-end");
        return;
      }
    }

    mIsMultiAiUpdated = false;
    partnerNvReloaded = false;
    mmiMgr.setVaIndex((byte) multiAiIndex, partnerExisting);

    logger4.d(logTag4, "function = doSetMultiAiStatus-end");
  }

  /**
   * Takes only the on/off value from the caller and then queries the device.
   * notifyEarCanalCompensationStatus decides whether the request can be applied and sets the
   * filter, and OnAncTurnOn reports.
   */
  public final void doSetEarCanalCompensationStatus(FlowObj flowObj) {
    logger4.d(logTag4, "doSetEarCanalCompensationStatus-begin");
    earCanalCompensationInfo.setEarCanalCompensationOnOff(
            ((LorvevelEarCanalCompensationInfo) flowObj.getParameter().get("EAR_CANAL_COMPENSATION_STATUS")).getEarCanalCompensationOnOff());
    ancMgr.getEarCanalCompensationStatus(false);
    logger4.d(logTag4, "doSetEarCanalCompensationStatus-end");
  }

  public final void doSetShareMode(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetShareMode-begin");
    byte setval = (byte) flowObj.getParameter().get("SHARE_MODE_ONOFF");
    mmiMgr1568.setShareMode(setval);
    logger4.d(logTag4, "function = doSetShareMode-end");
  }

  public final void doSetTouchStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetTouchStatus-begin");
    int setval = (int) flowObj.getParameter().get("TOUCH_STATUS");
    if (setval == 0) {
      mmiMgr1568.setTouchStatus(false);
    } else if (setval == 1) {
      mmiMgr1568.setTouchStatus(true);
    }
    logger4.d(logTag4, "function = doSetTouchStatus-end");
  }

  /**
   * Translates the API's channel and behavior into three bytes for findMe. Channel 0 or 3 gives
   * partner 2, channel 1 gives 1, and anything else gives 0. Behavior 1 gives agent 0 and second
   * byte 1, behavior 2 gives 1 and 0, behavior 3 gives 1 and 1, and anything else gives 0 and 0.
   * Channel 1 with behavior 3 sends findMe(1, 1, 1).
   */
  public final void doSetFindMyBuds(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetFindMyBuds-begin");
    int mode = (int) flowObj.getParameter().get("DEVICE_CHANNEL");
    int behavior = (int) flowObj.getParameter().get("BEHAVIOR");
    int agent = 0;
    int partner = 0;
    int behavior2 = 0;
    switch (mode) {
      case 0:
        partner = 2;
        break;
      case 1:
        partner = 1;
        break;
      case 3:
        partner = 2;
        break;
      default:
        partner = 0;
    }

    switch (behavior) {
      case 1:
        agent = 0;
        behavior2 = 1;
        break;
      case 2:
        agent = 1;
        behavior2 = 0;
        break;
      case 3:
        agent = 1;
        behavior2 = 1;
        break;
      default:
        agent = 0;
        behavior2 = 0;
    }

    mmiMgr.findMe((byte) agent, (byte) behavior2, (byte) partner);

    logger4.d(logTag4, "function = doSetFindMyBuds-end");
  }

  /**
   * Sends two commands, state then level; notifySidetoneLevel reports the combined result.
   */
  public final void doSetSidetoneStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetSidetoneStatus-begin");

    LorvevelSidetoneInfo SidetoneSettings = (LorvevelSidetoneInfo) flowObj.getParameter().get("KEY_SIDETONE_INFO");

    mmiMgr1568.setSidetoneState(SidetoneSettings.isOn());
    mmiMgr1568.setSidetoneLevel(SidetoneSettings.getLevel());
    logger4.d(logTag4, "function = doSetSidetoneStatus-end");
  }

  /**
   * Builds the list to write from the request. When allowed, it then adds each got entry whose id
   * the request does not mention, so unspecified gestures keep their current action. With got
   * {1:a, 2:b} and request {2:c}, {2:c, 1:a} is written. notifyReloadNv completes the flow and
   * makes the written list the new got list.
   */
  public final void doSetGestureStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGestureStatus-begin");

    List<LorvevelGestureSettings> lorvevelGestureList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("GESTURELIST");
    logger4.d(logTag4, "state = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(lorvevelGestureList)));
    logger4.d(logTag4, "state = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

    KeyActionInfo.setToSetGestureSetting(ConvertToGestureInfo(lorvevelGestureList));
    // A partner is enough on its own. Without one, every requested entry must be on the agent's
    // side.
    if (partnerExisting || IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {

      for (int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
        boolean found = false;

        for (int j = 0; j < lorvevelGestureList.size(); j++) {
          if (lorvevelGestureList.get(j).getGestureId() == KeyActionInfo.getGotGestureSetting().get(i).getGestureId()) {
            found = true;
            break;
          }
        }

        if (!found) {
          KeyActionInfo.addToSetGestureSetting(KeyActionInfo.getGotGestureSetting().get(i));
        }
      }
    } else {
      logger4.d(logTag4, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
      cancelFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");

      return;
    }

    logger4.d(logTag4, "state = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
    logger4.d(logTag4, "state = mIsPartnerExisting: " + partnerExisting);

    mmiMgr.setKeyMap(true, partnerExisting);

    logger4.d(logTag4, "function = doSetGestureStatus-end");
  }

  public final void doSetGameChatMixRatio(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGameChatMixRatio-begin");
    Integer setval = (Integer) flowObj.getParameter().get("KEY_GAME_CHAT_MIX_RATIO");
    // Accepts 0 to 20 inclusive. A value such as 21 or -1 cancels the flow, with the value in the
    // message.
    if (setval > 20 || setval < 0) {
      String error = String.format("SetGameChatMixRatio: invalid value = %d.", setval);
      logger4.d(logTag4, "error = " + error);
      cancelFlow(flowObj, error);
      return;
    } else {
      mmiMgr1568.setGameChatMixRatio(setval);
    }

    logger4.d(logTag4, "function = doSetGameChatMixRatio-end");
  }

  public final void doSetGameMicVolume(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGameMicVolume-begin");
    Integer setval = (Integer) flowObj.getParameter().get("KEY_GAME_MIC_VOLUME");
    // Accepts 0 to 100 inclusive; anything else cancels the flow with the value in the message.
    if (setval > 100 || setval < 0) {
      String error = String.format("SetGameMicVolume: invalid value = %d.", setval);
      logger4.d(logTag4, "error = " + error);
      cancelFlow(flowObj, error);
      return;
    } else {
      mmiMgr1568.setGameMicVolume(setval);
    }

    logger4.d(logTag4, "function = doSetGameMicVolume-end");
  }

  /**
   * Reads a scan report at fixed offsets. Byte 6 is the scan status, 7 the address type, and 8-13
   * the address, reversed so that addr[0] is byte 13. Byte 14 is the advertising SID, 15 the RSSI
   * and 16 the data length, and the data runs from 17 to the end of the array. A report that is
   * too short stops at the failing read and returns the fields set so far.
   */
  public final LorvevelLeAudioBroadcastSource genBisBroadcastSource(byte[] response) {
    LorvevelLeAudioBroadcastSource source = new LorvevelLeAudioBroadcastSource();

    try {
      byte scanStatus = response[6];
      byte addrType = response[7];
      byte[] addr = Arrays.copyOfRange(response, 8, 14);
      reverse(addr);

      source.scanStatus = scanStatus;
      logger4.d(logTag4, "scanStatus= " + source.scanStatus);

      source.addrType = addrType;
      logger4.d(logTag4, "addrType= " + source.addrType);

      source.addr = addr;
      source.addrStr = Converter.byte2HexStr(addr,":");
      logger4.d(logTag4, "addrStr= " + source.addrStr);

      source.advertisingSid = response[14];
      logger4.d(logTag4, "advertisingSid= " + source.advertisingSid);

      source.rssi = response[15];
      logger4.d(logTag4, "rssi= " + source.rssi);

      byte dataLen = response[16];
      logger4.d(logTag4, "data length= " + dataLen);

      // dataLen is a signed byte and only decides whether data is parsed; the data taken still
      // runs to the end of the response. A length byte of 0x80 or more reads as negative and gives
      // a null pbpInfo.
      if (dataLen > 0) {
        byte[] data = Arrays.copyOfRange(response, 17, response.length);

        logger4.d(logTag4, "data= " + Converter.byte2HexStr(data));

        source.pbpInfo = getPBPInfo(data);
      } else {
        source.pbpInfo = null;
      }
    } catch (Exception e) {
      logger4.e(e);
    }
    return source;
  }

  /**
   * Walks a group report from byte 6: the sync status, the subgroup count, then for each subgroup
   * an index byte, a 5-byte codec id and a length-prefixed codec configuration. Next comes a
   * length byte; when it is nonzero, a BIS count follows, then for each BIS an index and
   * length-prefixed data. If an index read runs past the end, the exception is logged and the
   * group comes back with unfilled slots left null.
   */
  public final LorvevelLeAudioGroup genBisGroup(byte[] response) {
    LorvevelLeAudioGroup group = new LorvevelLeAudioGroup();

    try {
      group.syncStatus = response[6];
      byte subGroupCount = response[7];

      int offset = 8;
      LorvevelLeAudioSubGroup[] subGroups = new LorvevelLeAudioSubGroup[subGroupCount];
      group.subGroups = subGroups;
      for (int i = 0; i < subGroupCount; i++) {
        LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
        subGroup.index = response[offset];
        offset += 1;

        subGroup.codecId = Arrays.copyOfRange(response, offset, offset + 5);
        offset += 5;

        byte channelCodecDataLen = response[offset];
        offset += 1;
        if (channelCodecDataLen > 0) {
          byte[] channelCodecData = Arrays.copyOfRange(response, offset, offset + channelCodecDataLen);
          offset += channelCodecDataLen;
          subGroup.codecConfig = genBisCodecConfig(channelCodecData);
        }

        byte channelDataLen = response[offset];
        offset += 1;
        if (channelDataLen > 0) {
          byte bisInfoCount = response[offset];
          offset += 1;

          LorvevelLeAudioSubGroupBisInfo[] bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisInfoCount];
          subGroup.bisInfos = bisInfos;
          for (int j = 0; j < bisInfoCount; j++) {
            LorvevelLeAudioSubGroupBisInfo bisInfo = new LorvevelLeAudioSubGroupBisInfo();
            bisInfo.index = response[offset];
            offset += 1;

            byte channelDataSpecificByteLen = response[offset];
            offset += 1;
            if (channelDataSpecificByteLen > 0) {
              byte[] channelCodecData = Arrays.copyOfRange(response, offset,
                      offset + channelDataSpecificByteLen);
              offset += channelDataSpecificByteLen;
              bisInfo.channelCodecData = channelCodecData;
            }
            bisInfos[j] = bisInfo;
          }
        }
        subGroups[i] = subGroup;
      }
    } catch (Exception e) {
      logger4.e(e);
    }
    return group;
  }

  /**
   * Walks length-type-value entries, but sizes each value by its type rather than by the length
   * byte. Types 1 and 2 take one byte and type 4 takes two; any other type ends the walk. Input
   * {02,01,08, 02,02,01} gives samplingRate 8 and frameDuration 1. For type 4, the second value
   * byte is passed to bytesToU16 first.
   */
  public final LorvevelCodecConfig genBisCodecConfig(byte[] codecConfig) {
    LorvevelCodecConfig config = new LorvevelCodecConfig();

    int index = 0;
    byte tmpLength = codecConfig[index];
    byte tmpType = codecConfig[index + 1];
    index += 2;
    while (index < codecConfig.length) {
      byte[] val = null;
      switch (tmpType) {
        case 1: { // sampling rate
          val = Arrays.copyOfRange(codecConfig, index, index + 1);
          index = index + 1;
          config.samplingRate = val[0];
          break;
        }
        case 2: { // frame duration
          val = Arrays.copyOfRange(codecConfig, index, index + 1);
          index = index + 1;
          config.frameDuration = val[0];
          break;
        }
        case 4: { // frame size
          val = Arrays.copyOfRange(codecConfig, index, index + 2);
          index = index + 2;
          int frameSize = Converter.bytesToU16(val[1], val[0]);
          config.frameSize = frameSize;
          break;
        }

        // Pushes the index past the end so the loop stops; val stays null, so no further entry
        // header is read.
        default:
          index += codecConfig.length;
      }

      if (val != null) {
        if (index < codecConfig.length) {
          tmpLength = codecConfig[index];
          tmpType = codecConfig[index + 1];
          index += 2;
        }
      }
    }
    return config;
  }

  /**
   * The row count is byte 7 read unsigned, so 0-255. Rows start at byte 8, each holding a subgroup
   * index, a row length and that many LTV bytes. If the array ends before a row's two header
   * bytes, the rows parsed so far are returned. Row {00, 04, 03, 02, 01, 00} gives subgroup 0 with
   * type 2 mapped to {01, 00}. A repeated type keeps its last value.
   */
  public final LorvevelLeAudioMetadata[] genMetadata(byte[] response) {
    int rowCount = response.length > 7 ? (response[7] & 0xFF) : 0;
    LorvevelLeAudioMetadata[] metadata = new LorvevelLeAudioMetadata[rowCount];

    int offset = 8;
    for (int i = 0; i < rowCount; i++) {
      if (offset + 2 > response.length) {
        return Arrays.copyOf(metadata, i);
      }
      byte subGroupIndex = response[offset];
      int rowLen = response[offset + 1] & 0xFF;
      offset += 2;
      HashMap<Integer, byte[]> ltv = new HashMap<>();
      if (rowLen > 0) {
        // A row that claims more bytes than remain is cut off at the end of the response.
        int rowEnd = Math.min(offset + rowLen, response.length);
        byte[] rowLtv = Arrays.copyOfRange(response, offset, rowEnd);
        offset = rowEnd;
        int j = 0;
        while (j + 1 < rowLtv.length) {
          int l = rowLtv[j] & 0xFF;
          byte t = rowLtv[j + 1];
          j += 2;

          // the length byte counts the type byte as well
          if (l < 1) {
            break;
          }
          // With l = 3 the two bytes after the type form the value; a value that would run past
          // the row is cut short at the row's end.
          int vEnd = Math.min(j + l - 1, rowLtv.length);
          byte[] v = Arrays.copyOfRange(rowLtv, j, vEnd);
          j = vEnd;

          ltv.put((int) t, v);
          logger4.d(logTag4, "L= " + l);
          logger4.d(logTag4, "T= " + Converter.byte2HexStr(t));
          logger4.d(logTag4, "V= " + Converter.byte2HexStr(v));
        }
      }

      LorvevelLeAudioMetadata air_LeAudioMetadata = new LorvevelLeAudioMetadata(subGroupIndex, ltv);
      metadata[i] = air_LeAudioMetadata;
    }
    return metadata;
  }

  /**
   * Builds the 12-byte block that is written to NV. Byte 0 is 1 when the device filter index is
   * nonzero, byte 1 holds that index, and bytes 2-3 stay 0. Bytes 4-5 carry the ANC gain and bytes
   * 6-7 the pass-through gain, both in hundredths. Bytes 8-11 carry the ANC mode. A gain of 1.5 is
   * written as 150, and the double-to-short cast truncates.
   */
  public final byte[] generateWriteBackAncData() {
    byte[] data = new byte[12];
    int passFBerrorFilterValue = ancSettings.getAncPassthruFilter();
    double passFBerrorGainValue = ancSettings.getAncGain();
    double passFBerrorPtGainValue = ancSettings.getPassthruGain();
    int ancMode = ancSettings.getAncMode();

    if (passFBerrorFilterValue != 0) {
      data[0] = (byte) 1;
    } else {
      data[0] = (byte) 0;
    }
    data[1] = (byte) passFBerrorFilterValue;
    byte[] bytes_temp;
    bytes_temp = Converter.shortToBytes((short) (passFBerrorGainValue * 100));
    data[4] = bytes_temp[0];
    data[5] = bytes_temp[1];
    bytes_temp = Converter.shortToBytes((short) (passFBerrorPtGainValue * 100));
    data[6] = bytes_temp[0];
    data[7] = bytes_temp[1];
    bytes_temp = Converter.intToByteArray(ancMode);
    data[8] = bytes_temp[0];
    data[9] = bytes_temp[1];
    data[10] = bytes_temp[2];
    data[11] = bytes_temp[3];
    return data;
  }

    /**
     * Answered by notifyFwInfo with one device, or two when a partner exists.
     */
    @Override
    public final void getDeviceInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Answered by OnBattery once the last expected level arrives.
     */
    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Answered in minutes by notifyAutoPowerOffStatus.
     */
    @Override
    public final void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getAutoPowerOffStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getDynamicLRGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not support");
    }

    /**
     * Answered from the cached find-me values without a device request.
     */
    @Override
    public final void getFindMyBuds(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * The channel and behavior stay in the flow so that OnRespSuccess can cache them for
     * getFindMyBuds.
     */
    @Override
    public final void setFindMyBuds(int deviceChannel, int behavior, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("DEVICE_CHANNEL", deviceChannel);
        paramMap.put("BEHAVIOR", behavior);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, paramMap, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Reaches only flows that were queued with an update hook, and returns false otherwise so the
     * caller can fall back to updateResult. The content is the reason prefixed with FAIL: .
     */
    public final boolean failResult(FlowObj mFlowObj, String content) {
        return performResult(mFlowObj, LorvevelStatusCode.STATUS_FAIL, "FAIL: " + content);
    }

    public final boolean timeoutResult(FlowObj mFlowObj, String content) {
        return performResult(mFlowObj, LorvevelStatusCode.STATUS_TIMEOUT, "TIMEOUT: " + content);
    }

    /**
     * The raw NV block comes back through notifyReadAncNv and is stored in ancSettings.
     */
    public final void readAncNV() {
        logger4.d(logTag4, "function = readAncNV");
        mmiMgr1568.getAncData();
    }

    /**
     * Turns an environment-detection status byte into the text sent with a FAIL result; codes
     * outside 1-4 give unknown error.
     */
    public final String getEDErrorMsg(byte errCode) {
        switch (errCode) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
        }
        return "unknown error";
    }

    @Override
    public void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    /**
     * The flow's message ID is ANC_USER_TRIGGER_STATUS, so a timeout or stop message carries that
     * ID. A successful report carries EAR_CANAL_COMPENSATION_STATUS instead.
     */
    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener) {

        logger4.d(logTag4, "getEarCanalCompensationStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);

        sdk.addFlow(flowObj);
        logger4.d(logTag4, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getEnvironmentDetectionInfo");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO,
                LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);

        sdk.addFlow(flowObj);
    }

    /**
     * Answered by notifyEnvironmentDetectionStatus with the value as an int, or an error text on
     * failure.
     */
    @Override
    public final void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getEnvironmentDetectionStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);

        sdk.addFlow(flowObj);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int mode, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Answered by notifyGameChatMixRatio with the ratio as an int.
     */
    @Override
    public void getGameChatMixRatio(@Nullable final LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getGameChatMixRatio");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getGameMicVolume(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getGameMicVolume");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Formats a list for the logs. A null or empty list gives null, and [1→5, 2→6] gives
     * <GestureID,ActionID> <1,5> <2,6> with a trailing space.
     */
    public final String getGestureInfoListString(List<LorvevelGestureInfo> infoList) {
        if ((infoList == null) || (infoList.size() == 0)) {
            return "null";
        }
        String str = "";
        str += "<GestureID,ActionID> ";
        for (LorvevelGestureInfo info : infoList) {
            str += "<";
            str += info.getGestureId();
            str += ",";
            str += info.getActionId();
            str += "> ";
        }
        return str;
    }

    /**
     * gestureId 255 asks for all gestures, 254 for the even ids, 253 for the odd ids, and any
     * other value for that one id; notifyGetKeyMap applies the choice.
     */
    @Override
    public final void getGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("GESTURE", gestureId);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getGroupChatContextInfo(int index, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Queued with hooks: doGetLeAudioBisStateFlow runs it, and performReadResult delivers the
     * state to onRead.
     */
    @Override
    public void getLeAudioBisState(final @Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, listener);
        flowObj.setExecution((FlowObj pendingFlow) -> this.doGetLeAudioBisStateFlow(pendingFlow));
        flowObj.setUpdate((LorvevelStatusCode statusCode, LorvevelBaseMsg statusMsg) -> this.performReadResult(statusCode, statusMsg));
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getLinkHistory(@Nullable LorvevelDeviceListener listener) {

        logger4.e(logTag4, "error = Not Support");
    }

    /**
     * Answered by notifyGetVaIndex; when a partner exists, both sides must report the same index.
     */
    @Override
    public final void getMultiAIStatus(@Nullable LorvevelDeviceListener listener) {

        logger4.d(logTag4, "function = getMultiAIStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        sdk.addFlow(flowObj);
        logger4.d(logTag4, "function = getMultiAIStatus-end");
    }

    @Override
    public void getNvkeyInfo(boolean isAgent, short nvkeyId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Parses length-type-value records. The length byte counts the type byte plus the value, so a
     * record takes length + 1 bytes. Null or fewer than two bytes returns an empty LorvevelPBPInfo.
     * A bad length stops the walk and keeps the fields already set. Example: {0x06, 0x16, 0x52,
     * 0x18, 0x11, 0x22, 0x33} gives one record with a 5-byte value and id {0x33, 0x22, 0x11}.
     */
    public final LorvevelPBPInfo getPBPInfo(byte[] data) {
        LorvevelPBPInfo pbpInfo = new LorvevelPBPInfo();
        if (data == null || data.length < 2) {
            return pbpInfo;
        }
        byte length = data[0];
        byte type = data[1];
        // index sits on the current record's type byte. Because the length counts from there,
        // index + recordLength is the record's last byte, and the next length byte follows it.
        int index = 1;
        // Walk the length-type-value records
        while (index < data.length) {
            int recordLength = length & 0xFF;
            if (recordLength < 1 || index + recordLength > data.length) {
                logger4.e(logTag4, "invalid record length: " + recordLength);
                break;
            }
            int valueStart = index + 1;
            index += recordLength;
            byte[] value = Arrays.copyOfRange(data, valueStart, index);
            logger4.d(logTag4, "L= " + (int) length);
            logger4.d(logTag4, "T= " + Converter.byte2HexStr(type));
            logger4.d(logTag4, "V= " + Converter.byte2HexStr(value));
            // Three id bytes are taken only when the record length is exactly 6. A service-data
            // record with the same UUID bytes but any other length sets nothing.
            if (type == 0x16 && value.length >= 3) {
                // Service data with a 16-bit UUID
                byte uuidLow = value[0];
                if (uuidLow == 0x52 && value[1] == 0x18 && length == 6) {
                    pbpInfo.id = new byte[]{value[4], value[3], value[2]};
                    logger4.d(logTag4, "pbpInfo.id= " + Converter.byte2HexStr(pbpInfo.id));
                } else if (uuidLow == 0x56 && value[1] == 0x18) {
                    pbpInfo.encrypted = (value[2] & 0x01) != 0;
                    logger4.d(logTag4, "pbpInfo.encrypted= " + pbpInfo.encrypted);
                }
            } else if (type == 0x30) {
                // Broadcast name
                pbpInfo.name = new String(value, StandardCharsets.UTF_8);
            }
            // A next record needs at least its length and type bytes; otherwise the walk ends with
            // the fields found so far.
            if (value != null && index + 1 < data.length) {
                length = data[index];
                index++;
                type = data[index];
            } else {
                break;
            }
        }
        return pbpInfo;
    }

    @Override
    public final void getPairingModeState(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");

    }

    @Override
    public final void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Answered by notifyLeakageDetectionStatus with left and right sealing values.
     */
    @Override
    public final void getSealingStatus(@Nullable LorvevelDeviceListener listener) {

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatusWithMusic(String musicId, @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }


    /**
     * Answered by notifyShareModeState.
     */
    @Override
    public final void getShareModeState(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Answered only after both sidetone replies; see doGetSidetoneStatus.
     */
    @Override
    public final void getSidetoneState(@Nullable LorvevelDeviceListener listener) {
        logger4.d(logTag4, "function = getSidetoneStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Answered as 1 or 2 by notifyGameModeState.
     */
    @Override
    public final void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public void getSoundEventInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    /**
     * Answered by notifyTouchOnOff.
     */
    @Override
    public final void getTouchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Also called by notifyUpdateDeviceStatus, with no listener, after an AWS-state push.
     */
    @Override
    public final void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "error = Not Support");
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
    }

    @Override
    public void joinGroupChatInfo(int index, LorvevelGroupChatContextInfoEncryptedData encryptedData, byte[] data,
            @Nullable LorvevelDeviceListener listener) {
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {
    }

    @Override
    public void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartner, byte index) {
    }

    @Override
    public void notifyAdaptiveEqStatus(byte onOff, byte failReason) {

    }

    @Override
    public void notifyAdaptiveEqDetectionStatus(byte left, byte right) {
    }

    @Override
    public void notifyAdaptiveEqDetectionRuntimeStatus(byte left, byte right) {
    }

    @Override
    public void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartner, byte onOff) {
    }

    @Override
    public void notifyAdaptiveEqSuspendUpdateStatus(byte agent, byte partner) {
    }

    /**
     * Values other than 0 and 1 are reported as FAIL, with the value still in the message. The
     * result goes to whatever flow is running; with none, updateResult only logs and calls
     * sdk.runNextFlow().
     */
    @Override
    public final void notifyAdvancedPassthroughOnOff(byte onOffStatus) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);

        msg.setMsgContent((int) onOffStatus);

        if ((onOffStatus != 0x00) && (onOffStatus != 0X01)) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Stores the side in this object and in the sdk even when no flow runs; the channel pair is
     * set only while a flow runs. A right-side agent means agent STEREO_RIGHT and partner
     * STEREO_LEFT.
     */
    @Override
    public final void notifyAgentIsRight(boolean isRight) {
        logger4.d(logTag4, "function = notifyAgentIsRight: " + isRight);
        agentIsRight = isRight;
        sdk.agentRightSideDevice = isRight;

        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        if (isRight) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    /**
     * Only a START_ANC_USER_TRIGGER flow gets this result, copied field by field into the API
     * type. Afterwards a fixed EnvironmentDetectionInfo goes through the ANC listener manager
     * under id 300. Its gain, Q and frequency come from zero bytes and are 0, and its filter index
     * comes from two fixed bytes.
     */
    @Override
    public final void notifyAncUserTriggerResult(AncUserTriggerSettings settings) {
        FlowObj flowObj = sdk.runningFlow;
        if ((flowObj == null) || (flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER)) {
            return;
        }

        // Copies the library's settings into the SDK message type field by field, so listeners get
        // LorvevelAncUserTriggerSettings rather than the library model.
        LorvevelAncUserTriggerSettings returnSettings = new LorvevelAncUserTriggerSettings();
        returnSettings.setStatus(settings.getStatus());
        returnSettings.setFilter(settings.getFilter());
        returnSettings.setLeftAncOffset(settings.getLeftAncOffset());
        returnSettings.setLeftAncData(settings.getLeftAncData());
        returnSettings.setRightAncOffset(settings.getRightAncOffset());
        returnSettings.setRightAncData(settings.getRightAncData());

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        msg.setMsgContent(returnSettings);

        // The flow's result is sent before the device-data notification below.
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        double gain = Converter.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        double iirQ = Converter.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        short iirFreq = Converter.bytesToShort((byte) 0x00, (byte) 0x00);
        short filterIndex = Converter.bytesToShort((byte) 0x20, (byte) 0xAC);

        EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(0,gain, iirQ,iirFreq, filterIndex);

        logger4.d(logTag4, "notifyUpdateDeviceData: module id = 300");
        ancMgr.gLorvevelAncListenerMgr.notifyUpdateDeviceData(300, info);
    }

    @Override
    public void notifyAncUserTriggerState(String status) {
    }

    /**
     * Device time is in seconds, and integer division turns it into minutes, so 330 reports 5. The
     * on/off byte is not part of the message.
     */
    @Override
    public final void notifyAutoPowerOffStatus(byte onOff, int time) {
        logger4.d(logTag4, "function = notifyAutoPowerOffStatus");

        LorvevelBaseMsg autoPowerOff = new LorvevelBaseMsg();
        autoPowerOff.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        autoPowerOff.setMsgContent(time / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, autoPowerOff);
    }

    /**
     * Raw response bytes for SEND_CUSTOM_CMD, passed on unchanged.
     */
    @Override
    public final void notifyCustomResp(byte[] response) {

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(response);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Only logs; the address is not stored.
     */
    @Override
    public final void notifyDeviceAddr(byte bdrRole, boolean bChange, String address) {
        logger4.d(logTag4, "function = notifyDeviceAddr: role: " + bdrRole + "; deviceAddr:" + address);
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    /**
     * An empty name that is not flagged as default is ignored. Otherwise the name is stored on the
     * agent for the agent role and on the partner for any other role. No message is sent here.
     */
    @Override
    public final void notifyDeviceName(byte bdrRole, boolean bChange, boolean bDefault, String name) {
        logger4.d(logTag4, "function = notifyDeviceName: role: "  + bdrRole + "; deviceName: " + name + "; isDefault: " + bDefault);
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        } else if ((name.length() == 0) && (bDefault == false)) {
            return;
        }

        if (bdrRole == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceName(name);
        } else {
            partnerDevice.setDeviceName(name);
        }
    }

    /**
     * In the get flow, compensation counts as on only when the device says on (0x01) and the
     * filter stored by notifyAncStatus equals the mapped ear-tip filter. Ear tip 2 maps to ANC2,
     * so on with current ANC2 reports on, and on with ANC1 reports off. In the set flow, asking
     * for on while the device is not on fails. Otherwise the raw ear-tip or default index goes to
     * setAncFilter, and OnAncTurnOn reports.
     */
    @Override
    public final void notifyEarCanalCompensationStatus(byte onOff, byte earTipIndex, byte defaultIndex) {

        logger4.d(logTag4, "notifyEarCanalCompensationStatus");
        FlowObj runningFlow = sdk.runningFlow;
        if (runningFlow != null) {
            if (runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
                earCanalCompensationInfo.setEarCanalCompensationStatus(onOff);
                earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(earTipIndex));
                earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultIndex));

                if ((earCanalCompensationInfo.getFilter() == queryCustomFilter(earTipIndex)) && (onOff == 0x01)) {
                    earCanalCompensationInfo.setEarCanalCompensationOnOff(0x01);
                } else {
                    earCanalCompensationInfo.setEarCanalCompensationOnOff(0x00);
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent(earCanalCompensationInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (runningFlow.getFlowEnum() ==
                    LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
                earCanalCompensationInfo.setEarCanalCompensationStatus(onOff);
                earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(earTipIndex));
                earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultIndex));

                if ((earCanalCompensationInfo.getEarCanalCompensationOnOff() == 0x01) && (onOff != 0x01)) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                    msg.setMsgContent("Please do ear canal testing first.");
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                } else {
                    if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 0x01) {
                        ancMgr.setAncFilter(earTipIndex);
                    } else {
                        ancMgr.setAncFilter(defaultIndex);
                    }
                }
            }
        }
    }
    // Set when the partner has reloaded its NV after an AI setting change
    public volatile boolean partnerNvReloaded;

    @Override
    public void notifyRhoDone(boolean success, int status) {
    }

    @Override
    public void notifySetAudioPath(byte status) {
    }

    /**
     * Reports state + 1 so the value matches the API's 1 for off and 2 for on; a device state of 0
     * reports 1.
     */
    @Override
    public final void notifyGameModeState(byte state) {
        logger4.d(logTag4, "function = notifyGameModeState");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        lorvevelBaseMsg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * The ratio is reported as an int to the running flow. With no flow running, it is only logged
     * before sdk.runNextFlow() is called.
     */
    @Override
    public void notifyGameChatMixRatio(byte ratio) {
        logger4.d(logTag4, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        lorvevelBaseMsg.setMsgContent((int) ratio);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyGameMicVolume(byte volume) {
        logger4.d(logTag4, "function = notifyGameMicVolume");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        lorvevelBaseMsg.setMsgContent((int) volume);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyLeAudioState(byte state) {
    }

    /**
     * Echoes the minutes the caller asked for, taken from the flow parameters, rather than a
     * device value.
     */
    @Override
    public final void notifySetAutoPowerOffStatus(byte status) {
        logger4.d(logTag4, "function = notifySetAutoPowerOffStatus");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        Integer num = (Integer) sdk.runningFlow.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        num.intValue();
        lorvevelBaseMsg.setMsgContent(num);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * On the final reply, the GESTURE parameter picks what is returned: 255 returns all entries,
     * 253 and 254 return one side, and any other value returns the single matching id. Replies
     * from a role that is not the last expected one are ignored. Results are copies, so later
     * changes to the static list leave the message untouched. No match fails the flow.
     */
    @Override
    public final void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gestureInfoList) {
        logger4.d(logTag4, "function = notifyGetKeyMap");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            return;
        }
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
            // The result is reported on the last expected response: the agent when there is no partner, else the partner
            boolean isFinalRole = role == AgentPartnerEnum.AGENT.getId() ? !this.partnerExisting : role == AgentPartnerEnum.PARTNER.getId();
            if (isFinalRole && !status) {
                String errorMsg = "GetGestureInfo has wrong status: " + status;
                logger4.d(logTag4, "error = notifyGetGestureInfo: " + errorMsg);
                failFlow(sdk.runningFlow, errorMsg);
                return;
            }
            // getGestureStatus stored the GESTURE parameter as an Integer.
            int intValue = ((Integer) sdk.runningFlow.getParameter().get("GESTURE")).intValue();
            List<LorvevelGestureInfo> arrayList = new ArrayList<>();
            if (intValue == 255) {
                if (isFinalRole) {
                    logger4.d(logTag4, "state = GetGestureInfo: return all gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getGotGestureSetting())));
                    return;
                }
            } else if (intValue != 254 && intValue != 253) {
                if (isFinalRole) {
                    for (LorvevelGestureInfo gotInfo : KeyActionInfo.getGotGestureSetting()) {
                        if (gotInfo.getGestureId() == intValue) {
                            LorvevelGestureInfo copiedInfo = new LorvevelGestureInfo();
                            copiedInfo.setGestureId(gotInfo.getGestureId());
                            copiedInfo.setActionId(gotInfo.getActionId());
                            arrayList.add(copiedInfo);
                            logger4.d(logTag4, "state = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                            logger4.d(logTag4, "state = GetGestureInfo: returned gesture info: " + getGestureInfoListString(arrayList));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelGestureMsg(ConvertToGestureSettings(arrayList)));
                            return;
                        }
                    }
                    logger4.d(logTag4, "error = notifyGetGestureInfo: It can't get corresponding gesture action id.");
                    failFlow(sdk.runningFlow, "It can't get corresponding gesture action id.");
                    return;
                }
            } else if (isFinalRole) {
                // 254 selects gestures with even ids, 253 those with odd ids
                int parity = 0;
                if (intValue != 254) {
                    parity = 1;
                }
                for (LorvevelGestureInfo gotInfo : KeyActionInfo.getGotGestureSetting()) {
                    if (gotInfo.getGestureId() % 2 == parity) {
                        LorvevelGestureInfo copiedInfo = new LorvevelGestureInfo();
                        copiedInfo.setGestureId(gotInfo.getGestureId());
                        copiedInfo.setActionId(gotInfo.getActionId());
                        arrayList.add(copiedInfo);
                    }
                }
                if (arrayList.size() > 0) {
                    logger4.d(logTag4, "state = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                    logger4.d(logTag4, "state = GetGestureInfo: returned gesture info: " + getGestureInfoListString(arrayList));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelGestureMsg(ConvertToGestureSettings(arrayList)));
                    return;
                }
                logger4.d(logTag4, "error = notifyGetGestureInfo: It can't get corresponding gesture action id.");
                failFlow(sdk.runningFlow, "It can't get corresponding gesture action id.");
            }
        }
    }

    /**
     * Nothing is reported here; set and reset gesture flows complete in notifyReloadNv.
     */
    @Override
    public final void notifySetKeyMap(byte role, boolean status) {
        logger4.d(logTag4, "function = notifySetKeyMap");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    /**
     * For set and reset gesture flows, the final reply either fails the flow or makes the written
     * list the new got list and reports it. For SET_MULTI_AI_STATUS, a partner success only sets
     * partnerNvReloaded. An agent success completes the flow when no partner exists or the partner
     * has already reloaded. Anything else fails it, including an agent success that arrives before
     * the partner's.
     */
    @Override
    public final void notifyReloadNv(byte role, boolean status) {
        logger4.d(logTag4, "function = notifyReloadNv");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        FlowObj flowObj = sdk.runningFlow;
        boolean isFinalRole = false;
        if (flowObj != null && (flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            logger4.d(logTag4, "function = notifyReloadNv: SetGestureInfo status: " + status + "; role: " + Converter.byte2HexStr(role));
            if (role == AgentPartnerEnum.AGENT.getId()) {
                isFinalRole = !this.partnerExisting;
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                isFinalRole = true;
            }
            if (isFinalRole) {
                if (!status) {
                    String errorMsg = "SetGestureInfo has wrong status =" + status;
                    logger4.d(logTag4, "error = notifySetGestureInfo: " + errorMsg);
                    failFlow(sdk.runningFlow, errorMsg);
                    return;
                }
                KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting())));
                return;
            }
        } else {
            FlowObj currentFlow = sdk.runningFlow;
            if (currentFlow != null && currentFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
                if (role == AgentPartnerEnum.PARTNER.getId() && status) {
                    this.partnerNvReloaded = true;
                    return;
                } else if (role == AgentPartnerEnum.AGENT.getId() && status && (!this.partnerExisting || this.partnerNvReloaded)) {
                    LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                    lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    lorvevelBaseMsg.setMsgContent(this.multiAiIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
                    return;
                } else {
                    logger4.d(logTag4, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                    failFlow(sdk.runningFlow, "Set AI setting then reload Nv failed.");
                }
            }
        }
    }

    @Override
    public final void notifySetDeviceName(byte role, boolean status) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyGetVpIndex(byte index) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    /**
     * The agent's index is stored every time but reported directly only when no partner exists,
     * and a failed agent reply fails the flow only in that case. With a partner, the partner's
     * reply decides: it must succeed and equal the stored agent index. Agent 2 and partner 2
     * report 2, while partner 3 fails. The agent reply must therefore come first.
     */
    @Override
    public final void notifyGetVaIndex(byte role, boolean status, byte vaIndex) {
        logger4.d(logTag4, "function = notifyGetVaIndex");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        } else if (role == AgentPartnerEnum.AGENT.getId()) {
            if (!status) {
                String logMessage = "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.";
                logger4.d(logTag4, logMessage);
                if (!this.partnerExisting) {
                    failFlow(sdk.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }
            if (!this.partnerExisting) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                lorvevelBaseMsg.setMsgContent((int) vaIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
            this.agentAiSetting = vaIndex;
        } else if (role == AgentPartnerEnum.PARTNER.getId()) {
            if (!status) {
                String logMessage = "error = notifyGetVaIndex: " + "Partner doesn't exist AI setting.";
                logger4.d(logTag4, logMessage);
                failFlow(sdk.runningFlow, "Partner doesn't exist AI setting.");
            } else if (vaIndex == this.agentAiSetting) {
                LorvevelBaseMsg partnerMsg = new LorvevelBaseMsg();
                partnerMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                partnerMsg.setMsgContent((int) vaIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, partnerMsg);
            } else {
                String logMessage = "error = notifyGetVaIndex: " + "Agent and Partner have the different AI setting.";
                logger4.d(logTag4, logMessage);
                failFlow(sdk.runningFlow, "Agent and Partner have the different AI setting.");
            }
        }
    }

    /**
     * Answers GET_AUTO_PLAY_PAUSE_STATUS with a Boolean; any nonzero state reports true.
     */
    @Override
    public final void notifyIrOnOff(byte state) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // 0xFF marks a failed query
        if (state == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(state != 0);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void notifyQueryVpLanguage(List<String> languages) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    /**
     * Updates the partner flag here and in the sdk even when no flow runs. Only
     * GET_TWS_CONNECT_STATUS gets a message.
     */
    @Override
    public final void notifyPartnerIsExisting(boolean isExisting) {
        logger4.d(logTag4, "function = notifyPartnerIsExisting");
        this.partnerExisting = isExisting;
        sdk.setIsPartnerExisting(this.partnerExisting);
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            lorvevelBaseMsg.setMsgContent(this.partnerExisting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void notifySdkVersion(String version) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SDK_INFO);
        lorvevelBaseMsg.setMsgContent(version);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * The agent role goes to agentDevice and any other role to partnerDevice. Nothing is reported
     * here, since notifyFwInfo finishes the flow.
     */
    @Override
    public final void notifyFwVersion(byte role, String version) {
        logger4.d(logTag4, "function = notifyFwVersion: role: " + ((int) role) + "; version: " + version);
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        } else if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setFirmwareVer(version);
        } else {
            this.partnerDevice.setFirmwareVer(version);
        }
    }

    /**
     * The pid is stored as both pid and mid. Without a partner, the agent's reply finishes
     * GET_DEVICE_INFO with one device. With a partner, the agent's reply returns early and any
     * non-agent reply reports both devices.
     */
    @Override
    public final void notifyFwInfo(byte role, String vid, String pid) {
        logger4.d(logTag4, "function = notifyFwInfo: role: " + ((int) role));
        if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setDeviceVid(vid);
            this.agentDevice.setDevicePid(pid);
            this.agentDevice.setDeviceMid(pid);
            if (this.partnerExisting) {
                return;
            }
            LinkedList<LorvevelDevice> linkedList = new LinkedList<>();
            linkedList.add(this.agentDevice);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelDeviceInfoMsg(linkedList));
            return;
        }
        this.partnerDevice.setDeviceVid(vid);
        this.partnerDevice.setDevicePid(pid);
        this.partnerDevice.setDeviceMid(pid);
        LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
        deviceList.add(this.agentDevice);
        deviceList.add(this.partnerDevice);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelDeviceInfoMsg(deviceList));
    }

    /**
     * Completes SET_ANC_SETTINGS only when the setting is not being saved. The save path completes
     * in OnRespSuccess after the NV write.
     */
    @Override
    public final void notifySetAncPassThruGain(short gain) {
        logger4.d(logTag4, "function = notifySetAncPassThruGain");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        if (!this.ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> linkedList = new LinkedList<>();
            linkedList.add(this.ancSettings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelAncStatusMsg(linkedList));
        }
    }

    /**
     * Stores the raw NV block; nothing is reported.
     */
    @Override
    public final void notifyReadAncNv(byte[] data) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        this.ancSettings.setAncData(data);
    }

    /**
     * Completes GET_ANC_SETTINGS. It stores the pass-through gain from hundredths, so 80 becomes
     * 0.8, and maps the cached device index to a UI filter. It then takes the matching gain from
     * ancSettings.queryGain and reports the cache.
     */
    @Override
    public final void notifyGetPassThruGain(short gain) {
        logger4.d(logTag4, "function = notifyGetPassThruGain");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        this.ancSettings.setPassthruGain(gain / 100.0d);
        int queryCustomFilter = queryCustomFilter();
        double queryGain = this.ancSettings.queryGain(queryCustomFilter);
        this.ancSettings.setFilter(queryCustomFilter);
        this.ancSettings.setGain(queryGain);
        LinkedList<LorvevelAncSettings> linkedList = new LinkedList<>();
        linkedList.add(this.ancSettings);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelAncStatusMsg(linkedList));
    }

    /**
     * Reports the raw short gain, without scaling.
     */
    @Override
    public void notifySetAncPassThruPureGainOnly(short gain) {
        logger4.d(logTag4, "function = notifySetAncPassThruPureGainOnly");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        lorvevelBaseMsg.setMsgContent(gain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum agentPartnerEnum, byte status, byte[] data) {
    }

    @Override
    public void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo fullAdaptiveAncInfo) {
    }

    /**
     * Only GET_ENVIRONMENT_DETECTION_INFO gets a message. The noise values are swapped by side so
     * that the fourth argument is always the left earbud's and the fifth the right's.
     */
    @Override
    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo environmentDetectionInfo) {
        logger4.d(logTag4, "function = notifyEnvironmentDetectionInfo");
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            return;
        }
        if (flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            lorvevelBaseMsg.setMsgContent(this.agentIsRight ? new LorvevelEnvironmentDetectionInfo(environmentDetectionInfo.getLevel(), environmentDetectionInfo.getFFGain(), environmentDetectionInfo.getFBGain(), environmentDetectionInfo.getPartnerStationaryNoise(), environmentDetectionInfo.getAgentStationaryNoise()) : new LorvevelEnvironmentDetectionInfo(environmentDetectionInfo.getLevel(), environmentDetectionInfo.getFFGain(), environmentDetectionInfo.getFBGain(), environmentDetectionInfo.getAgentStationaryNoise(), environmentDetectionInfo.getPartnerStationaryNoise()));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    /**
     * GET and SET status flows get the value on status 0 and the error text from getEDErrorMsg
     * otherwise. During GET_ENVIRONMENT_DETECTION_INFO only a nonzero status is reported, as a
     * failure; a zero status waits for notifyEnvironmentDetectionInfo. Other flows are ignored.
     */
    @Override
    public final void notifyEnvironmentDetectionStatus(byte status, byte value) {
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            return;
        }
        if (flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS && sdk.runningFlow.getFlowEnum() != LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS) {
            FlowObj currentFlow = sdk.runningFlow;
            if (currentFlow == null || currentFlow.getFlowEnum() != LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
                return;
            }
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            if (status != 0) {
                lorvevelBaseMsg.setMsgContent(getEDErrorMsg(status));
                updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
                return;
            }
            return;
        }
        LorvevelBaseMsg statusMsg = new LorvevelBaseMsg();
        statusMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        if (status == 0) {
            statusMsg.setMsgContent((int) value);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, statusMsg);
        } else {
            statusMsg.setMsgContent(getEDErrorMsg(status));
            updateResult(LorvevelStatusCode.STATUS_FAIL, statusMsg);
        }
    }

    @Override
    public void notifyFullAdaptiveAncReport(byte status, byte[] data) {
    }

    /**
     * A nonzero status fails the flow. For mode 0, a reply of exactly three bytes starting with 1
     * is reported. Byte 1 is the agent's value and byte 2 the partner's, placed left or right
     * according to agentIsRight. Other reply shapes and modes report nothing.
     */
    @Override
    public final void notifyLeakageDetectionStatus(byte mode, byte status, byte[] data, AgentPartnerEnum agentPartnerEnum) {
        logger4.d(logTag4, "function = notifyLeakageDetectionStatus");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        } else if (status != 0) {
            String errorMsg = "Status is wrong: " + ((int) status);
            logger4.d(logTag4, "error = notifyLeakageDetectionStatus: " + errorMsg);
            failFlow(sdk.runningFlow, errorMsg);
        } else if (mode == 0) {
            if (data == null) {
                String logMessage = "error = notifyLeakageDetectionStatus: " + "Response data is invalid.";
                logger4.d(logTag4, logMessage);
                failFlow(sdk.runningFlow, "Response data is invalid.");
            } else if (data[0] != 1 || data.length != 3) {
            } else {
                LorvevelSealingInfo lorvevelSealingInfo = new LorvevelSealingInfo();
                if (this.agentIsRight) {
                    lorvevelSealingInfo.setRightSealing(data[1] == 0 ? 0 : data[1]);
                    lorvevelSealingInfo.setLeftSealing(data[2] == 0 ? 0 : data[2]);
                } else {
                    lorvevelSealingInfo.setLeftSealing(data[1] == 0 ? 0 : data[1]);
                    lorvevelSealingInfo.setRightSealing(data[2] == 0 ? 0 : data[2]);
                }
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                lorvevelBaseMsg.setMsgContent(lorvevelSealingInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        }
    }

    @Override
    public void notifyGetAntennaInfo(byte status, AntennaInfo antennaInfo) {
    }

    @Override
    public void notifyFieldTrialRelatedNV(byte status, FieldTrialRelatedNV fieldTrialRelatedNV) {
    }

    /**
     * On/off value from notifySidetoneState, held until notifySidetoneLevel builds the report.
     */
    public boolean sidetoneEnabled;

    /**
     * Reverses in place. With an odd length the middle byte stays, so {1,2,3} becomes {3,2,1}.
     */
    public final void reverse(byte[] data) {
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            byte temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

    /**
     * Writes the 12-byte block from generateWriteBackAncData. The success of MmiStage_WriteNV then
     * finishes SET_ANC_SETTINGS in OnRespSuccess.
     */
    public final void saveAncSettingToNv(){
        logger4.d(logTag4, "function = saveAncSettingToNv");
        byte[] ancData = generateWriteBackAncData();
        mmiMgr.saveAncData(ancData, partnerExisting, 57824);
    }


    /**
     * Turns a UI filter ordinal into the device index and updates the cache. ANC filters store the
     * gain as ANC gain, pass-through and hybrid filters store it as pass-through gain, and the
     * other gain keeps its cached value. Any other filter returns 0, which doSetAncSettings treats
     * as off. filter must be a valid ordinal, or values()[filter] throws. PassThrough2 with gain
     * 0.8 stores pass-through gain 0.8 and returns 10.
     */
    public final int queryLorvevelFilterAndSetSetting(int filter, double gain){
        int jnqAncMode = 0;
        double ancGain;
        double passthruGain;
        ancGain = ancSettings.getAncGain();
        passthruGain = ancSettings.getPassthruGain();
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filter]){
            case ANC1:
                ancGain = gain;
                jnqAncMode = 1;
                break;

            case ANC2:
                ancGain = gain;
                jnqAncMode = 2;
                break;

            case ANC3:
                ancGain = gain;
                jnqAncMode = 3;
                break;

            case ANC4:
                ancGain = gain;
                jnqAncMode = 4;
                break;

            case PassThrough1:
                passthruGain = gain;
                jnqAncMode = 9;
                break;

            case PassThrough2:
                passthruGain = gain;
                jnqAncMode = 10;
                break;

            case PassThrough3:
                passthruGain = gain;
                jnqAncMode = 11;
                break;

            case HybridPassThrough1:
                passthruGain = gain;
                jnqAncMode = 5;
                break;

            case HybridPassThrough2:
                passthruGain = gain;
                jnqAncMode = 6;
                break;

            case HybridPassThrough3:
                passthruGain = gain;
                jnqAncMode = 7;
                break;

            default:
                break;
        }
        // Both gains are written back, but only the one chosen above has changed. setGain and
        // setFilter keep the UI-side values the caller passed.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passthruGain);
        ancSettings.setAncPassthruFilter(jnqAncMode);
        ancSettings.setGain(gain);
        ancSettings.setFilter(filter);
        return jnqAncMode;
    }

    /**
     * The flow argument only supplies the message ID; the result goes through updateResult to
     * whatever flow is running. The content is the reason prefixed with CANCEL: .
     */
    public final void cancelFlow(FlowObj flowObj, String reason){
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_CANCEL;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("CANCEL: " + reason);
        updateResult(status, msg);
    }

    /**
     * Same as cancelFlow, but with STATUS_FAIL and a FAIL: prefix.
     */
    public final void failFlow(FlowObj flowObj, String reason){
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_FAIL;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("FAIL: " + reason);
        updateResult(status, msg);
    }

    @Override
    public void notifyWindDetectionStatus(byte enable, byte status) {

    }

    @Override
    public void notifyWindInfo(byte enable, byte[] windInfo) {

    }

    @Override
    public final void notifySidetoneState(byte state){
        logger4.d(this.logTag4, "function = notifySidetoneState");

        this.sidetoneEnabled = (state != 0);
    }

    /**
     * Reports the level together with the on/off value cached earlier by notifySidetoneState.
     */
    @Override
    public final  void notifySidetoneLevel(short level){
        logger4.d(logTag4, "function = notifySidetoneLevel");

        LorvevelSidetoneInfo lorvevelSidetoneInfo = new LorvevelSidetoneInfo(this.sidetoneEnabled, level);
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        lorvevelBaseMsg.setMsgContent(lorvevelSidetoneInfo);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, lorvevelBaseMsg);
    }

    /**
     * With no running flow, the state is pushed to global listeners; otherwise it answers the
     * running flow.
     */
    @Override
    public final  void notifyShareModeState(byte state){
        logger4.d(logTag4, "function = notifyShareModeState: " + Converter.byte2HexStr(state));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(state);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetVaIndex(byte vaIndex, boolean status){
        logger4.d(logTag4, "function = notifySetVaIndex");

        if(sdk.runningFlow == null)
            logger4.d(logTag4, "state = mRunningFlow is null");
    }

    @Override
    public final void notifySetVpIndex(boolean status){
        if(sdk.runningFlow == null)
            logger4.d(logTag4, "state = mRunningFlow is null");
    }

    /**
     * A nonzero status fails the flow. Zero reports STATE_SET_SUCCESS, not the device state.
     */
    @Override
    public final void notifySetShareModeStatus(byte status){
        logger4.d(logTag4, "function = notifySetShareModeStatus: " + Converter.byte2HexStr(status));

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            return;
        }

        if(status != 0){
            failFlow(sdk.runningFlow, "Failed to set share mode: status= " + Converter.byte2HexStr(status));
            return;
        }

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, msg);
    }

    /**
     * Touch values other than 0 and 1 are reported as FAIL, with the value still in the message.
     */
    @Override
    public final void notifyTouchOnOff(byte onOff){
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) onOff);
        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;

        if (onOff != 0 && onOff != 1) {
            statusCode = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(statusCode, msg);
    }

    /**
     * Maps enabled to 2 and disabled to 1, the same encoding doSetSmartSwitchStatus takes.
     */
    @Override
    public final void onGameModeStateChanged(boolean enabled){
        logger4.d(logTag4, "function = onGameModeStateChanged");

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(enabled ? 2 : 1);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, msg);
    }

    /**
     * Handles unsolicited status pushes, all sent as global results. An ANC status stores the
     * device index in the cache and reports a fresh settings object with the mapped UI filter and
     * the gain that fits it. ANC1-4 get the ANC gain, PassThrough1-3 get the pass-through gain,
     * and any other filter gets 0.0. A battery push fills one level and sets the other two to -1.
     */
    @Override
    public final void notifyUpdateDeviceStatus(int infoType,  int value){
        if (infoType == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            ancSettings.setAncPassthruFilter(value);
            int uiFilter = queryCustomFilter();

            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            LorvevelAncSettings settings = new LorvevelAncSettings();
            settings.setFilter(uiFilter);

            if (uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()){
                settings.setGain(ancSettings.getAncGain());
            } else if (uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()){
                settings.setGain(ancSettings.getPassthruGain());
            } else {
                settings.setGain(0.0);
            }
            ancSettingsList.add(settings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettingsList);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(value);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(value);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(value != 0);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);

            // The TWS state is broadcast before the status query. Only a value of exactly 1
            // triggers checkDeviceRole; other nonzero values still report true.
            getTwsConnectStatus(null);

            if(value == 1){
                sdk.getLorvevelDeviceConnector().checkDeviceRole();
            }
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(value);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        } else if(infoType == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);

            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        }  else if(infoType == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);

            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        }
    }

    /**
     * Handles unsolicited data pushes by id. 8704 is parsed as a broadcast source and pushed at
     * once. 8705 is parsed as a group, which is held while a 500 ms timer starts. 8714 then adds
     * metadata and reports the group early; otherwise the timer reports it without metadata. 8706
     * carries a BIG handle in byte 7, held while a group is pending and reported at once
     * otherwise. 8707 and 8713 report byte 6.
     */
    @Override
    public final void notifyUpdateDeviceData(int getWhat, Object getObject){
        if (getWhat == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)getObject;
            LorvevelEnvironmentDetectionInfo environmentDetectionInfo;
            if(agentIsRight){
                environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getPartnerStationaryNoise(),
                        info.getAgentStationaryNoise());
            } else {
                environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getAgentStationaryNoise(),
                        info.getPartnerStationaryNoise());
            }
            lorvevelBaseMsg.setMsgContent(environmentDetectionInfo);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);

        }else if (getWhat == 8704){
            byte[] data = (byte[])getObject;
            LorvevelLeAudioBroadcastSource broadcastSource = genBisBroadcastSource(data);

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);
            lorvevelBaseMsg.setMsgContent(broadcastSource);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (getWhat == 8705){
            byte[] data = (byte[])getObject;
            // Parsing and scheduling run under the same monitor as the timer task, so an older
            // task cannot report between the new assignment and the new schedule.
            synchronized (this) {
                leAudioGroup = genBisGroup(data);
                startTimerForSubGroupMetadata();
            }

        } else if (getWhat == 8714){
            synchronized (this) {
                // Without a pending group the metadata is dropped.
                if(leAudioGroup !=null){
                    stopTimerForSubGroupMetadata();
                    LorvevelLeAudioMetadata[] metadatas = genMetadata((byte[])getObject);
                    for (int i = 0; i < metadatas.length; i++){
                        // Metadata row i is attached to subgroup i only when their indexes match;
                        // no search by index is made.
                        if(leAudioGroup.subGroups[i].index == metadatas[i].subGroupId){
                            leAudioGroup.subGroups[i].metadata = metadatas[i].metadata;
                        }
                    }
                    callbackPaReport();
                }
            }
        } else if (getWhat == 8706){
            byte[] data = (byte[])getObject;

            // A group pending at this point holds the handle back until callbackPaReport has
            // reported the group.
            if(leAudioGroup!=null){
                bigHandle =(int) data[7];
            } else {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
                lorvevelBaseMsg.setMsgContent((int)data[7]);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        } else if (getWhat == 8707){
            byte[] data = (byte[])getObject;

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            lorvevelBaseMsg.setMsgContent((int)data[6]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (getWhat == 8713){
            byte[] data = (byte[])getObject;

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            lorvevelBaseMsg.setMsgContent(data[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if(getWhat == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            lorvevelBaseMsg.setMsgContent((byte[])getObject);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public void onAudioPathChanged(byte b) {

    }

    /**
     * Tries the flow's own hook first. Flows queued without one get a STATUS_TIMEOUT message with
     * the enum name through updateResult.
     */
    @Override
    public final void onResponseTimeout(){
        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // timeoutResult returns true once a hook has taken the result, and then updateResult is
        // not called. The hooks set in this class call sdk.runNextFlow() themselves.
        if (timeoutResult(sdk.runningFlow, sdk.runningFlow.getFlowEnum()+"")){
            return;
        }

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_TIMEOUT;
        LorvevelBaseMsg msg = null;
        if(sdk.runningFlow != null){
            logger4.d(logTag4, "error = onResponseTimeout: "+sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(sdk.runningFlow.getMsgID());
            msg.setMsgContent("TIMEOUT: " + sdk.runningFlow.getFlowEnum());
        }
        updateResult(statusCode, msg);
    }

    /**
     * Same as onResponseTimeout, but with STATUS_FAIL and the stop reason.
     */
    @Override
    public final void onStopped(String s) {
        logger4.d(logTag4, "function = onStopped: " + s);

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        if (failResult(sdk.runningFlow, s)){
            return;
        }

        LorvevelBaseMsg msg = null;

        if (sdk.runningFlow != null) {
            logger4.d(logTag4, "onStopped: "+sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(sdk.runningFlow.getMsgID());
            msg.setMsgContent("FAIL: " + s);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public void resumeDsp(boolean isResumeOnOff, @Nullable LorvevelDeviceListener lorvevelDeviceListener){
        logger4.e(logTag4, "Not Support");
    }

    /**
     * Answered by OnAncTurnOn with status 1.
     */
    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        logger4.d(logTag4, "restoreAncUserTriggerCoef-begin");
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                lorvevelDeviceListener);
        sdk.addFlow(flowObj);
        logger4.d(logTag4, "restoreAncUserTriggerCoef-end");
    }

    /**
     * limit follows the reset codes in doResetGestureStatus: 255 for all gestures, 253 and 254 for
     * one side.
     */
    @Override
    public final void resetGestureStatus(int limit,
                                         @Nullable LorvevelDeviceListener lorvevelDeviceListener){

        HashMap<String,Object> hashmap = new HashMap<>();
        hashmap.put("RESET_GESTURE", limit);
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS,
                hashmap,
                lorvevelDeviceListener);
        sdk.addFlow(flowObj);
    }

    /**
     * Queued with hooks; the chosen source is echoed back through performChangedResult.
     */
    @Override
    public final void selectLeAudioBroadcastSource(
            LorvevelLeAudioBroadcastSource lorvevelBisBroadcastSource,
            @Nullable LorvevelDeviceListener lorvevelDeviceListener
    ) {
        HashMap<String,Object> hashmap = new HashMap<>();
        hashmap.put("KEY_BIS_BROADCAST_SOURCE", lorvevelBisBroadcastSource);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SELECT_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE,
                hashmap,
                lorvevelDeviceListener);
        flowObj.setExecution(this::doSelectLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    /**
     * The reply to this flow only echoes the scan mode. Broadcast sources reach listeners
     * separately, through the 8704 branch of notifyUpdateDeviceData.
     */
    @Override
    public final void scanLeAudioBroadcastSource(
            int scanMode,
            @Nullable LorvevelDeviceListener lorvevelDeviceListener
    ) {
        HashMap<String,Object> hashmap = new HashMap<>();
        hashmap.put("KEY_BIS_SCAN_MODE", scanMode);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SCAN_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE,
                hashmap,
                lorvevelDeviceListener);
        flowObj.setExecution(this::doScanLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESET_BIS,
                LorvevelMessageID.LEAUDIO_BIS_RESET,
                lorvevelDeviceListener);
        flowObj.setExecution(this::doResetLeAudioBisFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }
    public String logTag = "AB1568DeviceControl";

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * The name stays in the flow; OnRespSuccess reports it back once the naming stage succeeds.
     */
    @Override
    public final void setDeviceName(String deviceName, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_NAME", deviceName);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * Only 0 and 1 send a command when the flow runs.
     */
    @Override
    public final void setTouchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("TOUCH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * The list is merged with the current got list before writing; see doSetGestureStatus.
     */
    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureList, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURELIST", gestureList);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setEnvironmentDetectionStatus");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public void setWindDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {

    }

    /**
     * Completes in notifyReloadNv after the NV reloads, not on the set reply.
     */
    @Override
    public final void setMultiAIStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setMultiAIStatus-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
        logger.d(logTag, "function = setMultiAIStatus-end");
    }

    @Override
    public void suspendDsp(boolean enable, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setDynamicLRStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> gestureList, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
    }

    /**
     * Stored as a boxed Byte, which is what the byte cast in doSetShareMode requires.
     */
    @Override
    public final void setShareMode(byte status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SHARE_MODE_ONOFF", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE,
                LorvevelMessageID.SHARE_MODE_STATE,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * Carried in the flow as one object; doSetSidetoneStatus sends its state and level as two
     * commands.
     */
    @Override
    public final void setSidetoneState(@Nullable LorvevelSidetoneInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setSidetoneStatus: isOn: " + info.isOn() + "; level: " + info.getLevel());
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_SIDETONE_INFO", info);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int gainLevel, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingNrOffset(int offset, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setConversationDenoisingEqMode(int mode, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * The 0-20 range is checked when the flow runs, not here.
     */
    @Override
    public void setGameChatMixRatio(int ratio, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setGameChatMixRatio");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_CHAT_MIX_RATIO", ratio);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * The 0-100 range is checked when the flow runs, not here.
     */
    @Override
    public void setGameMicVolume(int volume, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setGameMicVolume");

        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_MIC_VOLUME", volume);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    @Override
    public void setAncPtInEarDetection(int mode, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * syncUpdate becomes ANC_SAVE_OR_NOT. True reads and rewrites the ANC NV block around the
     * change and finishes on the NV write. False finishes on the gain reply.
     */
    @Override
    public final void setAncSetting(LorvevelAncSettings setting, boolean syncUpdate, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAncSetting-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_FILTER", setting.getFilter());
        params.put("ANC_PASSTHRU_GAIN", setting.getGain());
        params.put("ANC_SAVE_OR_NOT", syncUpdate);
        params.put("ANC_FILTER_MODE", setting.getAncMode());
        params.put("ANC_SYNC_MODE", setting.getSyncMode());

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS,
                LorvevelMessageID.ANC_STATUS,
                params,
                listener
        );

        sdk.addFlow(flow);

        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] linkInfo, int length, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    /**
     * The value is in minutes; 0 or less turns auto power-off off.
     */
    @Override
    public final void setAutoPowerOffStatus(int autoPowerOff, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPowerOffStatus: autoPowerOff: " + autoPowerOff);

        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setFullAdaptiveAncStatus(int status, LorvevelFullAdaptiveAncInfo info, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setPureAncGain(double gain, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setPairingModeState(int state, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void setSmartSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SMART_SWITCH_STATUS", status);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS,
                params,
                listener
        );
        sdk.addFlow(flow);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAutoPlayPauseStatus: enableOrNot: " + enableOrNot);

        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_PAUSE_ONOFF", enableOrNot);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * Only getEarCanalCompensationOnOff() of the given object is used.
     */
    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo compensationInfo, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "setEarCanalCompensationStatus-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", compensationInfo);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "setEarCanalCompensationStatus-end");
    }

    /**
     * Only the two paths are taken from settings.
     */
    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "startAncUserTrigger-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_USER_TRIGGER_INPUT_PATH", settings.getInputPath());
        params.put("ANC_USER_TRIGGER_OUTPUT_PATH", settings.getOutputPath());

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "startAncUserTrigger-end");
    }

    /**
     * Stops the trigger immediately, before the flow is queued, and keeps the result for
     * doStopAncUserTrigger. It reaches the manager through the sdk's current control, which must
     * be an AB1568DeviceControl or the cast throws.
     */
    @Override
    public final void stopAncUserTrigger(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "stopAncUserTrigger-begin");

        ancUserTriggerRunning = ((AB1568DeviceControl) sdk.getLorvevelDeviceControl()).getLorvevelAncMgr().stopAncUserTrigger();

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "stopAncUserTrigger-end");
    }

    /**
     * The four values also come back in the report from OnAncTurnOn.
     */
    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "updateAncUserTriggerCoef-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put("LEFT_USER_UNAWARE_THRESHOLD", settings.getLeftAncOffset());
        params.put("RIGHT_USER_UNAWARE_THRESHOLD", settings.getRightAncOffset());
        params.put("LEFT_USER_TRIGGER_COEF", settings.getLeftAncData());
        params.put("RIGHT_USER_TRIGGER_COEF", settings.getRightAncData());

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                params,
                listener
        );

        sdk.addFlow(flowObj);

        logger.d(logTag, "updateAncUserTriggerCoef-end");
    }

    /**
     * The response type must box to a Byte, because doSendCustomCommand casts it to byte.
     */
    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEND_CUSTOM_CMD", settings.getCommand());
        params.put("RESP_CUSTOM_TYPE", settings.getRespType());

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD,
                LorvevelMessageID.SEND_CUSTOM_CMD,
                params,
                listener
        );

        sdk.addFlow(flow);
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> groupChatVolumeSettingList, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setGroupChatInfoActiveSwitchStatus(int status, int notification, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting dlhcDrcSwitchSetting, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * 1568 - not supported
     */
    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting dlhcDrcLevelSetting, @Nullable LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * Queued with hooks; the listener gets onChanged with true when the device status is 0x00.
     */
    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.STOP_BIS,
                LorvevelMessageID.LEAUDIO_STOP_BIS,
                listener
        );

        flow.setExecution(this::doStopLeAudioBisFlow);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * The code array goes into the flow unchanged and is echoed back.
     */
    @Override
    public final void setLeAudioBroadcastCode(byte[] code, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BROADCAST_CODE", code);

        FlowObj flow = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_BROADCAST_CODE,
                LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE,
                params,
                listener
        );
        flow.setExecution(this::doSetLeAudioBroadcastCodeFlow);
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    /**
     * Pushes an unsolicited result to global listeners, but only for the message IDs listed; any
     * other ID returns without a callback. TWS_STATUS first updates partnerExisting here and in
     * the sdk, so its content must be a Boolean. The message is marked as a push before
     * onGlobalChanged.
     */
    public final void updateGlobalResult(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = updateGlobalResult");

        switch (msg.getMsgID()) {
            case TWS_STATUS: {
                this.partnerExisting = (Boolean) msg.getMsgContent();
                sdk.setIsPartnerExisting(partnerExisting);
                logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
                break;
            }
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case TOUCH_STATUS:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
            case ADAPTIVE_EQ_INDEX:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case WIND_INFO:
            case LEAUDIO_BROADCAST_SOURCE:
            case LEAUDIO_SUBGROUP:
            case LEAUDIO_BIG_SYNC:
            case LEAUDIO_BIS_TERMINATED:
            case LEAUDIO_BIG_INFO:
            case LEAUDIO_SET_BROADCAST_CODE:
            case ENVIRONMENT_DETECTION_STATUS:
            case WIND_DETECTION_STATUS: {
                break;
            }
            case UNKNOWN_NOTIFY_FROM_DEVICE: {
                break;
            }
            default:
                return;
        }

        logger.d(logTag, "result = " + new Gson().toJson(msg));

        msg.setPush(true);
        this.onGlobalChanged(statusCode, msg);
    }

    /**
     * Delivers a result to the flow running at that moment, on a new thread via
     * doCallbackByThread. It tries flowLock at once and then waits up to 3000 ms. On timeout, or
     * with no running flow, nothing is delivered. sdk.runNextFlow() is called in every case.
     */
    public final void updateResult(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = updateResult");
        logger.d(logTag, "result = " + new Gson().toJson(msg));

        boolean locked = false;
        try {
            locked = sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (locked) {
                FlowObj entry = sdk.runningFlow;
                if (entry != null) {
                    doCallbackByThread(entry, statusCode, msg);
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

    /**
     * Device filter indexes: the values queryLorvevelFilterAndSetSetting returns and
     * queryCustomFilter maps from. Index 8 has no name here.
     */
    public class AB1568_ANC_INDEX {

        public static final int ANC_OFF = 0;
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;

        public static final int HYBRID_PASSTHRU_FILTER_1 = 5;
        public static final int HYBRID_PASSTHRU_FILTER_2 = 6;
        public static final int HYBRID_PASSTHRU_FILTER_3 = 7;

        public static final int PASSTHRU_FILTER_1 = 9;
        public static final int PASSTHRU_FILTER_2 = 10;
        public static final int PASSTHRU_FILTER_3 = 11;

        private AB1568_ANC_INDEX() {}
    }
}
