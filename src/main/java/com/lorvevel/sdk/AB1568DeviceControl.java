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

/**
 * This class controls one AB1568 device through three managers. It receives their MMI and ANC
 * notifications and turns requests into queued SDK flows.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {

    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;

    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();

    public LorvevelSDK sdk;
    public String deviceName;
    public LinkParam linkParam;

    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelAncMgr ancMgr;
    public AbstractHost host;
    public LorvevelConnector connector;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    public LorvevelLeAudioGroup leAudioGroup;

    public Integer bigHandle;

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
    public volatile boolean agentIsRight = false;
    public volatile boolean partnerExisting = false;
    public volatile boolean syncFlag = false;
    public volatile int multiAiIndex = 0;
    public volatile int agentAiSetting = 0;
    public volatile byte statusByte;
    public boolean optionFlag = false;
    public boolean ancUserTriggerRunning = false;

    public LorvevelAncSettings  ancSettings = new LorvevelAncSettings();

    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

    public AB1568DeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        this.agentDevice = connector.getDevice();
        // The target address serves as the device name, and it is also the key used to look up the
        // host.
        this.deviceName = this.agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.deviceName);
        // The partner starts as an empty device and only inherits the agent's preferred protocol.
        this.partnerDevice = new LorvevelDevice();
        this.partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LE Audio devices use a GATT link that also carries the related device address.
        // Every other protocol falls back to SPP.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            this.linkParam = new GattLinkParam(agentDevice.getTargetAddr());
            ((GattLinkParam) this.linkParam).setRelatedAddress(agentDevice.getRelatedDeviceMAC());
        }
        else {
            this.linkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }

        // All three managers share the same host, link parameters and handler, and all register
        // this object under logTag4. Each one stops on its first failure.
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

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, @Nullable LorvevelDeviceListener listener) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_BIS_PLAY_SBUGROUP, subGroup);
        // The request is only queued here. The SDK later runs doPlayLeAudioBisSubGroupFlow, and
        // its result comes back through performChangedResult.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS, data, listener);
        flowObj.setExecution(this::doPlayLeAudioBisSubGroupFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }


    /**
     * This returns false when the flow has no update handler set, and then no result reaches any
     * listener.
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
     * Only 0x00 counts as success, and any other status byte reports STATUS_FAIL.
     */
    private boolean performResult(FlowObj flowObj, byte status, Object msgContent) {
        return performResult(flowObj, status == 0x00 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msgContent);
    }

        @Override
    public void notifyAncStatus(byte status, short gain, byte mode) {
        logger4.d(logTag4, "notifyAncStatus, status = " + status +", gain = " + gain + ", mode = " + mode);
        FlowObj flowObj = sdk.runningFlow;
        // While the ear canal compensation flow runs, the status byte is only mapped to a UI
        // filter for that info, and ancSettings stays unchanged.
        if(flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS){
            earCanalCompensationInfo.setFilter(queryCustomFilter(status));
            return;
        }else if (sdk.runningFlow == null){
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // The device gain is in hundredths, so 250 becomes 2.5. The values are stored only while
        // some flow is running.
        ancSettings.setAncGain((double) (gain / 100.0));
        ancSettings.setAncPassthruFilter(status);
        ancSettings.setAncMode(mode);

    }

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

        // Same scaling as the three-argument overload. A gain of -100 becomes -1.0. The mode is
        // left as it was.
        ancSettings.setAncGain((double) (gain / 100.0));
        ancSettings.setAncPassthruFilter(status);

    }

    /**
     * This maps a device filter number to a UI_ANC_FILTER ordinal. Only 0 to 4 and 9 to 11 are
     * recognised, and every other value, including 5 to 8, gives 0. The place of default among the
     * cases does not change which case matches.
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
     * Unlike the private overload, this one maps 5 to 7 to the hybrid pass-through filters. Here 8
     * and unknown values give 0.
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
    private void doGetLeAudioBisStateCmd(FlowObj flow) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_GET_BIS_STATE");
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            try {
                // stateType is read as an unsigned 8-bit value and boxed. A failed read ends the
                // flow through failResult rather than performResult.
                performResult(flow, status, Integer.valueOf(lorvevelMmiStage.getResponseUInt8("stateType")));
            } catch (Exception e) {
                logger4.e(e);
                failResult(flow, e.getMessage());
            }

        });
        mmiMgr1568.sendCmd(cmd);
    }

    private void doPlayLeAudioBisSubGroupCmd(FlowObj flow, LorvevelLeAudioSubGroup subGroup) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_PLAY_BIS");
        // The index is cut to one byte, so 257 is sent as 1.
        cmd.setRequestUInt8("sub_group_idx", (byte) subGroup.index);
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

    private void doResetLeAudioBisCmd(FlowObj flow) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_BIS_RESET");
        cmd.onSendCompletion((status, lorvevelMmiStage) -> {

            // The boolean content repeats the status: it is true only for 0x00.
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

    private void doScanLeAudioBroadcastSourceBisCmd(FlowObj flow, int scanMode) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SCAN_BROADCAST_SOURCE");
        // The scan mode is cut to one byte, and the original int is echoed back as the result.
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

    private void doSelectLeAudioBroadcastSourceCmd(FlowObj flow, LorvevelLeAudioBroadcastSource broadcastSource) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SELECT_BROADCAST_SOURCE");
        // The address bytes go out in reverse: index 5 of getAddr() fills source_bd_addr_0 and
        // index 0 fills source_bd_addr_5. For example, {0x11,0x22,0x33,0x44,0x55,0x66} is sent as
        // 0x66 first and 0x11 last, so getAddr() must hold at least six bytes.
        cmd.setRequestUInt8("source_bd_addr_0", broadcastSource.getAddr()[5]);
        cmd.setRequestUInt8("source_bd_addr_1", broadcastSource.getAddr()[4]);
        cmd.setRequestUInt8("source_bd_addr_2", broadcastSource.getAddr()[3]);
        cmd.setRequestUInt8("source_bd_addr_3", broadcastSource.getAddr()[2]);
        cmd.setRequestUInt8("source_bd_addr_4", broadcastSource.getAddr()[1]);
        cmd.setRequestUInt8("source_bd_addr_5", broadcastSource.getAddr()[0]);
        cmd.setRequestUInt8("source_addr_type", (byte) broadcastSource.getAddrType());
        cmd.setRequestUInt8("source_adv_sid", (byte) broadcastSource.getAdvertisingSid());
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

    private void doSetLeAudioBroadcastCodeCmd(FlowObj flow, byte[] broadcastCode) {

        Context context = connector.getLorvevelLinker().getContext();
        MmiStage cmd = new MmiStage(mmiMgr1568, context, "LEAUDIO_SET_BROADCAST_CODE");
        // The code is sent as given, with no length check here. The same array is returned as the
        // result content.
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
     * This static entry lets code holding an instance trigger the private report. The report
     * always carries STATUS_SUCCESS.
     */
    public static void invokeCallbackPaReport(AB1568DeviceControl control) {
        control.callbackPaReport();
    }

    private void callbackPaReport() {
        // The group is taken and cleared before it is reported, so each stored group is delivered
        // at most once. A later report with no new group sends null content.
        LorvevelLeAudioGroup subgroup = this.leAudioGroup;
        this.leAudioGroup = null;

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);
        lorvevelBaseMsg.setMsgContent(subgroup);
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
        updateGlobalResult(status, lorvevelBaseMsg);

        // The BIG sync message is sent only when a handle was stored. The handle is cleared first,
        // so it is reported once and always after the subgroup message.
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
     * The global read handler always runs before the flow's own listener. A flow with no listener
     * still reaches the global handler.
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

    private void performChangedResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger4.d(logTag4, "function = performChangedResult");
        logger4.d(logTag4, "result = " + new Gson().toJson(msg));
        try {
            // The first tryLock takes the lock at once if it is free; otherwise the call waits up
            // to 3000 ms. If neither succeeds, no changed callback is posted for this result.
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                FlowObj flowObj = sdk.runningFlow;
                if (flowObj != null) {
                    // The callbacks run on a separate thread, so listener code does not run while
                    // this method holds the flow lock.
                    performChangedCallbackByThread(flowObj, status, msg);
                }
            }
        } catch (Exception e) {
            logger4.e(e);
        } finally {
            sdk.flowLock.unlock();
        }
        // The next queued flow is started after every result, whether or not the lock was taken or
        // a flow was running.
        sdk.runNextFlow();
    }

}
