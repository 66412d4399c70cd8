/*
 * Drives an AB155x-type earbud or headset through an MMI manager by turning each public API call
 * into a FlowObj that is queued on the SDK and later started by processFlow. Each do* method sends
 * one or more MMI requests. The replies arrive on the LorvevelMmiListener callbacks, which cache
 * partial data in agentDevice, partnerDevice, ancSettings and the static KeyActionInfo gesture
 * lists. Once the last expected reply is in, the callback finishes the running flow through
 * updateResult, which calls the flow's listener on a new thread under sdk.flowLock and then asks
 * the SDK to run the next flow. Unsolicited device changes go out through updateGlobalResult and
 * leave the queue alone. Until a TWS status or channel reply sets partnerExisting and
 * agentIsRight, both read as false, so partner-dependent flows treat the partner as absent.
 */
package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Device control for AB155x. API calls are queued as FlowObj items and started by processFlow. The
 * MMI manager's replies arrive on the LorvevelMmiListener methods, which finish the running flow
 * through updateResult or push unsolicited changes through updateGlobalResult.
 */
public class AB155xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener {

    /* Basic usage */
    public String logTag2 = "AB155xDeviceControl";
    public LorvevelLogger logger2 = LorvevelLogger.getInstance();
    /**
     * Owner of the flow queue: runningFlow, flowLock, addFlow and runNextFlow all live on this
     * object, and every result path in this class goes through it.
     */
    public LorvevelSDK sdk;
    public LorvevelConnector connector;
    public LorvevelDevice agentDevice;
    /**
     * Address of the connected device, taken from the connector's device; it picks the host and is
     * the address the MMI manager and link parameters are built for.
     */
    public String targetAddr;
    /**
     * Every device request in this class goes through this manager, and its replies come back
     * through the listener methods below.
     */
    public LorvevelMmiMgr mmiMgr;
    public AbstractHost host;
    /**
     * A GattLinkParam that also carries the related device MAC when the preferred protocol is BLE
     * or LEA, and an SppLinkParam for any other protocol.
     */
    public LinkParam linkParam;

    /* Device data model */
    private final String KEY_DEVICE_NAME = "DEVICE_NAME";
    private final String KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    private final String KEY_BEHAVIOR = "BEHAVIOR";
    /**
     * Holds the requested voice-assistant index as an Integer, read by doSetMultiAiStatus.
     */
    private final String KEY_MULTI_AI = "MULTIAI";
    private final String KEY_GESTURE = "GESTURE";
    private final String KEY_GESTURE_LIST = "GESTURELIST";
    private final String KEY_RESET_GESTURE = "RESET_GESTURE";
    /**
     * ANC keys used by setAncSetting and doSetAncSettings: the UI filter ordinal (Integer), the
     * gain (Double), the save flag (Boolean), the filter mode (Integer) and the sync mode
     * (Integer). OnAncTurnOff also reads the filter back from the running flow.
     */
    private final String ANC_PASSTHRU_FILTER = "ANC_PASSTHRU_FILTER";
    private final String ANC_PASSTHRU_GAIN = "ANC_PASSTHRU_GAIN";
    private final String ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
    private final String ANC_FILTER_MODE = "ANC_FILTER_MODE";
    private final String ANC_SYNC_MODE = "ANC_SYNC_MODE";
    private final String KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
    private final String KEY_AUTO_POWER_OFF_INTERVAL = "AUTO_POWER_OFF_INTERVAL";
    /**
     * Holds the smart-switch value as an Integer; 1 and 2 are the only values
     * doSetSmartSwitchStatus acts on.
     */
    private final String SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
    /**
     * Custom command bytes and the expected response type, put by sendCustomCommand and read by
     * doSendCustomCommand.
     */
    private final String SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    private final String RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
    private final String SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";

    /* Variables */
    public LorvevelDevice partnerDevice;
    /**
     * Last raw byte reported by OnAncTurnOn or OnPassThrough; nothing else in this class reads it.
     */
    public volatile byte ancState;
    /**
     * Shared ANC cache. Set flows, status replies and notifications all write into this one
     * object, and several results put this same instance into their message list, so a listener
     * holding an earlier message sees later changes to it.
     */
    public LorvevelAncSettings ancSettings = new LorvevelAncSettings();
    /**
     * Last find-me channel and behavior that the device accepted; they start at 0 and are written
     * only when the find-me stage succeeds, and doGetFindMyBuds reports them without asking the
     * device.
     */
    public volatile int targetDeviceChannel = 0;
    public volatile int behavior = 0;
    /**
     * Set by notifyAgentIsRight. When true the agent owns the even gesture IDs and the first
     * sealing byte is the right earbud's; when false the agent owns the odd IDs and the first
     * sealing byte is the left one's.
     */
    public volatile boolean agentIsRight = false;
    /**
     * Written by notifyPartnerIsExisting and by TWS_STATUS messages in updateGlobalResult.
     * processFlow copies it into each flow when the flow starts.
     */
    public volatile boolean partnerExisting = false;
    /**
     * Set when the partner's NV reload succeeds during a multi-AI set, cleared at the start of
     * every such set; the agent's later reload reports success only when this is set or no partner
     * exists.
     */
    public volatile boolean multiAiPending = false;
    /**
     * Requested assistant index; it is stored before the partner check and is the value reported
     * when the set completes.
     */
    public volatile int multiAiIndex = 0;
    /**
     * Index the agent reported in the last get; the partner's reply is compared with it, so the
     * agent's reply has to arrive first.
     */
    public volatile int vaIndex = 0;

    /**
     * Device-side filter numbering: 0 off, 1 to 4 ANC, 5 to 7 pass-through.
     * queryLorvevelFilterAndSetSetting and queryCustomFilter convert between these and UI_ANC_FILTER
     * ordinals.
     */
    public class AB155x_ANC_INDEX {
        /**
         * Index including:
         *      ANC
         *      PASSTHRU
         *      OFF
         */
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;
        public static final int PASSTHRU_FILTER_1 = 5;
        public static final int PASSTHRU_FILTER_2 = 6;
        public static final int PASSTHRU_FILTER_3 = 7;
        public static final int ANC_OFF = 0;

        /**
         * A private constructor so the holder cannot be instantiated from outside; only its
         * constants are meant to be used.
         */
        private AB155x_ANC_INDEX() {}
    }

    /*-----------------------------------------------------------Function---------------------------------------------------------------------*/

    public AB155xDeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        // The device, target address and host are read in this order because the host lookup is
        // keyed by the target address.
        this.agentDevice = this.connector.getDevice();
        this.targetAddr = agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(targetAddr);
        // The partner copies the agent's preferred protocol; its other fields stay unset until
        // callbacks report them.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());
        // BLE and LEA links go through GATT with the related address attached; every other
        // protocol falls back to SPP.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA){
            this.linkParam = new GattLinkParam(agentDevice.getTargetAddr());
            ((GattLinkParam)linkParam).setRelatedAddress(agentDevice.getRelatedDeviceMAC());
        }else{
            this.linkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }
        /****     MMI Manager     ****/
        mmiMgr = new LorvevelMmiMgr(targetAddr, host, linkParam, this.sdk.handler);
        // Registered under logTag2 as its key. The MMI manager's replies come back through this
        // class's LorvevelMmiListener methods.
        mmiMgr.addListener(logTag2, this);
        // A stop reported by the manager reaches onStopped, which fails the running flow with the
        // reason text.
        mmiMgr.setMgrStopWhenFail(true);
    }

    /**
     * Copies ID and action into new LorvevelGestureInfo objects. Every element must be an
     * LorvevelGestureSettings, or a ClassCastException is thrown.
     */
    public final List ConvertToGestureInfo(List gestureInfoList) {
        List LorvevelGestureSetting_list = new ArrayList();
        for (int i = 0; i < gestureInfoList.size(); i++) {
            // New objects are built and the input list is left unchanged; an empty input gives an
            // empty list.
            LorvevelGestureInfo gesture = new LorvevelGestureInfo(
                    ((LorvevelGestureSettings) gestureInfoList.get(i)).getGestureId(),
                    ((LorvevelGestureSettings) gestureInfoList.get(i)).getActionId()
            );

            LorvevelGestureSetting_list.add(gesture);
        }
        return LorvevelGestureSetting_list;
    }

    /**
     * Reverse of ConvertToGestureInfo. Every element must be an LorvevelGestureInfo.
     */
    public final List ConvertToGestureSettings(List gestureInfoList) {
        List LorvevelGestureInfo_list = new ArrayList();
        for (int i = 0; i < gestureInfoList.size(); i++) {
            LorvevelGestureSettings gesture = new LorvevelGestureSettings(
                    ((LorvevelGestureInfo) gestureInfoList.get(i)).getGestureId(),
                    ((LorvevelGestureInfo) gestureInfoList.get(i)).getActionId());
            LorvevelGestureInfo_list.add(gesture);
        }
        return LorvevelGestureInfo_list;
    }

    /**
     * Checks whether every gesture in the list belongs to the agent's channel
     * (even IDs when the agent is right, odd IDs otherwise).
     *
     * @param gestureInfoList setting
     * @return true, if no gesture in the setting targets the other channel
     */
    public final boolean IsSetGestureToExistChannel(List gestureInfoList) {
        int gestureId;
        // The right agent owns even IDs, so any odd ID belongs to the absent side; for example,
        // with the agent on the right, [2, 4] returns true and [2, 3] returns false on reaching 3.
        // An empty list returns true in both branches.
        if (agentIsRight) {
            for (int i = 0; i < gestureInfoList.size(); i++) {
                gestureId = ((LorvevelGestureInfo) gestureInfoList.get(i)).getGestureId();
                if (gestureId % 2 == 1) {
                    return false;
                }
            }
            return true;
        } else {
            for (int i = 0; i < gestureInfoList.size(); i++) {
                gestureId = ((LorvevelGestureInfo) gestureInfoList.get(i)).getGestureId();
                if (gestureId % 2 == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A2DP, antenna and audio path reports are ignored by this control.
     */
    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {

    }

    @Override
    public void notifyGetAntennaInfo(byte antennaId, AntennaInfo antennaInfo) {

    }

    @Override
    public void notifySetAudioPath(byte audioPath) {

    }

    @Override
    public void onAudioPathChanged(byte audioPath) {

    }

    /**
     * ANC state OFF callback
     */
    @Override
    public final void OnAncTurnOff(byte ancGain) {
        // Reached after doSetAncSettings has called turnAncOff. Replies that arrive while no flow
        // is running, or while a flow other than an ANC set is running, are dropped.
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        FlowObj flowObj = this.sdk.runningFlow;
        if (flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
            return;
        }
        // The stored value is the UI filter ordinal given to setAncSetting, unboxed as an int; the
        // result is sent only when it equals 0, and otherwise the method ends without reporting.
        int SETTING_ANC_PASSTHRU_FILTER = (int) flowObj.getParameter().get(ANC_PASSTHRU_FILTER);

        if (SETTING_ANC_PASSTHRU_FILTER == AB155x_ANC_INDEX.ANC_OFF) {
            LinkedList<LorvevelAncSettings> ancsettingslist = new LinkedList<>();
            // The shared ancSettings instance is sent, already updated by
            // queryLorvevelFilterAndSetSetting when the flow started.
            ancsettingslist.add(ancSettings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancsettingslist);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * ANC state ON/PASSTHRU callback
     */
    @Override
    public final void OnAncTurnOn(byte ancGain) {
        // Only records the byte; an ANC-on set completes later in notifySetAncPassThruGain when
        // not saving, or in OnRespSuccess for the NV write when saving.
        this.ancState = ancGain;
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
    }

    /**
     * Battery callback for both right and left earbud
     *
     * @param type  role of the reporting device
     * @param batt  battery level
     */
    @Override
    public final void OnBattery(byte type, byte batt) {
        // doGetBatteryInfo asks for the agent first and then, if the flow saw a partner, for the
        // partner, so this runs once or twice per request and must report only on the last reply.
        logger2.d(logTag2, "function = " + "OnBattery: " + "role: " + type + "; level: " + batt);
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        // True when this is the last battery reply expected for the running flow
        boolean reportReady;
        // With a partner, the agent's reply is not final (false) and the partner's reply is
        // (true); without one, the agent's reply is final. A reply from any other role is never
        // final.
        if (type == AgentPartnerEnum.AGENT.getId()) {
            reportReady = !this.sdk.runningFlow.isPartnerExisting();
        } else if (type == AgentPartnerEnum.PARTNER.getId()) {
            reportReady = true;
        } else {
            reportReady = false;
        }

        // Any role other than the agent, including an unknown one, is written to the partner
        // device.
        if (type == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setBatteryInfo(batt);

            // When the agent is alone, the partner level is set to -1 so that a stale earlier
            // value is not reported.
            if (reportReady) {
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            this.partnerDevice.setBatteryInfo(batt);
        }


        // Levels are cached for every flow, but a result is sent only when a battery flow is
        // running. For example, agent 80 with no partner yields master level 80 and slave level
        // -1: the master level is the agent's and the slave level is the partner's.
        if (reportReady && this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            int batLeft = this.agentDevice.getBatteryInfo();
            batteryInfo.setMasterLevel(batLeft);
            int batRight = this.partnerDevice.getBatteryInfo();
            batteryInfo.setSlaveLevel(batRight);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void OnFindMeState(byte b) {
        // Only logs; a find-me set is completed by OnRespSuccess when its stage succeeds.
        logger2.d(logTag2, "function = " + "OnFindMeState");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }

    /**
     * PASSTHRU state callback
     */
    @Override
    public final void OnPassThrough(byte state) {
        // Stores the byte in ancState; no result is sent from here.
        this.ancState = state;
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }

    /**
     * For MMI response actions based upon execute action result
     *
     * @param action
     */
    @Override
    public final void OnRespSuccess(String action) {
        // The action is the simple class name of the stage that succeeded, and it is matched
        // against four stage classes; any other name is ignored.
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // The reported channel and behavior come from the running flow's parameters and are also
        // kept in the fields, so a later getFindMyBuds returns what was last set.
        if (action.equals(MmiStageFindMe.class.getSimpleName())) {
            logger2.d(logTag2, "state = " + "OnRespSuccess - MmiStageFindMe");

            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
            FlowObj flowObj = this.sdk.runningFlow;
            if (flowObj != null) {
                // The values are unboxed as int, so the running flow must carry both keys as
                // Integers.
                targetDeviceChannel = (int) flowObj.getParameter().get("DEVICE_CHANNEL");
                behavior = (int) sdk.runningFlow.getParameter().get("BEHAVIOR");

                myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
                myBudsInfo.setBehavior(behavior);
            }
            LorvevelMyBudsMsg findMeStatusMsg = new LorvevelMyBudsMsg(myBudsInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, findMeStatusMsg);

        } else if (!partnerExisting && action.equals(MmiStageSetClassicDeviceName.class.getSimpleName())) {
            logger2.d(logTag2, "state = " + "OnRespSuccess - SetClassicDeviceName");

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);

            FlowObj flowObj = this.sdk.runningFlow;
            if (flowObj != null) {
                msg.setMsgContent((String) flowObj.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (partnerExisting && action.equals(MmiStageSetClassicDeviceNameRelay.class.getSimpleName())) {
            logger2.d(logTag2, "state = " + "OnRespSuccess - SetClassicDeviceNameRelay");

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);

            FlowObj flowObj = this.sdk.runningFlow;
            if (flowObj != null) {
                msg.setMsgContent((String) flowObj.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (action.equals(MmiStage_WriteNV.class.getSimpleName())) {
            logger2.d(logTag2, "state = " + "OnRespSuccess - MmiStage_WriteNV");
            // NV write successes during any other flow are ignored here.
            if (this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                LinkedList<LorvevelAncSettings> ancsettingslist = new LinkedList<>();
                ancsettingslist.add(ancSettings);
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancsettingslist);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
    }

    /**
     * Input different flows and execute them.
     *
     * @param flowObj Flow object
     * @return true if the flow is handled by this control
     */
    @Override
    public final boolean processFlow(FlowObj flowObj) {
        // Called by the SDK for each queued flow. The return value tells the caller whether this
        // control handled the flow enum.
        logger2.d(logTag2, "function = execFlow");
        logger2.d(logTag2, "execFlow: " + flowObj.getFlowEnum());
        // The partner flag is stamped into the flow when it starts, so OnBattery and
        // doGetBatteryInfo work from the same value even if a later notification changes the
        // field.
        flowObj.setPartnerExisting(this.partnerExisting);
        // The whole flow, including its parameter map, is serialised with Gson just for this log
        // line.
        logger2.d(logTag2, "variable = " + new Gson().toJson(flowObj));
        switch (flowObj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flowObj);
                return true;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flowObj);
                return true;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flowObj);
                return true;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flowObj);
                return true;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flowObj);
                return true;
            case SET_DEVICE_NAME:
                doSetDeviceName(flowObj);
                return true;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flowObj);
                return true;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flowObj);
                return true;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flowObj);
                return true;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flowObj);
                return true;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flowObj);
                return true;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                return true;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
                return true;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                return true;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                return true;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(flowObj);
                return true;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flowObj);
                return true;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flowObj);
                return true;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                return true;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flowObj);
                return true;

        }

        // Enums not listed above are refused, including ones that doCallbackByThread knows how to
        // report.
        return false;
    }

    public final void readAncNv() {
        logger2.d(logTag2, "function = " + "readAncNV");

        // The reply lands in notifyReadAncNv, which stores the raw bytes in ancSettings for the
        // next write-back.
        mmiMgr.getAncData();
    }

    public final void saveAncSettingToNv() {
        logger2.d(logTag2, "function = " + "saveAncSettingToNv");

        // The bytes come from ancSettings as they stand when this is called; partnerExisting and
        // the fixed 0xE18C value are passed on to the manager unchanged.
        byte[] ancData = generateWriteBackAncData();
        mmiMgr.saveAncData(ancData, partnerExisting, 0xE18C);
    }

    public final void updateCancelResult(final FlowObj flowObj, String reason) {
        // The message carries the flow's own message ID and text such as "CANCEL: Partner is not
        // found."; sending it through updateResult also moves the queue on.
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("CANCEL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Listener code runs on a fresh thread, never on the MMI callback thread. The flow is passed
     * in rather than read from sdk.runningFlow because updateResult calls runNextFlow right after
     * starting the thread, and the running flow may already have changed.
     */
    public final void doCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read flows go to onGlobalRead and the flow's onRead; set flows go to
                    // onGlobalChanged and the flow's onChanged; any other enum gets no callback. A
                    // null listener still gets the global callback.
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
                        case GET_AUDIO_FEATURE_CAPABILITY: {
                            onGlobalRead(status, msg);
                            logger2.d(logTag2, "state = " + "updateOnRead: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onRead(status, msg);
                            }

                            break;
                        }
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
                        case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS: {
                            onGlobalChanged(status, msg);
                            logger2.d(logTag2, "state = " + "updateOnChanged: " + flowObj.getFlowEnum());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onChanged(status, msg);
                                return;
                            }

                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } catch (Exception e) {
                    logger2.e(e);
                    return;
                }
            }
        }).start();

    }

    /**
     * The status reply lands in notifyAncStatus, which only caches filter and gain. The later
     * pass-through gain reply in notifyGetPassThruGain sends the result, so this order of requests
     * has to be kept.
     */
    public final void doGetAncSettings(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetAncSettings-begin");
        /****     ANC Status     ****/
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();

        logger2.d(logTag2, "function = doGetAncSettings-end");
    }

    public final void doGetAutoPlayPauseStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetAutoPlayPauseStatus-begin");

        // The reply comes back through notifyIrOnOff.
        mmiMgr.getAutoPlayPauseStatus();

        logger2.d(logTag2, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doGetBatteryInfo(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetBatteryInfo-begin");
        /****     Get agent battery     ****/
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        /****     Get partner battery     ****/
        if (flowObj.isPartnerExisting()) {
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }

        logger2.d(logTag2, "function = doGetBatteryInfo-end");
    }

    /**
     * Requests go channel, name, firmware version, then firmware info, agent before partner.
     * notifyFwInfo reports on the agent's info when alone and on the partner's info otherwise, so
     * firmware info must stay the last request for each side.
     */
    public final void doGetDeviceInfo(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetDeviceInfo-begin");
        /****     Get Agent Channel for target device channel ****/
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        // The device MAC is taken from the link's target address instead of being asked from the
        // device.
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());

        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mmiMgr.getFwInfo(AgentPartnerEnum.AGENT);
        /****     Basic info check ****/
        if (partnerExisting) {
            mmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);
            // Roles and connectability are set from the cached partner flag right away and do not
            // wait for any reply.
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            // The partner is given the agent's target address as its MAC, the only address this
            // control knows.
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }

        logger2.d(logTag2, "function = doGetDeviceInfo-end");
    }

    public final void doGetFindMyBuds(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetFindMyBuds-begin");
        // No device request is made: the cached find-me values are reported straight away, and
        // they read 0 and 0 until a set has succeeded.
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
        myBudsInfo.setBehavior(behavior);
        LorvevelMyBudsMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);

        logger2.d(logTag2, "function = doGetFindMyBuds-end");
    }

    public final void doGetGestureStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetGestureStatus-begin");

        // The static got-gesture cache is cleared before the key map is asked for, so entries from
        // an earlier read do not remain in it when notifyGetKeyMap reads it.
        KeyActionInfo.clearGotGestureSetting();
        logger2.d(logTag2, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr.getKeyMap(true, partnerExisting);
        logger2.d(logTag2, "function = doGetGestureStatus-end");
    }

    public final void doGetMultiAiStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetMultiAiStatus-begin");
        // Earbuds need a partner for this request and are cancelled without one; a headset skips
        // the check. The reply is handled in notifyGetVaIndex.
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (partnerExisting == false) {
                updateCancelResult(flowObj, "Partner is not found.");
                logger2.d(logTag2, "error = doGetMultiAiStatus: " + "Partner is not found.");
                logger2.d(logTag2, "function = doGetMultiAiStatus-end");
                return;
            }
        }

        mmiMgr.getVaIndex(true, partnerExisting);

        logger2.d(logTag2, "function = doGetMultiAiStatus-end");
    }

    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetRunningOTAInfo-begin");
        // The OTA status comes from the SDK's fotaStatus with no device request; only earbuds
        // without a partner are cancelled.
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (partnerExisting == false) {
                updateCancelResult(flowObj, "Partner is not found.");
                logger2.d(logTag2, "error = doGetRunningOTAInfo: " + "Partner is not found.");
                logger2.d(logTag2, "function = doGetRunningOTAInfo-end");
                return;
            }
        }

        LorvevelOTAInfo lorvevelOTAInfo = new LorvevelOTAInfo();
        lorvevelOTAInfo.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg OTAInfoMsg = new LorvevelOTAInfoMsg(lorvevelOTAInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, OTAInfoMsg);

        logger2.d(logTag2, "function = doGetRunningOTAInfo-end");
    }

    public final void doGetSealingStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetSealingStatus-begin");
        // The partner check runs first, so a headset without a partner is cancelled with the
        // earbuds message, not the headset one.
        if (partnerExisting == false) {
            logger2.d(logTag2, "error = doGetSealingStatus: " + "Please check both of earbuds exist.");
            updateCancelResult(flowObj, "Please check both of earbuds exist.");
            return;
        }
        if (sdk.getDeviceType() == DeviceType.HEADSET) {
            logger2.d(logTag2, "error = doGetSealingStatus: " + "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            updateCancelResult(flowObj, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            return;
        }
        // The reply is handled in notifyLeakageDetectionStatus.
        mmiMgr.doLeakageDetection(true);

        logger2.d(logTag2, "function = doGetSealingStatus-end");
    }

    public final void doGetSmartSwitchStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetSmartSwitchStatus-begin");
        // The reply lands in notifyGameModeState, which reports the device byte plus one.
        mmiMgr.getGameModeState();

        logger2.d(logTag2, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doGetTwsConnectStatus-begin");
        /****
         Get channel and partner existence
         ****/
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger2.d(logTag2, "function = doGetTwsConnectStatus-end");
    }

    public final void doResetGestureStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doResetGestureStatus-begin");
        // 255 resets every gesture, 254 drops the even IDs and keeps the odd ones, and 253 drops
        // the odd IDs and keeps the even ones. Any other value is treated like 253, because only
        // 254 selects even.
        int iN_resetIndex = (int) flowObj.getParameter().get(KEY_RESET_GESTURE);
        if (iN_resetIndex == 255) {
            KeyActionInfo.clearToSetGestureSetting();
        } else {
            logger2.d(logTag2, "variable = mIsAgentRight: " + agentIsRight);

            // A right agent owns the even IDs, so 253 (dropping odd) targets the partner; a left
            // agent owns the odd IDs, so 254 targets the partner. Either case is cancelled when no
            // partner exists.
            if ((partnerExisting == false && agentIsRight == true && iN_resetIndex == 253)
                    || (partnerExisting == false && agentIsRight == false && iN_resetIndex == 254)) {
                logger2.d(logTag2, "error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                updateCancelResult(flowObj, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            } else {

                /**
                 * Determine if the gesture reset for agent or partner
                 */
                int msgGetGestureId = 0;
                if (iN_resetIndex == 254) {
                    msgGetGestureId = 0;
                } else {
                    msgGetGestureId = 1;
                }

                /**
                 * Reset Gesture ID
                 */
                logger2.d(logTag2, "variable = Reset gesture ID: " + iN_resetIndex);
                logger2.d(logTag2, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                List<LorvevelGestureInfo> afterCombinedList = new ArrayList<LorvevelGestureInfo>();
                for (int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
                    int gesId = KeyActionInfo.getGotGestureSetting().get(i).getGestureId();
                    // Check if right or left earbud
                    if (gesId % 2 != msgGetGestureId) {
                        afterCombinedList.add(KeyActionInfo.getGotGestureSetting().get(i));
                    }
                }
                KeyActionInfo.setToSetGestureSetting(afterCombinedList);
            }
        }
        logger2.d(logTag2, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger2.d(logTag2, "variable = mIsPartnerExisting: " + partnerExisting);
        // The combined list is written to the device; completion is reported in notifyReloadNv,
        // which also copies the to-set list into the got list on success.
        mmiMgr.setKeyMap(true, partnerExisting);

        logger2.d(logTag2, "function = doResetGestureStatus-end");
    }


    public final void doSendCustomCommand(FlowObj flowObj) {
        // The command array is passed on as is, without a copy. The response type is cast from the
        // boxed value, so it must have been stored as a Byte or a ClassCastException is thrown.
        // The reply comes back through notifyCustomResp.
        byte[] cmd = (byte[]) flowObj.getParameter().get(SEND_CUSTOM_CMD);
        int respType = (byte) flowObj.getParameter().get(RESP_CUSTOM_TYPE);

        byte[] tmpByte = cmd;

        mmiMgr.sendCustomCommand(tmpByte, (byte) respType);
    }

    public final void doSetAncSettings(FlowObj flowObj) {
        logger2.d(logTag2, "function = doSetAncSettings-begin");
        // The parameters are unboxed as int, double, boolean, int and int, which matches what
        // setAncSetting puts in the map.
        int ANC_ID = (int) flowObj.getParameter().get(ANC_PASSTHRU_FILTER);
        double ANC_GAIN = (double) flowObj.getParameter().get(ANC_PASSTHRU_GAIN);
        boolean ANC_SAVE = (boolean) flowObj.getParameter().get(ANC_SAVE_OR_NOT);
        int filterMode = (int) flowObj.getParameter().get(ANC_FILTER_MODE);
        int syncMode = (int) flowObj.getParameter().get(ANC_SYNC_MODE);
        ancSettings.setSaveOrNot(ANC_SAVE);
        ancSettings.setAncMode(filterMode);

        // The UI filter is converted to the device code, and the cached gains and filters are
        // updated in the same call.
        byte ANC_CMD = (byte) queryLorvevelFilterAndSetSetting(ANC_ID, ANC_GAIN);
        // -1 is kept as -1; any other sync value is cut down to its low byte.
        byte ANC_SYNC = syncMode == -1 ? -1 : (byte) syncMode;
        // Device code 0 turns ANC off, and the result is then sent from OnAncTurnOff.
        if (ANC_CMD == AB155x_ANC_INDEX.ANC_OFF) {
            mmiMgr.turnAncOff(ANC_SYNC);
            return;
        } else {
            if (ANC_SAVE) {
                // When saving, the stored ANC data is requested before anything else, and
                // saveAncSettingToNv builds the write-back bytes from ancSettings after the new
                // filter and gain are sent.
                readAncNv();
            }
            mmiMgr.turnAncOn(ANC_CMD, (byte) filterMode, ANC_SYNC);
            // The gain is sent in hundredths and truncated toward zero: 1.5 becomes 150 and 0.257
            // becomes 25.
            mmiMgr.setAncPassThruGain((short) (ANC_GAIN * 100), ANC_SYNC, false);

            if (ANC_SAVE) {
                saveAncSettingToNv();
            }
        }

        logger2.d(logTag2, "function = doSetAncSettings-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doSetAutoPlayPauseStatus-begin");
        boolean enableOrNot = (boolean) flowObj.getParameter().get(KEY_AUTO_PAUSE_ONOFF);

        // The reply comes back through notifyIrOnOff.
        mmiMgr.setAutoPlayPauseStatus(enableOrNot);

        logger2.d(logTag2, "function = doSetAutoPlayPauseStatus-end");
    }

    public final void doSetDeviceName(FlowObj flowObj) {
        logger2.d(logTag2, "function = setDeviceName-begin");
        boolean flag = true;
        // Earbuds without a partner are cancelled; a headset is always allowed. Completion comes
        // through OnRespSuccess for the matching name stage.
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (partnerExisting == false) {
                flag = false;
                updateCancelResult(flowObj, "Partner is not found.");
                logger2.d(logTag2, "error = setDeviceName: " + "Partner is not found.");
            }
        }
        if (flag) {
            String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
            mmiMgr.setClassicDeviceName(deviceName, partnerExisting);
        }
        logger2.d(logTag2, "function = setDeviceName-end");
    }

    public final void doSetFindMyBuds(FlowObj flowObj) {
        logger2.d(logTag2, "function = " + "doSetFindMyBuds-begin");
        int channel = (int) flowObj.getParameter().get(KEY_DEVICE_CHANNEL);
        // This local value hides the behavior field, which is updated only when the find-me stage
        // succeeds.
        int behavior = (int) flowObj.getParameter().get(KEY_BEHAVIOR);

        byte behaviorFirst = 0;
        byte behaviorSecond = 0;
        byte channelMode = 0;
        // Channels 0 and 3 map to mode 2 and channel 1 to mode 1; any other channel leaves mode 0.
        switch (channel) {
            case 0:
                channelMode = 2;
                break;
            case 1:
                channelMode = 1;
                break;
            case 3:
                channelMode = 2;
                break;
        }

        // Behavior 1 gives (0,1), 2 gives (1,0) and 3 gives (1,1); any other value sends (0,0).
        switch (behavior) {
            case 1:
                behaviorFirst = 0;
                behaviorSecond = 1;
                break;
            case 2:
                behaviorFirst = 1;
                behaviorSecond = 0;
                break;
            case 3:
                behaviorFirst = 1;
                behaviorSecond = 1;
                break;
        }

        mmiMgr.findMe(behaviorFirst, behaviorSecond, channelMode);
        logger2.d(logTag2, "function = " + "doSetFindMyBuds-end");
    }

    public final void doSetGestureStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doSetGestureStatus-begin");
        // The list the caller passed is used as is; its elements must be LorvevelGestureSettings
        // for the conversions to succeed.
        List gestureSettingList = (List<LorvevelGestureSettings>) flowObj.getParameter().get(KEY_GESTURE_LIST);
        logger2.d(logTag2, "variable = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(gestureSettingList)));
        logger2.d(logTag2, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
        // The requested gestures become the to-set list first, so the channel and support checks
        // below run on the request alone, before the gestures kept from the got list are added.
        KeyActionInfo.setToSetGestureSetting(ConvertToGestureInfo(gestureSettingList));

        if (!partnerExisting && !IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {
            logger2.d(logTag2, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            updateCancelResult(flowObj, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }

        /// Check unsupported gestures or actions
        String error_msg = "";
        // The loop stops at the first entry with gesture 9 or 10 or action 210 or 211, and the
        // flow is cancelled with that entry's message.
        for (int i = 0; i < KeyActionInfo.getToSetGestureSetting().size(); i++) {
            int gesId = KeyActionInfo.getToSetGestureSetting().get(i).getGestureId();
            int actId = KeyActionInfo.getToSetGestureSetting().get(i).getActionId();
            if (gesId == 9 ||
                    gesId == 10) {
                error_msg = "AB155x doesn't support gesture (DLONG)";
            } else if (actId == 210 ||
                    actId == 211) {
                error_msg = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
            }

            if (error_msg != "") {
                logger2.d(logTag2, "error = SetGestureStatus: " + error_msg);
                updateCancelResult(flowObj, error_msg);
                return;
            }
        }

        // Every previously read gesture whose ID is not in the request is added back unchanged.
        // For example, got [(1,a),(2,b)] and request [(2,c)] give the to-set list [(2,c),(1,a)],
        // so gestures the caller did not mention are kept on the device.
        for (int iGot = 0; iGot < KeyActionInfo.getGotGestureSetting().size(); iGot++) {
            boolean flagSame = false;
            for (int iset = 0; iset < gestureSettingList.size(); iset++) {
                if (((LorvevelGestureSettings) gestureSettingList.get(iset)).getGestureId() ==
                        KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId()) {
                    flagSame = true;
                    break;
                }
            }
            if (!flagSame) {
                KeyActionInfo.addToSetGestureSetting(KeyActionInfo.getGotGestureSetting().get(iGot));
            }
        }

        logger2.d(logTag2, "state = " + "To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
        logger2.d(logTag2, "variable = mIsPartnerExisting: " + partnerExisting);
        // Completion comes through notifyReloadNv; notifySetKeyMap only logs.
        mmiMgr.setKeyMap(true, partnerExisting);

        logger2.d(logTag2, "function = doSetGestureStatus-end");
    }


    public final void doSetMultiAiStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doSetMultiAiStatus-begin");

        // The index is stored before the partner check, so a cancelled request still overwrites
        // the field.
        multiAiIndex = (int) flowObj.getParameter().get(KEY_MULTI_AI);
        logger2.d(logTag2, "variable = Ai index: " + multiAiIndex);
        if (sdk.getDeviceType() == DeviceType.EARBUDS) {
            if (partnerExisting == false) {
                updateCancelResult(flowObj, "Partner is not found.");
                logger2.d(logTag2, "error = doSetMultiAiStatus: " + "Partner is not found.");
                logger2.d(logTag2, "function = doSetMultiAiStatus-end");
                return;
            }
        }
        // The pending flag is cleared here so that a partner reload left over from an earlier set
        // cannot complete this one.
        multiAiPending = false;
        mmiMgr.setVaIndex((byte) multiAiIndex, partnerExisting);
        logger2.d(logTag2, "function = doSetMultiAiStatus-end");
    }

    public final void doSetSmartSwitchStatus(FlowObj flowObj) {
        logger2.d(logTag2, "function = doSetSmartSwitchStatus-begin");
        int gameModeByte = (int) flowObj.getParameter().get(SMART_SWITCH_STATUS);
        // 1 turns game mode off and 2 turns it on, the reverse of the 2/1 reported by
        // onGameModeStateChanged; any other value sends no command.
        if (gameModeByte == 1) {
            mmiMgr.setGameModeState(false);
        } else if (gameModeByte == 2) {
            mmiMgr.setGameModeState(true);
        }
        logger2.d(logTag2, "function = doSetSmartSwitchStatus-end");
    }

    public final void updateFailResult(FlowObj flowObj, String reason) {
        // Like updateCancelResult, but the text starts with "FAIL: " and the status is
        // STATUS_FAIL.
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("FAIL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Builds six bytes: the first stored byte with bit 0 set when the filter is non-zero and
     * cleared when it is 0, then the device filter code, then the ANC gain and pass-through gain
     * each as a short in hundredths. The stored data must be non-null and non-empty, or the first
     * read throws.
     */
    public final byte[] generateWriteBackAncData() {
        int FILTER = ancSettings.getAncPassthruFilter();
        double ANC_GAIN = ancSettings.getAncGain();
        double PASSTHRU_GAIN = ancSettings.getPassthruGain();
        byte[] ANC_DATA = ancSettings.getAncData();

        byte[] cmd = new byte[6];

        if (FILTER != 0) {
            // For example, stored byte 0x10 with filter 5 gives 0x11, and with filter 0 it gives
            // 0x10.
            cmd[0] = (byte) (ANC_DATA[0] | 0x01);
        } else {
            cmd[0] = (byte) (ANC_DATA[0] & 0xFE);
        }

        cmd[1] = (byte) (FILTER);

        // Gain 1.0 becomes 100; the byte order of the pair is whatever Converter.shortToBytes
        // produces.
        byte[] gain = Converter.shortToBytes((short) (ANC_GAIN * 100.0));
        cmd[2] = gain[0];
        cmd[3] = gain[1];

        byte[] passgain = Converter.shortToBytes((short) (PASSTHRU_GAIN * 100.0));
        cmd[4] = passgain[0];
        cmd[5] = passgain[1];

        return cmd;
    }

    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger2.d(logTag2, "function = updateGlobalResult");
        // A TWS_STATUS message also updates partnerExisting and the SDK's copy, so its content
        // must be a Boolean. Only the listed IDs are pushed; every other ID returns without any
        // callback.
        switch (msg.getMsgID()) {
            case TWS_STATUS:
                partnerExisting = (Boolean) msg.getMsgContent();
                sdk.setIsPartnerExisting(partnerExisting);
                logger2.d(logTag2, "variable = mIsPartnerExisting: " + partnerExisting);
                break;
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
            case LEAUDIO_SET_BROADCAST_CODE:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
                break;
            default:
                // Other messages are not pushed globally
                return;
        }
        logger2.d(logTag2, "result = " + new Gson().toJson(msg));
        // Pushed messages go only to the global listener: no flow listener is called and the queue
        // is not moved on.
        msg.setPush(true);
        onGlobalChanged(status, msg);
    }

    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger2.d(logTag2, "function = updateResult");
        logger2.d(logTag2, "result = " + new Gson().toJson(msg));
        boolean locked = false;
        try {
            // It first tries the lock without waiting, then waits up to three seconds. If the lock
            // is not obtained, the callback is skipped but the queue still moves on below.
            locked = this.sdk.flowLock.tryLock() || this.sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS);
            if (locked) {
                FlowObj currentFlowObj = this.sdk.runningFlow;
                // The callback thread gets the flow that is running now; with no running flow
                // nothing is delivered.
                if (currentFlowObj != null) {
                    doCallbackByThread(currentFlowObj, status, msg);
                }
            }
        } catch (Exception e) {
            logger2.e(e);
        } finally {
            if (locked) {
                this.sdk.flowLock.unlock();
            }
        }
        // This runs on every call, including after a failed lock or an exception, so each call to
        // updateResult ends the current flow from the queue's point of view.
        this.sdk.runNextFlow();
    }

    public final int queryLorvevelFilterAndSetSetting(int filter, double gain) {
        int ANC_SETTING_FILTER = 0;
        double setANC_gain = ancSettings.getAncGain();
        double setPASSTHRU_gain = ancSettings.getPassthruGain();
        // The filter is a UI_ANC_FILTER ordinal; one outside the enum's range throws
        // ArrayIndexOutOfBoundsException from values().
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filter]) {
            // ANC filters replace only the ANC gain and pass-through filters replace only the
            // pass-through gain, so the other cached gain stays. For example, the PassThrough2
            // ordinal with gain 0.8 stores pass-through gain 0.8, device filter 6, and returns 6.
            case ANC1: {
                setANC_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.ANC_FILTER_1;
                break;
            }
            case ANC2: {
                setANC_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.ANC_FILTER_2;
                break;
            }
            case ANC3: {
                setANC_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.ANC_FILTER_3;
                break;
            }
            case ANC4: {
                setANC_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.ANC_FILTER_4;
                break;
            }
            case PassThrough1: {
                setPASSTHRU_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.PASSTHRU_FILTER_1;
                break;
            }
            case PassThrough2: {
                setPASSTHRU_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.PASSTHRU_FILTER_2;
                break;
            }
            case PassThrough3: {
                setPASSTHRU_gain = gain;
                ANC_SETTING_FILTER = AB155x_ANC_INDEX.PASSTHRU_FILTER_3;
                break;
            }
            // OFF and any other constant leave device code 0 and keep both cached gains.
            default:
                break;
        }
        ancSettings.setAncGain(setANC_gain);
        ancSettings.setPassthruGain(setPASSTHRU_gain);
        ancSettings.setAncPassthruFilter(ANC_SETTING_FILTER);

        /**** UI-facing filter and gain ****/
        ancSettings.setGain(gain);
        ancSettings.setFilter(filter);

        return ANC_SETTING_FILTER;
    }

    @Override
    public final LorvevelMmiMgr getLorvevelMmiMgr() {
        return mmiMgr;
    }

    /**
     * Reverse of queryLorvevelFilterAndSetSetting. A device value outside 0 to 7 leaves index 0, the
     * ordinal of the first UI_ANC_FILTER constant.
     */
    public final int queryCustomFilter() {
        int index = 0;
        // For example, a stored device filter of 6 gives the PassThrough2 ordinal.
        switch (ancSettings.getAncPassthruFilter()) {
            case AB155x_ANC_INDEX.ANC_OFF://0x00
                index = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_1:// 0x01
                index = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_2:// 0x02
                index = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_3:// 0x03
                index = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_4:// 0x04
                index = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_1:
                index = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_2:
                index = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_3:
                index = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
        }
        return index;
    }

    /****     LorvevelDeviceControl interface     ****/

    @Override
    public final void getDeviceInfo(@Nullable LorvevelDeviceListener listener) {
        // Each public call only queues a FlowObj with its enum, message ID, optional parameter map
        // and listener; nothing is sent until the SDK runs the flow through processFlow, and the
        // result reaches the listener later on another thread.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        this.sdk.addFlow(flowObj);
    }

    public final LorvevelDevice getDevice() {
        // Only the agent object is returned; partner data is reachable only through device-info
        // results.
        return this.agentDevice;
    }

    @Override
    public final void getAncSetting(@Nullable LorvevelDeviceListener listener) {
        logger2.d(logTag2, "function = getAncSetting-begin");

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        this.sdk.addFlow(flowObj);

        logger2.d(logTag2, "function = getAncSetting-end");
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings ancsettings, boolean saveOrNot, @Nullable LorvevelDeviceListener listener) {

        logger2.d(logTag2, "function = setAncSetting-begin");

        // The raw map holds boxed values that doSetAncSettings later unboxes as int, double,
        // boolean, int and int.
        HashMap parameter = new HashMap();
        parameter.put(ANC_PASSTHRU_FILTER, ancsettings.getFilter());
        parameter.put(ANC_PASSTHRU_GAIN, ancsettings.getGain());
        parameter.put(ANC_SAVE_OR_NOT, saveOrNot);
        parameter.put(ANC_FILTER_MODE, ancsettings.getAncMode());
        parameter.put(ANC_SYNC_MODE, ancsettings.getSyncMode());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);

        logger2.d(logTag2, "function = setAncSetting-end");
    }

    @Override
    public final void getFindMyBuds(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    /**
     * Unsupported features on this control only log an error: nothing is queued and the listener
     * is never called.
     */
    @Override
    public final void getShareModeState(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setFindMyBuds(int targetDeviceChannel, int behavior, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        // The channel and behavior are mapped to device values only when doSetFindMyBuds runs.
        parameter.put(KEY_DEVICE_CHANNEL, targetDeviceChannel);
        parameter.put(KEY_BEHAVIOR, behavior);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getMultiAIStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.d(logTag2, "function = getMultiAIStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        this.sdk.addFlow(flowObj);
        logger2.d(logTag2, "function = getMultiAIStatus-end");
    }

    @Override
    public final void setMultiAIStatus(int id, @Nullable LorvevelDeviceListener listener) {
        logger2.d(logTag2, "function = setMultiAIStatus-begin");
        HashMap map = new HashMap();
        map.put(KEY_MULTI_AI, id);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, map, listener);
        this.sdk.addFlow(flowObj);
        logger2.d(logTag2, "function = setMultiAIStatus-end");
    }

    @Override
    public final void getGestureStatus(int target, @Nullable LorvevelDeviceListener listener) {
        // The target is read back in notifyGetKeyMap: 255 returns all gestures, 254 the even IDs,
        // 253 the odd IDs, and any other value that single gesture ID.
        HashMap parameter = new HashMap();
        parameter.put(KEY_GESTURE, target);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> setting, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        // The caller's list object itself goes into the map without a copy, so changes made before
        // the flow runs are seen by doSetGestureStatus.
        parameter.put(KEY_GESTURE_LIST, setting);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void resetGestureStatus(int gestureID, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        // Read by doResetGestureStatus: 255 resets all gestures, 254 drops even IDs and 253 drops
        // odd IDs.
        parameter.put(KEY_RESET_GESTURE, gestureID);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.d(logTag2, "function = getAutoPlayPauseStatus");

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean md_enable_or_not, @Nullable LorvevelDeviceListener listener) {
        logger2.d(logTag2, "function = setAutoPlayPauseStatus: enableOrNot:" + md_enable_or_not);

        HashMap parameter = new HashMap();
        parameter.put (KEY_AUTO_PAUSE_ONOFF, md_enable_or_not);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener listener) {
        // The enum for this read is known to doCallbackByThread, but this control never queues it.
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setAutoPowerOffStatus(int auto_power_off_interval, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatusWithMusic(String musicPath, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void setSmartSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        // 1 turns game mode off and 2 turns it on when the flow runs.
        parameter.put (SMART_SWITCH_STATUS, status);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void getPairingModeState(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setPairingModeState(int paringModeState, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getTouchStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setTouchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setDeviceName(String deviceName, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        parameter.put(KEY_DEVICE_NAME, deviceName);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings cmd, @Nullable LorvevelDeviceListener listener) {
        HashMap parameter = new HashMap();
        // The command bytes and response type are stored as the getters return them; the type must
        // come back as a Byte for doSendCustomCommand.
        parameter.put (SEND_CUSTOM_CMD, cmd.getCommand());
        parameter.put(RESP_CUSTOM_TYPE, cmd.getRespType());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, parameter, listener);
        this.sdk.addFlow(flowObj);
    }

    @Override
    public final void setShareMode(byte status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void getSoundEventInfo(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getLinkHistory(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setDeviceLink(byte[] macAddr, int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setSidetoneState(@Nullable LorvevelSidetoneInfo sidetoneInfo, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getSidetoneState(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getAudioFeatureCapability(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo earCanalCompensationInfo, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setGameChatMixRatio(int gameChatMixRatio, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void setGameMicVolume(int gameMicVolume, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void setDynamicLRStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> settings, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not support");
    }

    @Override
    public void getDynamicLRGestureStatus(int Id, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not support");
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setFullAdaptiveAncStatus(int status, LorvevelFullAdaptiveAncInfo info, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int condition, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void notifyFieldTrialRelatedNV(byte charging, FieldTrialRelatedNV trialNV) {

    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setGroupChatSwitchStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getGroupChatContextInfo(int groupId, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void createGroupChatInfo(int groupId, LorvevelGroupChatContextInfo info, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setGroupChatInfoActiveSwitchStatus(int groupId, int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void deleteGroupChatInfo(int groupId, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> settingList, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void joinGroupChatInfo(int slotId, LorvevelGroupChatContextInfoEncryptedData encryptedData, byte[] byteArray, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setConversationDenoisingNrOffset(int value, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int value, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setConversationDenoisingEqMode(int value, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting lorvevelDlhcSwitchSetting, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting lorvevelDlhcDrcLevelSetting, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void suspendDsp(boolean isSuspend, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void resumeDsp(boolean isClearError, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getNvkeyInfo(boolean isGet, short nvkey, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo nvkeyInfo, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void setWindDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = Not Support");
    }

    @Override
    public void setAncPtInEarDetection(int status, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void stopAncUserTrigger(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void scanLeAudioBroadcastSource(int milliseconds, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void getLeAudioBisState(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void playLeAudioBisSubGroup(int index, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setPureAncGain(double ancGain, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, @Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "Not Support");
    }

    @Override
    public void notifyTouchOnOff(byte touchOnOff) {

    }

    /**
     * Partner existence notify callback
     *
     * @param partnerExisting
     */
    @Override
    public final void notifyPartnerIsExisting(boolean partnerExisting) {
        logger2.d(logTag2, "function = notifyPartnerIsExisting");
        // The field and the SDK copy are updated even when no flow is running, so later flows see
        // the new value.
        this.partnerExisting = partnerExisting;

        sdk.setIsPartnerExisting(this.partnerExisting);

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Only a running TWS status flow is completed here, with a Boolean content; during other
        // flows only the cached flag changes.
        if (this.sdk.runningFlow != null && this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(this.partnerExisting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyAgentIsRight(boolean IsAgentRight) {
        logger2.d(logTag2, "function = notifyAgentIsRight: " + IsAgentRight);
        // The flag and the SDK copy are always updated, but the agent and partner channels are set
        // only while some flow is running.
        this.agentIsRight = IsAgentRight;
        sdk.agentRightSideDevice = IsAgentRight;

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        if (agentIsRight) {
            this.agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            this.agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    @Override
    public final void notifyCustomResp(byte[] response) {
        // There is no running-flow check here; with no flow running, updateResult delivers nothing
        // but still asks the SDK for the next flow.
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(response);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyDeviceName(byte role, boolean bagetorset, boolean success, String deviceName) {
        logger2.d(logTag2, "function = notifyDeviceName: " + "role: " + role + "; deviceName: " + deviceName + "; isDefault: " + success);

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        // An empty name that also failed is ignored, so it cannot overwrite a cached name; an
        // empty name with success set is stored.
        if (deviceName.length() == 0 && success == false) {
            return;
        }

        // Any role other than the agent is treated as the partner. No result is sent here; the
        // device-info flow completes in notifyFwInfo.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }

    @Override
    public final void notifyDeviceAddr(byte role, boolean isGetSucess, String deviceAddr) {
        // Only logs; the device MAC is taken from the target address in doGetDeviceInfo instead.
        logger2.d(logTag2, "function = notifyDeviceAddr: " + "role: " + role + "; deviceAddr:" + deviceAddr);

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }

    @Override
    public final void notifyFwVersion(byte role, String fwVerion) {
        logger2.d(logTag2, "function = notifyFwVersion: " + "role: " + role + "; version: " + fwVerion);

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Cached for the device-info result; any non-agent role updates the partner.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setFirmwareVer(fwVerion);
        } else {
            partnerDevice.setFirmwareVer(fwVerion);
        }
    }

    @Override
    public final void notifyFwInfo(byte role, String vendorId, String productId) {
        // This runs without a running-flow check, and the product ID is stored as both PID and
        // MID.
        logger2.d(logTag2, "function = notifyFwInfo: " + "role: " + role);

        if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setDeviceVid(vendorId);
            this.agentDevice.setDevicePid(productId);
            this.agentDevice.setDeviceMid(productId);

            // Without a partner, the agent's info is the last reply of doGetDeviceInfo, so the
            // agent alone is reported; with a partner, the method waits for the partner's reply.
            if (partnerExisting == false) {
                LinkedList<LorvevelDevice> lst = new LinkedList<>();
                lst.add(agentDevice);
                LorvevelDeviceInfoMsg deviceInfoMsg = new LorvevelDeviceInfoMsg(lst);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, deviceInfoMsg);
            }
        } else {
            partnerDevice.setDeviceVid(vendorId);
            partnerDevice.setDevicePid(productId);
            partnerDevice.setDeviceMid(productId);

            // Any non-agent reply reports both devices, agent first, whatever parts of them have
            // been filled so far.
            LinkedList<LorvevelDevice> lst = new LinkedList<>();
            lst.add(agentDevice);
            lst.add(partnerDevice);
            LorvevelDeviceInfoMsg deviceInfoMsg = new LorvevelDeviceInfoMsg(lst);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, deviceInfoMsg);
        }
    }

    @Override
    public final void notifyGameModeState(byte state) {
        logger2.d(logTag2, "function = notifyGameModeState");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The byte is widened to an int before adding, so device 0 becomes 1 and device 1 becomes
        // 2, matching the 1 and 2 that setSmartSwitchStatus takes.
        msg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyIrOnOff(byte onOff) {

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // A reply of 0xFF fails the flow with an empty content. Any other value reports true when
        // non-zero and false for 0. There is no running-flow check here.
        if (onOff == (byte) 255) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            msg.setMsgContent(onOff != 0);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifySdkVersion(String sdkVerion) {
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // Reported under SDK_INFO with the version string as received.
        msg.setMessageId(LorvevelMessageID.SDK_INFO);
        msg.setMsgContent(sdkVerion);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetDeviceName(byte role, boolean success) {
        // Only logs; a name set completes in OnRespSuccess when the matching stage succeeds.
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }

    @Override
    public final void notifyUpdateDeviceStatus(int type, int deviceStatus) {
        // Handles unsolicited device changes. Each branch builds a message and pushes it through
        // updateGlobalResult, so these never finish the running flow.
        logger2.d(logTag2, "function = notifyUpdateDeviceStatus");

        if (type == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            // The device filter is written into the shared cache, so a later ANC read reflects it.
            // The pushed message uses a new settings object holding only the UI filter and the
            // matching gain.
            this.ancSettings.setAncPassthruFilter(deviceStatus);
            int air_ANC_INDEX = queryCustomFilter();
            LinkedList<LorvevelAncSettings> ancsettingslist = new LinkedList<>();
            LorvevelAncSettings ancsettings = new LorvevelAncSettings();
            ancsettings.setFilter(air_ANC_INDEX);
            // ANC filters report the cached ANC gain, pass-through filters the cached pass-through
            // gain, and off or an unknown code reports 0.0.
            if (air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancsettings.setGain(ancSettings.getAncGain());
            } else if (air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    air_ANC_INDEX == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                ancsettings.setGain(ancSettings.getPassthruGain());
            } else {
                ancsettings.setGain(0.0);
            }


            ancsettingslist.add(ancsettings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancsettingslist);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (type == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            // The levels not carried by this notification are sent as -1; the partner and case
            // branches below do the same for their own slots.
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(deviceStatus);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (type == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(deviceStatus);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (type == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(deviceStatus);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (type == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            // Any non-zero state is pushed as true. A TWS status flow with no listener is then
            // queued so that partnerExisting is refreshed from the device, and a state of exactly
            // 1 also asks the connector to check the device role.
            msg.setMsgContent(deviceStatus != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);


            getTwsConnectStatus(null);
            if (deviceStatus == 1) {
                this.sdk.getLorvevelDeviceConnector().checkDeviceRole();
            }

        } else if (type == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            // The touch state is pushed as the raw int.
            msg.setMsgContent(deviceStatus);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void notifyUpdateDeviceData(int type, Object data) {
        // Only unknown-type data is pushed, and it must be a byte array or the cast throws.
        if (type == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msg.setMsgContent((byte[]) data);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifySetVpIndex(boolean bIsAgentChip) {
        // These voice prompt callbacks only check for a running flow; they send no result.
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifyGetVpIndex(byte vp_index) {
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifyQueryVpLanguage(List<String> vp_languageList) {
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifySetAncPassThruGain(short gain) {
        logger2.d(logTag2, "function = notifySetAncPassThruGain");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Only a set that is not saving completes here; a saving set waits for the NV write
        // success in OnRespSuccess.
        if (ancSettings.getSaveOrNot() == false) {

            LinkedList<LorvevelAncSettings> ancsettingslist = new LinkedList<LorvevelAncSettings>();
            ancsettingslist.add(ancSettings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancsettingslist);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void notifySetAncPassThruPureGainOnly(short gain) {
        logger2.d(logTag2, "function = notifySetAncPassThruPureGainOnly");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // The gain is sent as the short received, with no scaling.
        msg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        msg.setMsgContent(gain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyGetVaIndex(byte agentOrPartner, boolean isSuccess, byte vaIndex) {
        logger2.d(logTag2, "function = notifyGetVaIndex");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // The agent's reply comes before the partner's. A failed agent reply fails the flow only
        // when no partner exists; with a partner it falls through, stores the index and waits for
        // the partner.
        if (agentOrPartner == AgentPartnerEnum.AGENT.getId()) {
            if (isSuccess == false) {
                logger2.d(logTag2, "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.");
                if (partnerExisting == false) {
                    updateFailResult(this.sdk.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }

            // A lone agent reports its index directly.
            if (partnerExisting == false) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) vaIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            this.vaIndex = (int) vaIndex;

        } else if (agentOrPartner == AgentPartnerEnum.PARTNER.getId()) {
            if (isSuccess == false) {
                logger2.d(logTag2, "error = notifyGetVaIndex: " + "Partner doesn't exist AI setting.");
                updateFailResult(this.sdk.runningFlow, "Partner doesn't exist AI setting.");
            } else {
                // Both earbuds must report the same index: for example, agent 2 and partner 2 give
                // success with 2, while partner 3 fails the flow.
                if (vaIndex == this.vaIndex) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msg.setMsgContent((int) vaIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                } else {
                    logger2.d(logTag2, "error = notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");
                    updateFailResult(this.sdk.runningFlow, "Agent and Partner have the different AI setting.");
                }
            }
        }
    }

    @Override
    public final void notifySetVaIndex(byte agentOrPartner, boolean isSuccess) {
        logger2.d(logTag2, "function = notifySetVaIndex");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }

    @Override
    public final void notifyReloadNv(byte agentOrPartner, boolean isSuccess) {
        logger2.d(logTag2, "function = notifyReloadNv");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Gesture set and reset share this completion path; the replies for the two earbuds arrive
        // as separate calls.
        if (this.sdk.runningFlow != null && (this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS || this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            logger2.d(logTag2, "function = notifyReloadNv: " + "SetGestureInfo status: " + isSuccess + "; role: " + Converter.byte2HexStr(agentOrPartner));

            // The final reply is the partner's, or the agent's when it is alone; an agent reply
            // while a partner exists is ignored. On success the to-set list becomes the got list,
            // so the next set merges against what was just written.
            if ((agentOrPartner == AgentPartnerEnum.AGENT.getId() && !partnerExisting)
                    || (agentOrPartner == AgentPartnerEnum.PARTNER.getId())) {
                if (isSuccess == false) {
                    String detailed_status = "SetGestureInfo has wrong status =" + isSuccess;
                    logger2.d(logTag2, "error = notifySetGestureInfo: " + detailed_status);
                    updateFailResult(this.sdk.runningFlow, detailed_status);
                    return;
                } else {
                    KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

        } else if (this.sdk.runningFlow != null && this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
            // With a partner, the partner's successful reload must come first. The agent's success
            // then reports multiAiIndex, and any other order or any failure fails the flow.
            if (agentOrPartner == AgentPartnerEnum.PARTNER.getId() && isSuccess) {
                multiAiPending = true;
            } else if (agentOrPartner == AgentPartnerEnum.AGENT.getId() && isSuccess
                    && (partnerExisting == false || multiAiPending)) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(multiAiIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                logger2.d(logTag2, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                updateFailResult(this.sdk.runningFlow, "Set AI setting then reload Nv failed.");
            }
        }
    }

    @Override
    public void notifyRhoDone(boolean bIsAgent, int errorCode) {

    }

    @Override
    public final void notifyGetKeyMap(byte target, boolean isRole, List<LorvevelGestureInfo> keyMapList) {
        logger2.d(logTag2, "function = notifyGetKeyMap");

        /**
         * Valid status check
         */
        FlowObj flowObj = this.sdk.runningFlow;
        if (flowObj == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Key maps are only interpreted while a gesture read is running.
        if (flowObj == null || flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
            return;
        }

        /**
         * Check response status for specific channel (Left or Right)
         */
        boolean afterRole = false;
        // The final reply is the partner's, or the agent's when it is alone. An agent reply while
        // a partner exists sets nothing and falls through every branch below without a result.
        if (target == AgentPartnerEnum.AGENT.getId()) {
            afterRole = partnerExisting ? false : true;
        } else if (target == AgentPartnerEnum.PARTNER.getId()) {
            afterRole = true;
        }
        if (afterRole && !isRole) {
            String detailed_status = "GetGestureInfo has wrong status = " + isRole;

            logger2.d(logTag2, "error = notifyGetGestureInfo: " + detailed_status);
            updateFailResult(this.sdk.runningFlow, detailed_status);
            return;
        }

        // The requested target is unboxed as an int; it decides which entries of the got cache are
        // returned.
        int gestureIndex = (int) this.sdk.runningFlow.getParameter().get(KEY_GESTURE);
        List<LorvevelGestureInfo> gestureInfoList = new ArrayList<LorvevelGestureInfo>();

        if (gestureIndex == 255) { // ALL

            if (afterRole) {

                // Gestures 9 and 10 are skipped here and in the side filter below.
                for (int iGot = 0; iGot < KeyActionInfo.getGotGestureSetting().size(); iGot++) {
                    // Not supported by AB155x (DLONG)
                    if (KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId() == 9 ||
                            KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId() == 10) {
                        continue;
                    }
                    gestureInfoList.add(KeyActionInfo.getGotGestureSetting().get(iGot));
                }
                logger2.d(logTag2, "state = " + "GetGestureInfo: return all gesture info: " + getGestureInfoListString(gestureInfoList));
                LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        } else if (gestureIndex == 253 || gestureIndex == 254) {
            // Only Right or Left
            if (afterRole) {
                // Get the response that is included only one of Right or Left Gesture info.

                int msgGetGestureId = 0;
                // 254 keeps even IDs and 253 keeps odd IDs; if nothing matches, the flow fails.
                if (gestureIndex == 254) msgGetGestureId = 0;
                else msgGetGestureId = 1;
                for (int iGot = 0; iGot < KeyActionInfo.getGotGestureSetting().size(); iGot++) {
                    // Not supported by AB155x (DLONG)
                    if (KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId() == 9 ||
                            KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId() == 10) {
                        continue;
                    }
                    // Check if right or left earbud
                    if (KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId() % 2 == msgGetGestureId) {
                        LorvevelGestureInfo tmpLorvevelGestureInfo = new LorvevelGestureInfo();
                        tmpLorvevelGestureInfo.setGestureId(KeyActionInfo.getGotGestureSetting().get(iGot).getGestureId());
                        tmpLorvevelGestureInfo.setActionId(KeyActionInfo.getGotGestureSetting().get(iGot).getActionId());
                        gestureInfoList.add(tmpLorvevelGestureInfo);
                    }
                }
                if (gestureInfoList.size() > 0) {
                    logger2.d(logTag2, "variable = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                    logger2.d(logTag2, "variable = GetGestureInfo: returned gesture info: " + getGestureInfoListString(gestureInfoList));
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                } else {
                    String detailed_status = "It can't get corresponding gesture action id.";
                    logger2.d(logTag2, "error = notifyGetGestureInfo: " + detailed_status);
                    updateFailResult(this.sdk.runningFlow, detailed_status);
                    return;
                }
            }
        } else {
            // A single gesture ID was requested

            if (afterRole) {
                // If same Gesture ID from all response that return
                for (LorvevelGestureInfo get_objInfo : KeyActionInfo.getGotGestureSetting()) {
                    // The first entry with the requested ID is returned alone, and the flow fails
                    // if no entry matches.
                    if (get_objInfo.getGestureId() == gestureIndex) {
                        LorvevelGestureInfo tmpLorvevelGestureInfo = new LorvevelGestureInfo();
                        tmpLorvevelGestureInfo.setGestureId(get_objInfo.getGestureId());
                        tmpLorvevelGestureInfo.setActionId(get_objInfo.getActionId());
                        gestureInfoList.add(tmpLorvevelGestureInfo);

                        logger2.d(logTag2, "variable = GetGestureInfo: total gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                        logger2.d(logTag2, "variable = GetGestureInfo: returned gesture info: " + getGestureInfoListString(gestureInfoList));
                        LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        return;
                    }
                }

                String detailed_status = "It can't get corresponding gesture action id.";
                logger2.d(logTag2, "error = notifyGetGestureInfo: " + detailed_status);
                updateFailResult(this.sdk.runningFlow, detailed_status);
            }
        }

    }

    @Override
    public final void notifySetKeyMap(byte agentOrPartner, boolean isSuccess) {
        logger2.d(logTag2, "function = notifySetKeyMap");
        // Only logs; a gesture set completes in notifyReloadNv.
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
        }
    }


    @Override
    public final void onStopped(String s) {
        // A stop fails the running flow with its own message ID and "FAIL: " followed by the
        // reason from the manager.
        logger2.d(logTag2, "function = onStopped: " + s);
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = null;
        if (this.sdk.runningFlow != null) {
            logger2.d(logTag2, "onStopped: " + this.sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(this.sdk.runningFlow.getMsgID());
            msg.setMsgContent("FAIL: " + s);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void onResponseTimeout() {

        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = null;
        if (this.sdk.runningFlow != null) {
            // The timeout message carries the running flow's enum name and is sent with
            // STATUS_TIMEOUT.
            logger2.d(logTag2, "error = onResponseTimeout: " + this.sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(this.sdk.runningFlow.getMsgID());
            msg.setMsgContent("TIMEOUT: " + this.sdk.runningFlow.getFlowEnum());
        }
        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
    }

    @Override
    public final void onGameModeStateChanged(boolean onOff) {
        logger2.d(logTag2, "function = " + "onGameModeStateChanged");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // On maps to 2 and off maps to 1, the same values notifyGameModeState produces.
        msg.setMsgContent(onOff ? 2 : 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Log helper. A null and an empty list both print "null", and elements must be
     * LorvevelGestureInfo.
     */
    public final String getGestureInfoListString(List gestureInfoList) {
        if (gestureInfoList == null || gestureInfoList.size() == 0) {
            return "null";
        } else {
            String s = "";
            s = s + "<GestureID,ActionID> ";

            for (Object o : gestureInfoList) {
                LorvevelGestureInfo info = (LorvevelGestureInfo) o;
                s = s + "<" + info.getGestureId() + "," + info.getActionId() + "> ";
            }
            return s;
        }
    }

    @Override
    public void getGameChatMixRatio(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public void getGameMicVolume(@Nullable LorvevelDeviceListener listener) {
        logger2.e(logTag2, "error = " + "Not Support");
    }

    @Override
    public final void notifyGetPassThruGain(short gain) {
        logger2.d(logTag2, "function = notifyGetPassThruGain");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // The device reports hundredths: 150 is stored as 1.5.
        ancSettings.setPassthruGain(gain / 100.0);

        // The UI filter comes from the device filter stored by notifyAncStatus just before, and
        // queryGain picks the gain that goes with that filter; the shared cache itself is then
        // sent as the ANC read result.
        int air_ANC_INDEX = queryCustomFilter();
        double ANC_GAIN = ancSettings.queryGain(air_ANC_INDEX);
        ancSettings.setFilter(air_ANC_INDEX);
        ancSettings.setGain(ANC_GAIN);
        LinkedList<LorvevelAncSettings> ancsettingslist = new LinkedList<>();
        ancsettingslist.add(ancSettings);

        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancsettingslist);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifyAncStatus(byte filter, short gain) {
        logger2.d(logTag2, "function = notifyAncStatus");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // Gain and filter are only cached; the result follows in notifyGetPassThruGain. The
        // overload below stores the same fields and ignores its mode byte.
        ancSettings.setAncGain(gain / 100.0);

        ancSettings.setAncPassthruFilter(filter);
    }

    @Override
    public void notifyAncStatus(byte status, short gain, byte mode) {
        logger2.d(logTag2, "function = notifyAncStatus(byte status, short gain, byte mode)");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(status);
    }

    @Override
    public final void notifyLeakageDetectionStatus(byte type, byte status, byte[] response, AgentPartnerEnum agentPartner) {
        logger2.d(logTag2, "function = notifyLeakageDetectionStatus");
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }
        // Any non-zero status fails the flow, and only type 0 replies are processed.
        if (status != 0x00) {
            String detailed_status = "Status is wrong: " + status;
            logger2.d(logTag2, "error = notifyLeakageDetectionStatus: " + detailed_status);
            updateFailResult(this.sdk.runningFlow, detailed_status);
            return;
        }

        if (type == 0x00) {
            if (response == null) {
                logger2.d(logTag2, "error = notifyLeakageDetectionStatus: " + "Response data is invalid.");
                updateFailResult(this.sdk.runningFlow, "Response data is invalid.");
                return;
            }

            // Only a three-byte reply starting with 1 is reported; other shapes send nothing. For
            // example, with a right agent, [1, 40, 55] gives right 40 and left 55. Bytes are
            // signed, so values above 127 come out negative.
            if (response[0] == 0x01 && response.length == 3) {
                // response[1] is the agent's sealing, response[2] the partner's
                byte rightTemp = agentIsRight ? response[1] : response[2];
                byte leftTemp = agentIsRight ? response[2] : response[1];
                LorvevelSealingInfo info = new LorvevelSealingInfo();
                info.setRightSealing((rightTemp == 0) ? 0 : (int) rightTemp);
                info.setLeftSealing((leftTemp == 0) ? 0 : (int) leftTemp);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

        }
    }

    @Override
    public final void notifyReadAncNv(byte[] ancvalue) {
        if (this.sdk.runningFlow == null) {
            logger2.d(logTag2, "state = " + "mRunningFlow is null");
            return;
        }

        // The raw bytes are kept as is; generateWriteBackAncData reads their first byte when
        // building the next NV write.
        ancSettings.setAncData(ancvalue);
    }

}
