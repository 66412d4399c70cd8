/*
 * Drives one connected earbud chip, either a single agent or an agent with a paired partner, on
 * behalf of the SDK's request queue. Each public request packs its arguments into a FlowObj
 * parameter map and queues it with sdk.addFlow; processFlow later sends the running flow to a do*
 * method, which issues commands through the MMI or ANC manager built in the constructor. Firmware
 * replies come back through the two listener objects. They read sdk.runningFlow and its
 * parameters, update shared state (the agent and partner device objects, ancSettings,
 * partnerExisting, agentIsRight, the gesture lists in KeyActionInfo) and end the flow through
 * updateResult, failFlow or cancelFlow. Replies that arrive while no flow runs, or that are plain
 * device notifications, go out as pushes through updateGlobalResult. Several steps depend on state
 * cached by earlier replies, so the order of requests and replies matters.
 */
package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.LorvevelMmiListener;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libmmi1562.stage.MmiStageFindMe;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNV;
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
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelDeviceOperationNotifyType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Turns every device-control request into a queued flow and every firmware reply into a result on
 * the flow that is running. A flow must be completed by exactly one callback, because each
 * completion also advances the SDK queue.
 */
public class AB1562DeviceControl extends SDKBaseControl implements LorvevelDeviceControl {
    public String logTag3 = "AB1562DeviceControl";
    public LorvevelLogger logger3 = LorvevelLogger.getInstance();
    /**
     * Built in the constructor with mLorvevelMmiListener registered on it; most do* methods send
     * their commands through it, and its replies come back to that listener.
     */
    public LorvevelMmiMgr mmiMgr = null;

    /**
     * Taken from the connector and shared with it. Callbacks write battery, name, firmware and
     * channel data into it, and GET_DEVICE_INFO results report it.
     */
    public LorvevelDevice agentDevice = null;
    /**
     * Created locally in the constructor with the agent's preferred protocol. It holds whatever
     * partner data the callbacks have written; battery and device-info results read it even when
     * partnerExisting is false.
     */
    public LorvevelDevice partnerDevice = null;
    /**
     * Last share-mode state from notifyShareModeState. doSetShareMode compares the requested mode
     * with it, which is why setShareMode queues a GET before the SET.
     */
    public volatile byte shareModeState = 0;
    /**
     * Last pairing-mode state from notifyPairingModeState or a pairing push; doSetPairingMode
     * cancels a request that equals this value.
     */
    public volatile byte pairingModeState = 0;
    /**
     * Written by notifyPartnerIsExisting and by TWS_STATUS pushes in updateGlobalResult. It
     * decides whether partner-side commands are sent and which role's reply is treated as the last
     * one that completes a flow.
     */
    public volatile boolean partnerExisting = false;
    public volatile byte ancState = 0;
    /**
     * Find-me channel and behaviour copied from the flow parameters when a find-me command
     * succeeds; doGetFindMyBuds reports these cached values without asking the device.
     */
    public volatile int targetDeviceChannel = 0;
    public volatile int behavior = 0;
    /**
     * Set by notifyAgentIsRight. It maps the agent/partner data in sealing and environment results
     * to right/left, and decides which gesture-ID parity belongs to the agent side.
     */
    public volatile boolean agentIsRight = false;
    /**
     * Second manager on the same address, host and link parameter as mmiMgr, used for the
     * environment detection requests; its replies go to mLorvevelAncListener.
     */
    public LorvevelAncMgr ancMgr = null;

    /**
     * Shared ANC cache. It keeps both the firmware filter index (ancPassthruFilter) and the UI
     * filter index, the ANC and passthrough gains in units where 1.0 equals a raw value of 100,
     * the save flag, the mode and the NV bytes. Get and set flows both read and overwrite it.
     */
    public LorvevelAncSettings ancSettings = null;
    public String targetAddr = null;
    public volatile boolean vaIndexChanged = false;
    public volatile int multiAiIndex = 0;
    /**
     * Holds the agent's VA index from the agent reply so that the partner's reply to the same
     * request can be compared with it in notifyGetVaIndex.
     */
    public volatile int agentVaIndex = 0;
    /**
     * Looked up from the connector's linker by targetAddr in the constructor and handed to both
     * managers.
     */
    public AbstractHost host = null;
    public LorvevelSDK sdk;
    public LorvevelConnector connector;

    /**
     * Null until notifyLinkHistory builds it. While it is null, link-status updates are still
     * reported but are not remembered.
     */
    public List<LorvevelLinkDeviceStatus> linkDevices = null;

    /**
     * Parameter-map keys shared by the public request methods, the do* methods and the callbacks.
     * The value type put under a key must match the cast on the read side; for example,
     * KEY_DEVICE_CHANNEL and KEY_BEHAVIOR are read back as int.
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
    private final String KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
    private final String SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    private final String RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
    private final String SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
    /**
     * Public keys for share mode, pairing mode and device-link operations. doSetShareMode reads
     * the share-mode value back with a byte cast, so it must be stored as a Byte, as setShareMode
     * does.
     */
    public final String shareModeKey = "SHARE_MODE_ONOFF";
    public final String pairingModeKey = "PAIRING_MODE_ONOFF";
    public final String deviceOperationAddressKey = "DEVICE_OPERATION_ADDRESS";
    public final String deviceOperationActionKey = "DEVICE_OPERATION_ACTION";
    private final String KEY_ENVIRONMENT_DETECTION_STATUS = "KEY_ENVIRONMENT_DETECTION_STATUS";
    private final String TOUCH_STATUS = "TOUCH_STATUS";


    /**
     * Firmware filter indexes: ANC filters are 1-4 and passthrough filters are 9-11.
     * queryCustomFilter and queryLorvevelFilterAndSetSetting convert between these and the UI filter
     * ordinals.
     */
    public class AB1562_ANC_INDEX {
        public static final int ANC_OFF = 0;
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;
        /**
         * Firmware values 5 to 8 and anything above 11 have no constant here; queryCustomFilter
         * turns such values into UI index 0.
         */
        public static final int PASSTHRU_FILTER_1 = 9;
        public static final int PASSTHRU_FILTER_2 = 10;
        public static final int PASSTHRU_FILTER_3 = 11;

        private AB1562_ANC_INDEX() {}
    }

    // Firmware callback
    public LorvevelMmiListener mLorvevelMmiListener = new LorvevelMmiListener() {
        // Completes a set-ANC request whose ANC_PASSTHRU_FILTER parameter is 0, reporting the
        // stored ancSettings. The parameter is read from the running flow as setAncSetting put it
        // there; any other running flow is left alone.
        @Override
        public void OnAncTurnOff(byte role) {
            // The flow is read once into a local variable, so the checks below and the parameter
            // lookup all use the same flow object.
            FlowObj flowObj = sdk.runningFlow;

            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
            if (flowObj.getFlowEnum() != LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                return;
            }

            // The value is the UI filter index that setAncSetting stored, not a firmware index.
            // The unboxing cast throws if a SET_ANC_SETTINGS flow lacks this key, which
            // setAncSetting never omits.
            int filter = (int) flowObj.getParameter().get(ANC_PASSTHRU_FILTER);
            if (filter == 0) {
                LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
                ancList.add(ancSettings);

                LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
            }
        }

        // Stores the reported state before checking for a running flow, so the state is kept even
        // when no flow is active. It completes nothing: a SET_ANC_SETTINGS flow that turns a
        // filter on finishes in notifySetAncPassThruGain or on the WriteNV success.
        @Override
        public void OnAncTurnOn(byte state) {
            ancState = state;

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
        }

        // Handles the per-side battery replies to GET_BATTERY_INFO. doGetBatteryInfo asks the
        // agent first and, with a partner, the partner second, so the flow is completed by the
        // partner reply when a partner exists and by the agent reply otherwise.
        @Override
        public void OnBattery(byte role, byte level) {
            logger3.d(logTag3, "function = OnBattery, variable = role: " + role + "; level: " + level);

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Any role that is neither agent nor partner never completes the flow, but the else
            // branch below still stores its level into partnerDevice.
            boolean updateResult = false;
            if (role == AgentPartnerEnum.AGENT.getId()) {
                if (!partnerExisting) {
                    updateResult = true;
                }
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                updateResult = true;
            }

            if (role == AgentPartnerEnum.AGENT.getId()) {
                agentDevice.setBatteryInfo(level);
            } else {
                partnerDevice.setBatteryInfo(level);
            }


            // Update result to APP
            if (updateResult && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO) {
                // Battery replies that arrive during any other flow only refresh the device
                // objects. The partner level is always filled in from partnerDevice, even when no
                // partner exists.
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
                batteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                msg.setMsgContent(batteryInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Reports 2 for enabled and 1 for disabled, the same encoding that notifyGameModeState
        // produces and doSetSmartSwitchStatus accepts. It completes whatever flow is running,
        // without checking its type.
        @Override
        public void OnGameModeStateChanged(boolean enabled) {
            logger3.d(logTag3, "onGameModeStateChanged");
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            if (enabled)
                msg.setMsgContent(2);
            else
                msg.setMsgContent(1);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Like OnAncTurnOn, it only records the state; it completes no flow.
        @Override
        public void OnPassThrough(byte state) {
            ancState = state;

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
        }

        // Completes flows whose final step is a command acknowledgement, matched by the stage's
        // simple class name. A stage name with no branch here is ignored, leaving the flow to
        // finish in another callback.
        @Override
        public void OnRespSuccess(String successStageName) {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Find-me has no data reply, so the success of the stage itself completes
            // SET_FIND_MY_BUDS, reporting the channel and behaviour taken from the flow.
            if (successStageName.equals(MmiStageFindMe.class.getSimpleName())) {
                logger3.d(logTag3, "OnRespSuccess - MmiStageFindMe");
                LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
                FlowObj flowObj = sdk.runningFlow;

                if (flowObj != null) {
                    // Cached in fields so that a later doGetFindMyBuds can answer without a device
                    // round trip.
                    targetDeviceChannel = (int) sdk.runningFlow.getParameter().get(KEY_DEVICE_CHANNEL);
                    behavior = (int) sdk.runningFlow.getParameter().get(KEY_BEHAVIOR);

                    myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
                    myBudsInfo.setBehavior(behavior);
                }

                LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(myBudsInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            }  else if (!partnerExisting && successStageName.equals(MmiStageSetClassicDeviceName.class.getSimpleName())) {
                // doSetDeviceName passes partnerExisting to setClassicDeviceName, so without a
                // partner the plain stage completes the rename; with a partner only the relay
                // stage completes it.
                logger3.d(logTag3, "OnRespSuccess - SetClassicDeviceName");
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);

                FlowObj flowObj = sdk.runningFlow;
                if (flowObj != null) {
                    String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
                    msg.setMsgContent(deviceName);
                }

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            } else if (partnerExisting && successStageName.equals(MmiStageSetClassicDeviceNameRelay.class.getSimpleName())) {
                // With a partner, the plain stage is skipped and only this relay stage reports the
                // new name; the name comes from the flow parameter, not from the device.
                logger3.d(logTag3, "OnRespSuccess - SetClassicDeviceNameRelay");
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);

                FlowObj flowObj = sdk.runningFlow;
                if (flowObj != null) {
                    String deviceName = (String)flowObj.getParameter().get(KEY_DEVICE_NAME);
                    msg.setMsgContent(deviceName);
                }

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            } else if (successStageName.equals(MmiStage_WriteNV.class.getSimpleName())) {

                logger3.d(logTag3, "OnRespSuccess - MmiStage_WriteNV");
                // The NV write is issued only by saveAncSettingToNv, so this branch completes
                // SET_ANC_SETTINGS requests made with save set; the unsaved case completes in
                // notifySetAncPassThruGain instead.
                if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                    LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
                    ancList.add(ancSettings);

                    LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancList);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
                }
            }
        }

        @Override
        public void notifyA2dpInfo(A2dpInfo a2dpInfo) {

        }

        // Records the side into this object and into the SDK before the running-flow check, so the
        // side is kept even when it arrives unasked. The channel fields of the two device objects
        // are set only while a flow runs.
        @Override
        public void notifyAgentIsRight(boolean agentIsRightSide) {
            logger3.d(logTag3, "function = notifyAgentIsRight: " + agentIsRightSide);

            agentIsRight = agentIsRightSide;
            sdk.agentRightSideDevice = agentIsRightSide;
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Agent on the right means the partner is on the left, and the other way around; the
            // pair is always set together.
            if (agentIsRightSide) {
                agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
                partnerDevice.setChannel(AudioChannel.STEREO_LEFT);

            } else {
                agentDevice.setChannel(AudioChannel.STEREO_LEFT);
                partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
            }
        }

        // Caches the firmware filter and ANC gain without completing the flow; during
        // GET_ANC_SETTINGS, notifyGetPassThruGain, which answers the second request, completes it.
        @Override
        public void notifyAncStatus(byte filter, short gain) {
            logger3.d(logTag3, "function = notifyAncStatus");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Converts the raw gain to the cached scale, for example a raw 150 becomes 1.5.
            // generateWriteBackAncData multiplies by 100 again when writing NV.
            ancSettings.setAncGain((double) gain / 100);
            ancSettings.setAncPassthruFilter(filter);
        }

        // Passes the device's raw reply bytes up unchanged as the result of SEND_CUSTOM_CMD. There
        // is no running-flow check here; updateResult then skips the callback but still advances
        // the queue.
        @Override
        public void notifyCustomResp(byte[] response) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
            msg.setMsgContent(response);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Stores a reported name on the side given by role; any role other than agent is treated
        // as partner. It completes nothing; GET_DEVICE_INFO finishes in notifyFwInfo.
        @Override
        public void notifyDeviceName(byte role, boolean status, boolean isDefault, String deviceName) {
            logger3.d(logTag3, "function = notifyDeviceName, variable = role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefault);

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // An empty name is dropped unless the device marks it as the default name, so an empty
            // default name does overwrite the stored one.
            if (deviceName.length() == 0 && isDefault == false) {
                return;
            }

            if (role == AgentPartnerEnum.AGENT.getId()) {
                agentDevice.setDeviceName(deviceName);
            } else {
                partnerDevice.setDeviceName(deviceName);
            }

        }

        @Override
        public void notifyDeviceType(boolean isBoxIn) {

        }

        @Override
        public void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV fieldTrialRelatedNV) {

        }

        // Completes GET_DEVICE_INFO. doGetDeviceInfo requests the agent's firmware info before the
        // partner's, so with a partner the partner reply completes the flow with both devices.
        // Without a partner, the agent reply completes it with the agent alone.
        @Override
        public void notifyFwInfo(byte role, String fwVid, String fwPid) {
            logger3.d(logTag3, "function = notifyFwInfo, variable = role: " + role);

            if (role == AgentPartnerEnum.AGENT.getId()) {
                agentDevice.setDeviceVid(fwVid);
                agentDevice.setDevicePid(fwPid);
                // The PID string is stored both as PID and as MID.
                agentDevice.setDeviceMid(fwPid);

                if (!partnerExisting) {
                    LinkedList<LorvevelDevice> connectDevice = new LinkedList<>();
                    connectDevice.add(agentDevice);

                    LorvevelDeviceInfoMsg deviceInfoMsg = new LorvevelDeviceInfoMsg(connectDevice);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, deviceInfoMsg);
                }

            } else {
                // Any non-agent role is handled as the partner, and this branch completes the flow
                // regardless of partnerExisting.
                partnerDevice.setDeviceVid(fwVid);
                partnerDevice.setDevicePid(fwPid);
                partnerDevice.setDeviceMid(fwPid);
                LinkedList<LorvevelDevice> connectDevice = new LinkedList<>();
                connectDevice.add(agentDevice);
                connectDevice.add(partnerDevice);

                LorvevelDeviceInfoMsg deviceInfoMsg = new LorvevelDeviceInfoMsg(connectDevice);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, deviceInfoMsg);
            }
        }

        // Only stores the version string per side; GET_DEVICE_INFO is completed later by
        // notifyFwInfo, which is requested after the version in doGetDeviceInfo.
        @Override
        public void notifyFwVersion(byte role, String ver) {
            logger3.d(logTag3, "function = notifyFwInfo, variable = role: " + role);

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            if (role == AgentPartnerEnum.AGENT.getId()) {
                agentDevice.setFirmwareVer(ver);
            } else {
                partnerDevice.setFirmwareVer(ver);
            }
        }

        // Like OnGameModeStateChanged, it completes whatever flow is running. A device state of 0
        // becomes 1 and 1 becomes 2.
        @Override
        public void notifyGameModeState(byte state) {
            logger3.d(logTag3, "function = notifyGameModeState");
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            msg.setMsgContent((int) state+1);// device state 0/1 is reported as 1/2

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        }

        @Override
        public void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo) {

        }

        // Answers GET_GESTURE_STATUS from KeyActionInfo's got list. doGetGestureStatus cleared
        // that list before asking, so the list holds what the device reported. The gesture
        // parameter selects the answer: 255 returns all, 254 and 253 return one parity, and any
        // other value returns the one matching ID.
        @Override
        public void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gestureList) {
            logger3.d(logTag3, "function = notifyGetKeyMap");

            FlowObj flowObj = sdk.runningFlow;


            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
                // True on the reply that is expected last: the partner reply when a partner
                // exists, the agent reply otherwise. Earlier replies fall through without
                // completing the flow.
                boolean agentApply = false;

                if (role == AgentPartnerEnum.AGENT.getId()) {
                    if (!partnerExisting) {
                        agentApply = true;
                    }
                } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                    agentApply = true;
                }

                // A false status on the last reply fails the whole request, even when earlier
                // replies succeeded.
                if (agentApply && !status) {
                    String mesg = "GetGestureInfo has wrong status = " + status;
                    logger3.d(logTag3, "notifyGetGestureInfo: "+ mesg);
                    failFlow(sdk.runningFlow, mesg);
                    return;
                }

                // The cast requires the Integer that getGestureStatus stored under KEY_GESTURE.
                int gestureID = (int)sdk.runningFlow.getParameter().get(KEY_GESTURE);
                List<LorvevelGestureInfo> gestureInfos = KeyActionInfo.getGotGestureSetting();
                List<LorvevelGestureInfo> gestureInfoList = new ArrayList<>();

                // Example: with stored IDs 0, 1, 2 and 3, the value 255 returns all four, 254
                // returns 0 and 2, 253 returns 1 and 3, and 2 returns only ID 2.
                if (gestureID == 255)
                {
                    if(agentApply)
                    {
                        logger3.d(logTag3, "GetGestureInfo: return all gesture info = "+getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

                        LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getGotGestureSetting()));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
                else if ((gestureID == 254) ||
                        (gestureID == 253))
                {
                    if(agentApply) {
                        // 254 selects the even gesture IDs, 253 the odd ones
                        boolean partner_flg = (gestureID == 254) ? false : true;

                        // Copies each matching entry into a new object rather than reusing the
                        // stored one, so the result cannot change the got list.
                        for (LorvevelGestureInfo gestureInfo : gestureInfos) {
                            if ((gestureInfo.getGestureId() % 2) == (partner_flg ? 1 : 0)) {
                                LorvevelGestureInfo gestureInfoReturn = new LorvevelGestureInfo();
                                gestureInfoReturn.setGestureId(gestureInfo.getGestureId());
                                gestureInfoReturn.setActionId(gestureInfo.getActionId());
                                gestureInfoList.add(gestureInfoReturn);
                            }
                        }

                        // An empty selection means no gesture of that parity was reported, and the
                        // request fails instead of succeeding with an empty list.
                        if (gestureInfoList.size() > 0) {
                            logger3.d(logTag3, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                            logger3.d(logTag3, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(gestureInfoList));

                            LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        } else {
                            String mesg = "It can't get corresponding gesture action id.";
                            logger3.d(logTag3, "notifyGetGestureInfo: " + mesg);
                            failFlow(sdk.runningFlow, mesg);
                            return;
                        }
                    }
                }
                else
                {
                    if(agentApply) {
                        // Returns on the first entry with the requested ID, so duplicate IDs in
                        // the got list yield only the first one.
                        for (LorvevelGestureInfo gestureInfo : gestureInfos) {
                            if (gestureInfo.getGestureId() == gestureID) {
                                LorvevelGestureInfo gestureInfoReturn = new LorvevelGestureInfo();
                                gestureInfoReturn.setGestureId(gestureInfo.getGestureId());
                                gestureInfoReturn.setActionId(gestureInfo.getActionId());
                                gestureInfoList.add(gestureInfoReturn);

                                logger3.d(logTag3, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
                                logger3.d(logTag3, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(gestureInfoList));

                                LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(gestureInfoList));
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                                return;
                            }
                        }

                        String mesg = "It can't get corresponding gesture action id.";
                        logger3.d(logTag3, "notifyGetGestureInfo: " + mesg);
                        failFlow(sdk.runningFlow, mesg);
                        return;
                    }
                }
            }
        }

        // Completes GET_ANC_SETTINGS. doGetAncSettings asks for ANC status before the passthrough
        // gain, so this reply arrives after notifyAncStatus has cached the firmware filter and ANC
        // gain.
        @Override
        public void notifyGetPassThruGain(short gain) {
            logger3.d(logTag3, "function = notifyGetPassThruGain");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Same scale as the ANC gain: a raw 75 becomes 0.75.
            ancSettings.setPassthruGain((double) gain / 100);
            // Converts the cached firmware filter to a UI index, for example firmware 9 to
            // PassThrough1's ordinal, and then takes that filter's gain from queryGain.
            int index = queryCustomFilter();
            double customGain = ancSettings.queryGain(index);

            ancSettings.setFilter(index);
            ancSettings.setGain(customGain);

            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            ancList.add(ancSettings);

            LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
        }

        // Checks that agent and partner share one VA index. The agent reply must come first,
        // because the partner reply is compared with agentVaIndex.
        @Override
        public void notifyGetVaIndex(byte role, boolean isExist, byte index) {
            logger3.d(logTag3, "function = notifyGetVaIndex");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            if (role == AgentPartnerEnum.AGENT.getId()) {
                if (!isExist) {
                    logger3.d(logTag3, "notifyGetVaIndex: Agent doesn't exist AI setting.");
                    return;
                }

                // Without a partner the agent reply is the answer. With a partner it is only
                // stored, and the partner reply decides the result.
                if (!partnerExisting) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msg.setMsgContent((int) index);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

                // Stored whether or not the flow was completed above, so a partner reply compares
                // against the latest agent value.
                agentVaIndex = (int) index;
                return;

            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                if (!isExist) {
                    String message = "Partner doesn't exist AI setting.";
                    logger3.d(logTag3, "notifyGetVaIndex: " + message);
                    failFlow(sdk.runningFlow, message);
                    return;
                }

                // Example: agent 2 and partner 2 report 2; agent 2 and partner 1 fail the flow.
                if (index == agentVaIndex) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msg.setMsgContent((int)index);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else {
                    String message = "Agent and Partner have the different AI setting.";
                    logger3.d(logTag3, "notifyGetVaIndex: " + message);
                    failFlow(sdk.runningFlow, message);
                }
            }
        }


        // Answers both get and set of auto pause. A state of 0xFF fails the flow with no content;
        // any other non-zero value reports true and 0 reports false.
        @Override
        public void notifyIrOnOff(byte state) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
            if (state == (byte) 0xFF) {
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            } else {
                msg.setMsgContent(state != 0);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Answers GET_SEALING_STATUS from the leakage-detection report. A flow is completed only
        // by an error or by a finished type-0 report with result bytes in the expected layout.
        @Override
        public void notifyLeakageDetectionStatus(byte leakageType, byte isDetecting, byte[] para,
                                                 AgentPartnerEnum agentPartnerEnum) {
            logger3.d(logTag3, "function = notifyLeakageDetectionStatus");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Any non-zero isDetecting value means detection has not finished, and the request
            // fails.
            if (isDetecting != 0) {
                String message = "Status is wrong: " + isDetecting;
                logger3.d(logTag3, "notifyLeakageDetectionStatus: " + message);
                failFlow(sdk.runningFlow, message);
                return;
            }

            // Reports of any other leakage type are ignored and leave the flow running.
            if (leakageType == 0) {
                if (para == null) {
                    String message = "Responsed data is invaid.";
                    logger3.d(logTag3, "notifyLeakageDetectionStatus: " + message);
                    failFlow(sdk.runningFlow, message);
                    return;
                }


                // Only a 3-byte block whose first byte is 1 is accepted; other shapes leave the
                // flow running without a result.
                if (para[0] == 1) {
                    if(para.length == 3) {
                        LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();

                        // Byte 1 belongs to the agent and byte 2 to the partner, so the side is
                        // chosen by agentIsRight. For example, with the agent on the left, bytes
                        // 1, 40, 55 give left 40 and right 55.
                        if (agentIsRight) {
                            sealingInfo.setRightSealing((para[1] == 0) ? 0 : (int) para[1]);
                            sealingInfo.setLeftSealing((para[2] == 0) ? 0 : (int) para[2]);
                        } else {
                            sealingInfo.setLeftSealing((para[1] == 0) ? 0 : (int) para[1]);
                            sealingInfo.setRightSealing((para[2] == 0) ? 0 : (int) para[2]);
                        }

                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                        msg.setMsgContent(sealingInfo);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
            }
        }

        // Reports a change in one remembered link. The address is matched by content with
        // Arrays.equals, and the cached entry's statuses are updated in place.
        @Override
        public void notifyLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
            logger3.d(logTag3, "function = notifyLinkDeviceStatus: oldStatus: " + Converter.byte2HexStr(oldStatus) + "; newStatus: " + Converter.byte2HexStr(newStatus));
            LorvevelLinkDeviceStatus deviceStatus = null;

            // Update status if has this device in the list
            if (linkDevices != null) {
                for (int i = 0; i < linkDevices.size(); i++) {
                    LorvevelLinkDeviceStatus _deviceStatus = linkDevices.get(i);
                    if (Arrays.equals(_deviceStatus.getAddress(), address)) {
                        // When the notification carries no name, the reported object takes the
                        // cached entry's name, so listeners still get one.
                        if (name == null)
                            deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, linkDevices.get(i).getName());
                        else
                            deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);
                        // Only the statuses of the cached entry are updated; its name stays as the
                        // history reported it.
                        _deviceStatus.setOldStatus(oldStatus);
                        _deviceStatus.setNewStatus(newStatus);
                        break;
                    }
                }
            }

            // An unknown address is reported with the name given and, once a history list exists,
            // appended to it as a separate object.
            if (deviceStatus == null) {
                deviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);
                if (linkDevices != null) {
                    linkDevices.add(new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name));
                }
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LINK_DEVICE_STATUS);
            msg.setMsgContent(deviceStatus);
            // With no running flow, the change goes out as a push; otherwise it completes whatever
            // flow is running.
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                return;
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Completes GET_LINK_HISTORY and replaces linkDevices with a fresh list built from the raw
        // records.
        @Override
        public void notifyLinkHistory(int count, List<byte[]> LorvevelLinkDeviceStatusList) {
            logger3.d(logTag3, "function = notifyLinkHistory: count: " + count);

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // The old list, including any updates from link-status notifications, is discarded.
            linkDevices = new ArrayList<>();
            for (byte[] device : LorvevelLinkDeviceStatusList) {
                // Record layout: byte 0 is the link state, used as both old and new status.
                byte linerState = device[0];
                // Bytes 1 to 6 are the 6-byte address. copyOfRange throws if a record is shorter
                // than 1 byte and zero-pads if it is shorter than 7.
                byte[] mac = Arrays.copyOfRange(device, 1, 7);
                // Bytes 7 to 36 are a fixed 30-byte name field. Records shorter than 37 bytes are
                // zero-padded, and a record shorter than 7 bytes makes copyOfRange throw.
                byte[] name = Arrays.copyOfRange(device, 7, 37);
                LorvevelLinkDeviceStatus ads = new LorvevelLinkDeviceStatus(linerState, linerState, mac, name);
                linkDevices.add(ads);
            }

            LorvevelLinkHistoryInfo linkHistoryInfo = new LorvevelLinkHistoryInfo(linkDevices);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LINK_HISTORY);
            msg.setMsgContent(linkHistoryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Stores the state first, so doSetPairingMode compares against it even when the state
        // arrives as an unasked notification.
        @Override
        public void notifyPairingModeState(byte status) {
            logger3.d(logTag3, "function = notifyPairingModeState: state: " + Converter.byte2HexStr(status));

            pairingModeState = status;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            msg.setMsgContent(pairingModeState);

            // With no flow running, the state goes out as a push; otherwise it completes whatever
            // flow is running.
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                return;
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Answers GET_TWS_CONNECT_STATUS and keeps the partner flag in step in this object and the
        // SDK.
        @Override
        public void notifyPartnerIsExisting(boolean isExisting) {
            logger3.d(logTag3, "function = notifyPartnerIsExisting");
            // Stored before the running-flow check, so later requests see the new flag even when
            // the notification arrived unasked.
            partnerExisting = isExisting;
            sdk.setIsPartnerExisting(partnerExisting);

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Other flow types only get the flag updated; the TWS flow is the only one this
            // callback completes.
            if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                msg.setMsgContent(partnerExisting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Keeps the raw ANC NV bytes that doSetAncSettings requests with getAncData before a saved
        // setting is written back.
        @Override
        public void notifyReadAncNv(byte[] nv) {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            ancSettings.setAncData(nv);
        }

        // Completes SET_GESTURE_STATUS and RESET_GESTURE_STATUS once the device has reloaded its
        // NV. The last-reply rule is the same as for reading gestures: the partner reply with a
        // partner, the agent reply without one.
        @Override
        public void notifyReloadNv(byte role, boolean status) {
            logger3.d(logTag3, "function = notifyReloadNv");

            FlowObj flowObj = sdk.runningFlow;

            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            if (flowObj != null && (flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS ||
                    sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
                // Notify set key map result
                logger3.d(logTag3, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + Converter.byte2HexStr(role));

                // True on the reply that is expected last; earlier replies do nothing.
                boolean agentApply = false;

                if (role == AgentPartnerEnum.AGENT.getId()) {
                    if (!partnerExisting) {
                        agentApply = true;
                    }
                } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                    agentApply = true;
                }

                if (agentApply) {
                    if (!status) {
                        String mesg = "SetGestureInfo has wrong status =" + status;
                        logger3.d(logTag3, "notifySetGestureInfo: "+ mesg);
                        failFlow(sdk.runningFlow, mesg);
                        return;
                    }

                    // The list just written becomes the got list, so a later set merges with what
                    // the device now holds without reading it again.
                    KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting()));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }
        }

        // Completes SET_ANC_SETTINGS only when a filter is on and the setting is not being saved.
        // A saved setting is completed by the MmiStage_WriteNV success instead, and turning off is
        // completed by OnAncTurnOff.
        @Override
        public void notifySetAncPassThruGain(short gain) {
            logger3.d(logTag3, "function = notifySetAncPassThruGain");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            if(!ancSettings.getSaveOrNot() && ancSettings.getAncPassthruFilter() != AB1562_ANC_INDEX.ANC_OFF)
            {
                LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
                ancList.add(ancSettings);

                LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
            }
        }

        @Override
        public void notifySetDeviceName(byte role, boolean status) {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }


        }

        @Override
        public void notifySetKeyMap(byte role, boolean status) {
            logger3.d(logTag3, "function = notifySetKeyMap");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }
        }

        // Completes SET_SHARE_MODE: a zero result reports success and any other value fails with
        // that status.
        @Override
        public void notifySetShareModeStatus(byte result) {
            logger3.d(logTag3, "function = notifySetShareModeStatus: " + Converter.byte2HexStr(result));
            FlowObj flowObj = sdk.runningFlow;


            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            // Example: result 0x01 fails with a message that includes the status in hex.
            if (result != 0) {
                failFlow(flowObj, "Failed to set share mode: status= " + Converter.byte2HexStr(result));
                return;
            }

            LorvevelShareModeInfo info = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        @Override
        public void notifySetVaIndex(byte role, boolean status) {
            logger3.d(logTag3, "function = notifySetVaIndex");

            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }


        }

        // Stores the new state first, so a SET queued after a GET compares against the latest
        // state. The result completes whatever flow is running, or becomes a push when none is.
        @Override
        public void notifyShareModeState(byte state) {
            logger3.d(logTag3, "function = notifyShareModeState: state: " + Converter.byte2HexStr(state));
            shareModeState = state;

            // Built from the raw device byte, unlike the fixed success state used when a set is
            // acknowledged.
            LorvevelShareModeInfo info = new LorvevelShareModeInfo(state);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            msg.setMsgContent(info);
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                return;
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        // Answers both get and set of touch. The byte is sign-extended, so 0xFF is reported as -1
        // with a fail status, while 0 and 1 stay 0 and 1.
        @Override
        public void notifyTouchOnOff(byte param){
            try {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
                msg.setMsgContent((int) param);
                // Any exception while building or delivering fails the running flow, which needs a
                // non-null flow to read its message ID.
                if (param == (byte) 0xFF) {
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                } else {
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            } catch (Exception e) {
                logger3.e(e);
                failFlow(sdk.runningFlow, "notifyTouchOnOff got exception");
            }
        }

        // Decodes data pushes that the firmware sends without a request. Each branch reuses the
        // matching callback or becomes a push, and any cast or index error is logged and dropped.
        @Override
        public void notifyUpdateDeviceData(int updateDeviceDataId, Object value) {
            logger3.d(logTag3, "function = notifyUpdateDeviceData");

            try
            {
                // Every branch expects a byte array; another type throws here and is caught below.
                byte[] data = (byte[]) value;

                // The pairing push is a single state byte handled like a normal pairing reply.
                if (updateDeviceDataId == LorvevelDeviceOperationNotifyType.NOTIFY_PAIRING_MODE_STATE.getValue())
                {
                    notifyPairingModeState(data[0]);
                }
                else if (updateDeviceDataId == LorvevelDeviceOperationNotifyType.NOTIFY_DEVICE_LINK_STATUS.getValue())
                {
                    // Link push layout: byte 0 old status, byte 1 new status, bytes 2 to 7 the
                    // address and bytes 8 to 37 the 30-byte name. This matches the history record,
                    // shifted by one byte for the extra status.
                    notifyLinkDeviceStatus(data[0], data[1], Arrays.copyOfRange(data, 2, 8),
                            Arrays.copyOfRange(data, 8, 38));

                }else if(updateDeviceDataId == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()){
                    // Data with an unknown module ID is passed through raw as a push for the app
                    // to decode.
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
                    msg.setMsgContent((byte[])value);
                    updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }
            catch (Exception e)
            {
                logger3.e(e);
            }
        }

        // Turns single-value status pushes into global results; none of these branches completes a
        // running flow.
        @Override
        public void notifyUpdateDeviceStatus(int updateDeviceStatusId, int value) {
            logger3.d(logTag3, "function = notifyUpdateDeviceStatus");

            // ANC push: the value is a firmware filter index. It overwrites the cached filter, is
            // mapped to a UI index, and is sent with the gain cached for that filter family.
            if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
                ancSettings.setAncPassthruFilter(value);
                int index = queryCustomFilter();

                LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
                LorvevelAncSettings oneSetting = new LorvevelAncSettings();
                oneSetting.setFilter(index);

                // An ANC filter reports the cached ANC gain, a passthrough filter the cached
                // passthrough gain, and anything else 0. The pushed setting is a new object, not
                // ancSettings.
                if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {

                    oneSetting.setGain(ancSettings.getAncGain());

                } else if (index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                    oneSetting.setGain(ancSettings.getPassthruGain());
                } else {
                    oneSetting.setGain(0);
                }

                ancList.add(oneSetting);
                LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancList);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);

            } else if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {

                // Battery pushes report one side at a time; -1 marks the sides not included.
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(value);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(-1);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                msg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            }   else if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {

                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(value);
                batteryInfo.setBoxLevel(-1);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                msg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            } else if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {

                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(value);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                msg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            } else if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {

                // TWS push: a non-zero value means a partner is present. updateGlobalResult stores
                // this into partnerExisting before delivery.
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                msg.setMsgContent(value != 0);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                // Queues a GET_TWS_CONNECT_STATUS flow with no listener to confirm the pairing
                // state from the device.
                getTwsConnectStatus(null);
                // A value of exactly 1 also asks the connector to check the device role; other
                // non-zero values do not.
                if(value == 1){
                    sdk.getLorvevelDeviceConnector().checkDeviceRole();
                }
            } else if (updateDeviceStatusId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
                msg.setMsgContent(value);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Fails the running flow with STATUS_TIMEOUT under the flow's own message ID, naming the
        // flow type in the content.
        @Override
        public void onResponseTimeout() {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg msg = null;
            if (sdk.runningFlow != null) {
                logger3.d(logTag3, "onResponseTimeout: " + sdk.runningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(sdk.runningFlow.getMsgID());
                msg.setMsgContent("TIMEOUT: " + sdk.runningFlow.getFlowEnum());
            }

            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
        }

        // Fails the running flow with the manager's stop message. Both managers are set to stop on
        // failure, so a failed command ends here.
        @Override
        public void onStopped(String message) {
            logger3.d(logTag3, "onStopped: " + message);
            FlowObj flowObj = sdk.runningFlow;


            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg msg = null;
            if (flowObj != null) {
                logger3.d(logTag3, "onStopped: " + sdk.runningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(sdk.runningFlow.getMsgID());
                msg.setMsgContent("FAIL: " + message);
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    };

    // Firmware callback
    public LorvevelAncListener mLorvevelAncListener = new LorvevelAncListener() {
        // Of this listener's callbacks, only environment detection, device-data pushes, timeout
        // and stop act; the rest, including this one, leave all state untouched.
        @Override
        public void OnAncTurnOn(byte state)
        {

        }

        @Override
        public void OnRespSuccess(String successStageName) {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

        }

        @Override
        public void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte result) {

        }

        @Override
        public void notifyAdaptiveEqDetectionStatus(byte state, byte result) {

        }

        @Override
        public void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartnerEnum, byte index) {

        }

        @Override
        public void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartnerEnum, byte status) {

        }

        @Override
        public void notifyAdaptiveEqStatus(byte enabled, byte mode) {

        }

        @Override
        public void notifyAdaptiveEqSuspendUpdateStatus(byte state, byte result) {

        }

        @Override
        public void notifyAncStatus(byte filter, short gain) {

        }

        @Override
        public void notifyAncUserTriggerResult(AncUserTriggerSettings coef) {

        }

        @Override
        public void notifyAncUserTriggerState(String state) {

        }

        @Override
        public void notifyEarCanalCompensationStatus(byte enable, byte status, byte errorCode) {

        }

        // Completes GET_ENVIRONMENT_DETECTION_INFO. Info arriving during any other flow is dropped
        // here; unasked info comes through notifyUpdateDeviceData instead.
        @Override
        public void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo eD) {
            logger3.d(logTag3, "function = notifyEnvironmentDetectionInfo");
            FlowObj flowObj = sdk.runningFlow;

            if (flowObj != null && flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                // The agent and partner noise values are swapped when the agent is on the right,
                // so the last two arguments follow a fixed side order whichever earbud is the
                // agent.
                msg.setMsgContent(agentIsRight?
                        new LorvevelEnvironmentDetectionInfo(eD.getLevel(), eD.getFFGain(), eD.getFBGain(), eD.getPartnerStationaryNoise(), eD.getAgentStationaryNoise())
                        :new LorvevelEnvironmentDetectionInfo(eD.getLevel(), eD.getFFGain(), eD.getFBGain(), eD.getAgentStationaryNoise(), eD.getPartnerStationaryNoise()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        // Completes both GET and SET of the detection status: state 0 reports the result as an
        // int, and any other state fails with a hint from getEDErrorMsg.
        @Override
        public void notifyEnvironmentDetectionStatus(byte state, byte result) {
            FlowObj flowObj = sdk.runningFlow;
            if (flowObj != null && (flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS)) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);

                if(state == 0) {
                    msg.setMsgContent((int) result);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }else{
                    msg.setMsgContent(getEDErrorMsg(state));
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                }

            }else if(sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO){
                // doGetEnvironmentDetectionInfo sends a status request first, so a non-zero state
                // ends the info flow early. State 0 leaves it running for
                // notifyEnvironmentDetectionInfo.
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                if(state != 0){
                    msg.setMsgContent(getEDErrorMsg(state));
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);

                }

            }
        }

        @Override
        public void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum agentPartnerEnum, byte tag, byte[] data) {

        }

        @Override
        public void notifyFullAdaptiveAncReport(byte status, byte[] data) {

        }

        @Override
        public void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo result) {

        }

        @Override
        public void notifySetAncPassThruGain(short filter) {

        }

        // Pushes unasked environment info with the same side ordering as
        // notifyEnvironmentDetectionInfo; other data IDs are ignored.
        @Override
        public void notifyUpdateDeviceData(int updateDeviceDataId, Object value) {
            if(updateDeviceDataId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                // The value must be an EnvironmentDetectionInfo; any other type throws, with no
                // catch here.
                EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)value;
                msg.setMsgContent(agentIsRight?
                        new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(), info.getPartnerStationaryNoise(), info.getAgentStationaryNoise())
                        :new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(), info.getAgentStationaryNoise(), info.getPartnerStationaryNoise()));
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        @Override
        public void notifyUpdateDeviceStatus(int updateDeviceStatusId, int value) {

        }

        @Override
        public void notifyWindDetectionStatus(byte state, byte result) {

        }

        @Override
        public void notifyWindInfo(byte role, byte[] windLevelBuf) {

        }

        // Same timeout handling as the MMI listener, for flows whose pending command went through
        // ancMgr.
        @Override
        public void onResponseTimeout() {
            if (sdk.runningFlow == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg msg = null;
            if (sdk.runningFlow != null) {
                logger3.d(logTag3, "onResponseTimeout: " + sdk.runningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(sdk.runningFlow.getMsgID());
                msg.setMsgContent("TIMEOUT: " + sdk.runningFlow.getFlowEnum());
            }

            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
        }

        // Same stop handling as the MMI listener, for failures that ancMgr reports.
        @Override
        public void onStopped(String message) {
            logger3.d(logTag3, "onStopped: " + message);
            FlowObj flowObj = sdk.runningFlow;


            if (flowObj == null) {
                logger3.d(logTag3, "state = mRunningFlow is null");
                return;
            }

            LorvevelBaseMsg msg = null;
            if (flowObj != null) {
                logger3.d(logTag3, "onStopped: " + sdk.runningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(sdk.runningFlow.getMsgID());
                msg.setMsgContent("FAIL: " + message);
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    };

    /**
     * Wires this control to the connector's device. The steps run in order: the agent address
     * selects the host, the protocol selects the link parameter, and both managers are built on
     * that shared link and the SDK handler.
     */
    public AB1562DeviceControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        // The agent device object is shared with the connector, so updates made here are visible
        // through it.
        agentDevice = connector.getDevice();

        this.targetAddr = agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.targetAddr);

        // The partner is a new local object; it only gets the agent's preferred protocol now, and
        // the callbacks fill the rest later.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());


        ancSettings = new LorvevelAncSettings();

        LinkParam mLinkParam;
        // BLE and LE Audio links use a GATT link parameter that also carries the related device's
        // MAC; every other protocol uses SPP on the target address.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            mLinkParam = new GattLinkParam(agentDevice.getTargetAddr());
            ((GattLinkParam) mLinkParam).setRelatedAddress(agentDevice.getRelatedDeviceMAC ());
        }
        else {
            mLinkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }

        // Each manager registers its listener under logTag3, and setMgrStopWhenFail makes a failed
        // command reach onStopped, which fails the running flow.
        this.mmiMgr = new LorvevelMmiMgr(this.targetAddr, this.host, mLinkParam, this.sdk.handler);
        this.mmiMgr.addListener(logTag3, mLorvevelMmiListener);
        this.mmiMgr.setMgrStopWhenFail(true);

        this.ancMgr = new LorvevelAncMgr(this.targetAddr, this.host, mLinkParam, this.sdk.handler);
        this.ancMgr.addListener(logTag3, mLorvevelAncListener);
        this.ancMgr.setMgrStopWhenFail(true);
    }

    /**
     * Copies each setting into a gesture/action pair in the same order; a null list throws.
     */
    private List<LorvevelGestureInfo> ConvertToGestureInfo(List<LorvevelGestureSettings> gestureSettings)
    {
        List<LorvevelGestureInfo> gestureInfos = new ArrayList<LorvevelGestureInfo>();
        for(int i = 0; i < gestureSettings.size(); ++i)
        {
            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo(gestureSettings.get(i).getGestureId(),
                    gestureSettings.get(i).getActionId());

            gestureInfos.add(gestureInfo);
        }

        return gestureInfos;
    }

    /**
     * The reverse copy of ConvertToGestureInfo, used to report gestures to the app in the API
     * type.
     */
    private List<LorvevelGestureSettings> ConvertToGestureSettings(List<LorvevelGestureInfo> gestureInfos)
    {
        List<LorvevelGestureSettings> gestureSettings = new ArrayList<LorvevelGestureSettings>();
        for(int i = 0; i < gestureInfos.size(); ++i)
        {
            LorvevelGestureSettings gestureSetting = new LorvevelGestureSettings(gestureInfos.get(i).getGestureId(),
                    gestureInfos.get(i).getActionId());

            gestureSettings.add(gestureSetting);
        }

        return gestureSettings;
    }

    /**
     * Returns true when every gesture ID has the agent's parity: even IDs when the agent is on the
     * right, odd IDs when it is on the left. An empty list returns true. Example: with the agent
     * on the left, IDs 1 and 3 give true, and 1 and 2 give false.
     */
    private boolean IsSetGestureToExistChannel(List<LorvevelGestureInfo> gestureInfos)
    {
        if (agentIsRight)
        {
            for (int i = 0; i < gestureInfos.size(); i++)
            {
                if ((gestureInfos.get(i).getGestureId() % 2) == 1)
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            for (int i = 0; i < gestureInfos.size(); i++)
            {
                if ((gestureInfos.get(i).getGestureId() % 2) == 0)
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Maps the cached firmware filter to a UI filter ordinal, for example 1 to ANC1 and 10 to
     * PassThrough2; unlisted values such as 5 become 0.
     */
    private int queryCustomFilter() {
        int filter = ancSettings.getAncPassthruFilter();
        int uiFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();

        switch (filter) {
            case AB1562_ANC_INDEX.ANC_OFF:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_1:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_2:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_3:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_4:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_1:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_2:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_3:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            default:
                uiFilter = 0;
                break;
        }

        return uiFilter;
    }

    /**
     * Sends unasked device notifications to the global listener. Only the message IDs listed below
     * are delivered; any other ID returns silently.
     */
    private void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger3.d(logTag3, "function = updateGlobalResult");

        // A TWS_STATUS message must hold a Boolean; it updates partnerExisting here and in the SDK
        // before delivery.
        switch (msg.getMsgID()) {
            case TWS_STATUS:
                partnerExisting = (boolean) msg.getMsgContent();
                sdk.setIsPartnerExisting(partnerExisting);
                logger3.d(logTag3, "variable = mIsPartnerExisting: " + partnerExisting);

                break;

            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case LINK_DEVICE_STATUS:
            case PAIRING_MODE_STATE:
            case ENVIRONMENT_DETECTION_INFO:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
            case TOUCH_STATUS:
                break;
            default:
                return;
        }

        logger3.d(logTag3, "result = " + new Gson().toJson(msg));
        // The message is marked as a push so receivers can tell it from a reply to their own
        // request.
        msg.setPush(true);
        onGlobalChanged(status, msg);
    }

    /**
     * Runs the queued flow by calling its do* method, which usually only sends commands; the
     * result arrives later in a listener callback. Returns false for flow types with no case here,
     * so the caller learns that this control did not run the flow.
     */
    @Override
    public final boolean processFlow(FlowObj flowObj) {
        logger3.d(logTag3, "function = execFlow");
        logger3.d(logTag3, "variable = " + new Gson().toJson(flowObj));

        boolean executed = true;
        switch (flowObj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flowObj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flowObj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flowObj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flowObj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flowObj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(flowObj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flowObj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flowObj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flowObj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flowObj);
                break;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(flowObj);
                break;
            case GET_PAIRING_MODE_STATE:
                doGetPairingModeState(flowObj);
                break;
            case GET_LINK_HISTORY:
                doGetLinkHistory(flowObj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flowObj);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(flowObj);
                break;

            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(flowObj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(flowObj);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(flowObj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flowObj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flowObj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flowObj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                break;

            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                break;

            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
                break;

            case SET_SHARE_MODE:
                doSetShareMode(flowObj);
                break;

            case SET_PAIRING_MODE_STATE:
                doSetPairingMode(flowObj);
                break;

            case SET_DEVICE_LINK:
                doSetDeviceLink(flowObj);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(flowObj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(flowObj);
                break;
            default:
                executed = false;
                break;
        }

        return executed;
    }

    // ANC
    @Override
    public final void getAncSetting(LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = getAncSetting-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        sdk.addFlow(flowObj);
        logger3.d(logTag3, "function = getAncSetting-end");
    }

    /**
     * Stores the UI filter index, gain, save flag and mode under the ANC keys; doSetAncSettings
     * reads them back as int, double, boolean and int.
     */
    @Override
    public final void setAncSetting(LorvevelAncSettings ancSetting, boolean save, LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = setAncSetting-begin");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(ANC_PASSTHRU_FILTER, ancSetting.getFilter());
        parameter.put(ANC_PASSTHRU_GAIN, ancSetting.getGain());
        parameter.put(ANC_SAVE_OR_NOT, save);
        parameter.put(ANC_FILTER_MODE, ancSetting.getAncMode());

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
        logger3.d(logTag3, "function = setAncSetting-end");
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = getAutoPlayPauseStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = setAutoPlayPauseStatus: enableOrNot:" + enableOrNot);
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_AUTO_PAUSE_ONOFF, enableOrNot);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Queues a battery read; the result is built in OnBattery from the per-side replies.
     */
    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    // MMI
    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener) {

    }

    @Override
    public void setMultiAIStatus(int onOrOff, LorvevelDeviceListener listener) {

    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {

    }

    @Override
    public void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener) {

    }

    /**
     * gestureID 255 asks for every gesture, 254 for even IDs, 253 for odd IDs, and any other value
     * for that exact ID.
     */
    @Override
    public final void getGestureStatus(int gestureID, LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_GESTURE, gestureID);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * The list is stored by reference and merged with the got list when the flow runs in
     * doSetGestureStatus.
     */
    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureStatusList, LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_GESTURE_LIST, gestureStatusList);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * gestureID 255 writes an empty to-set list; 254 or 253 clears one side, as
     * doResetGestureStatus shows.
     */
    @Override
    public final void resetGestureStatus(int gestureID, LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_RESET_GESTURE, gestureID);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Unsupported requests like this one only log an error: no flow is queued and the listener is
     * never called.
     */
    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public final void setAutoPowerOffStatus(int onOrOff, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting setting, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting setting, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int onOrOff, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void setAncPtInEarDetection(int onOrOff, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo sidetoneInfo, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void setGameChatMixRatio(int value, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void setGameMicVolume(int value, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    /**
     * Answered by doGetRunningOTAInfo from the SDK's stored status rather than from the device.
     */
    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * The name is kept in the flow so the stage-success callback can report it back after the
     * device acknowledges it.
     */
    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_DEVICE_NAME, deviceName);

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, parameter, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getNvkeyInfo(boolean nida, short id, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo vkeyInfo, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    /**
     * Writes the cached ANC settings to the device NV as the 12-byte record built by
     * generateWriteBackAncData. Its WriteNV stage success completes a saved SET_ANC_SETTINGS.
     */
    public final void saveAncSettingToNv() {
        logger3.d(logTag3, "function = saveAncSettingToNv");
        byte[] savedNvData = generateWriteBackAncData();
        mmiMgr.saveAncData(savedNvData, partnerExisting);
    }

    /**
     * Maps environment-detection error states 1 to 4 to user hints; any other state gives "unknown
     * error".
     */
    private String getEDErrorMsg(byte errorCode) {
        String errorMsg;

        switch (errorCode) {
            case 1:
                errorMsg = "Please turn on ANC.";
                break;
            case 2:
                errorMsg = "Please check partner status.";
                break;
            case 3:
                errorMsg = "Please check feature enable status.";
                break;
            case 4:
                errorMsg = "Please turn off PassThrough.";
                break;
            default:
                errorMsg = "unknown error";
                break;
        }

        return errorMsg;
    }

    /**
     * Builds a log string; a null or empty list gives "null". Example: pairs (0,5) and (1,6) give
     * "<GestureID,ActionID> <0,5> <1,6> ".
     */
    private String getGestureInfoListString(List<LorvevelGestureInfo> gestureInfos) {
        if (gestureInfos == null || gestureInfos.size() == 0)
            return "null";
        String gestureInfosString = "";
        gestureInfosString += "<GestureID,ActionID> ";
        for (LorvevelGestureInfo gestureInfo : gestureInfos) {
            gestureInfosString += "<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ";
        }
        return gestureInfosString;
    }

    /**
     * Delivers a flow result on a new thread. Get flows go to onGlobalRead and the listener's
     * onRead, set flows to onGlobalChanged and onChanged; flow types in neither group deliver
     * nothing.
     */
    private void doCallbackByThread(FlowObj flow, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        // A new thread per result means listener callbacks never run on the caller's thread and
        // have no ordering guarantee against later results.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The flow object is captured when updateResult runs, so the result stays with
                    // this flow even after the queue has moved on.
                    switch (flow.getFlowEnum()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_SHARE_MODE_STATE:
                        case GET_PAIRING_MODE_STATE:
                        case GET_LINK_HISTORY:
                        case SEND_CUSTOM_CMD:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                        case GET_TOUCH_STATUS:
                            onGlobalRead(status, msg);
                            if (flow.getListener() != null) {
                                logger3.d(logTag3, "state = updateOnRead: " + flow.getFlowEnum());
                                flow.getListener().onRead(status, msg);
                            }
                            break;

                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case SET_SMART_SWITCH_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SHARE_MODE:
                        case SET_PAIRING_MODE_STATE:
                        case SET_DEVICE_LINK:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                        case SET_TOUCH_STATUS:
                            onGlobalChanged(status, msg);
                            if (flow.getListener() != null) {
                                logger3.d(logTag3, "state = updateOnChanged: " + flow.getFlowEnum());
                                flow.getListener().onChanged(status, msg);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Exceptions thrown by listeners are logged and do not reach the callback
                    // thread.
                    logger3.e(e);
                }
            }
        }).start();
    }

    /**
     * Completes the running flow: under the SDK flow lock it hands the result to
     * doCallbackByThread, then advances the queue. Each call advances the queue once, so a flow
     * must be completed by exactly one call.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger3.d(logTag3, "function = updateResult");
        logger3.d(logTag3, "result = " + new Gson().toJson(msg));

        boolean locked = false;
        try {
            // Tries the lock immediately and then waits up to 3000 ms. If the lock is still not
            // free, no result is delivered, but the queue still advances below.
            if (sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                locked = true;
                FlowObj flow = sdk.runningFlow;

                // With no running flow there is nobody to deliver to, and the result is dropped
                // after logging.
                if (flow != null) {
                    doCallbackByThread(flow, status, msg);
                }
            }
        } catch (Exception e) {
            logger3.e(e);
        } finally {
            if (locked) {
                sdk.flowLock.unlock();
            }
        }

        // Runs outside the lock and after any failure above, so the queue advances even when
        // delivery did not happen.
        sdk.runNextFlow();
    }

    /**
     * Builds the 12-byte NV record: byte 0 is an on flag, byte 1 the firmware filter, bytes 2 and
     * 3 stay zero, bytes 4 to 5 and 6 to 7 the ANC and passthrough gains times 100 as shorts, and
     * bytes 8 to 11 the mode.
     */
    private byte[] generateWriteBackAncData()
    {
        byte [] data = new byte[12];
        int filter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passThruGain = ancSettings.getPassthruGain();
        int filterMode = ancSettings.getAncMode();


        // Filter 0 writes both the flag and the filter as zero; any non-zero filter, including
        // unlisted ones, sets the flag to 1.
        if(filter != 0)
        {
            data[0] = 1;
            data[1] = (byte)filter;
        }
        else
        {
            data[0] = 0;
            data[1] = 0;
        }

        // The cast truncates, so a gain of 1.257 is stored as 125, and a gain of 0.75 as 75.
        byte [] tmp = Converter.shortToBytes((short) (ancGain * 100));

        data[4] = tmp[0];//ancGain
        data[5] = tmp[1];//ancGain

        tmp = Converter.shortToBytes((short) (passThruGain * 100));
        data[6] = tmp[0];
        data[7] = tmp[1];

        // The mode is written as all four bytes of an int, in the order Converter.intToByteArray
        // returns them.
        tmp = Converter.intToByteArray(filterMode);
        data[8] = tmp[0];
        data[9] = tmp[1];
        data[10] = tmp[2];
        data[11] = tmp[3];

        return data;
    }

    @Override
    public final LorvevelMmiMgr getLorvevelMmiMgr() {
        return mmiMgr;
    }

    public final LorvevelAncMgr getLorvevelAncMgr() {

        return ancMgr;
    }

    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * 1 turns the smart switch off and 2 turns it on; doSetSmartSwitchStatus ignores other values.
     */
    @Override
    public final void setSmartSwitchStatus(int statusValue, LorvevelDeviceListener listener)
    {

        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(SMART_SWITCH_STATUS, statusValue);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, parameter, listener);
        sdk.addFlow(flowObj);

    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void setShareMode(byte mode, LorvevelDeviceListener listener)
    {
        // Always do getShareModeState before set share mode
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, null);
        sdk.addFlow(flowObj);
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(shareModeKey, mode);
        // The GET is queued with a null listener, so only this SET reports back to the caller, and
        // doSetShareMode compares against the freshly read state.
        flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, parameter, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Stored as an Integer under pairingModeKey; doSetPairingMode compares it with the cached byte
     * state.
     */
    @Override
    public final void setPairingModeState(int isEnable, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(pairingModeKey, isEnable);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, parameter, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_LINK_HISTORY, LorvevelMessageID.LINK_HISTORY, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * The operation is narrowed to a byte in doSetDeviceLink, so values above 255 wrap.
     */
    @Override
    public final void setDeviceLink(byte[] address, int operation, LorvevelDeviceListener listener)
    {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(deviceOperationAddressKey, address);
        parameter.put(deviceOperationActionKey,operation);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_LINK, LorvevelMessageID.LINK_DEVICE_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Completed in notifyEnvironmentDetectionStatus with the status value or an error hint.
     */
    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = getEnvironmentDetectionStatus");

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        logger3.d(logTag3, "function = getEnvironmentDetectionInfo");

        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Only 0 (off) and 1 (on) send a command; doSetEnvironmentDetectionStatus ignores other
     * values.
     */
    @Override
    public final void setEnvironmentDetectionStatus(int statusValue, LorvevelDeviceListener listener)
    {
        logger3.d(logTag3, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(KEY_ENVIRONMENT_DETECTION_STATUS, statusValue);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void getSoundEventInfo(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not Support");
    }

    @Override
    public void setSoundEventDetectionStatus(int statusValue, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not Support");
    }

    @Override
    public void getSoundEventDetectionStatus(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not Support");
    }

    @Override
    public void setDynamicLRStatus(int status, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not Support");
    }

    @Override
    public void setDynamicLRGestureStatus(List<LorvevelGestureSettings> gestureStatusList, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public void getDynamicLRStatus(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not Support");
    }

    @Override
    public void getDynamicLRGestureStatus(int gestureID, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void scanLeAudioBroadcastSource(int filterCondition, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] authenticationPayload, LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void playLeAudioBisSubGroup(int index, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void stopLeAudioBis(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }
    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setGroupChatSwitchStatus(int value, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void createGroupChatInfo(int index, LorvevelGroupChatContextInfo groupChatContextInfo, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void deleteGroupChatInfo(int index, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void joinGroupChatInfo(int index, LorvevelGroupChatContextInfoEncryptedData groupChatInfo, byte[] ltk, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getLeAudioBisState(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void resumeDsp(boolean isResweep, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void suspendDsp(boolean isResweep, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int currentControlModeIdx, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int statusValue, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getSealingStatusWithMusic(String s, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "error = Not support");
    }

    @Override
    public final void setPureAncGain(double gain, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setConversationDenoisingPtGainLevel(int level, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setConversationDenoisingEqMode(int mode, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setConversationDenoisingNrOffset(int offset, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void checkGroupChatCapability(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setGroupChatInfoActiveSwitchStatus(int groupChatSn, int value, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getGroupChatContextInfo(int index, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> info, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, @Nullable LorvevelDeviceListener listener){
        logger3.e(logTag3, "Not Support");
    }
    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener){
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void setFullAdaptiveAncStatus(final int actionType, final LorvevelFullAdaptiveAncInfo info, @Nullable final LorvevelDeviceListener listener){
        logger3.e(logTag3, "Not Support");
    }
    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener){
        logger3.e(logTag3, "Not Support");
    }
    @Override
    public final void getFullAdaptiveAncPerformance(final int mode, @Nullable LorvevelDeviceListener listener){
        logger3.e(logTag3, "Not Support");
    }
    /**
     * Completed by notifyTouchOnOff with the reported touch state as an int.
     */
    @Override
    public final void getTouchStatus(LorvevelDeviceListener listener){
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * 0 disables and 1 enables touch; doSetTouchStatus ignores other values.
     */
    @Override
    public final void setTouchStatus(int touchStatus, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(TOUCH_STATUS, touchStatus);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, parameter, listener);
        sdk.addFlow(flowObj);
    }

    /**
     * Sends the per-side info requests and sets roles at once, before any reply arrives. The final
     * notifyFwInfo reply completes the flow with the devices built here.
     */
    public final void doGetDeviceInfo(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetDeviceInfo-begin");
        // Channel, name and version are requested before the firmware info, because the
        // firmware-info reply is the one that completes the flow.
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);

        // The agent's MAC is the address it was reached by.
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());

        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mmiMgr.getFwInfo(AgentPartnerEnum.AGENT);

        // Partner requests are sent only while partnerExisting is true, so a stale flag from an
        // earlier TWS update decides whether the partner is queried.
        if (partnerExisting) {
            mmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            // The partner is given the agent's address because the partner is reached through the
            // agent.
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger3.d(logTag3, "function = doGetDeviceInfo-end");
    }

    /**
     * Renames through the agent, relaying to the partner when one exists. Completion comes from
     * the matching stage success in OnRespSuccess.
     */
    public final void doSetDeviceName(FlowObj flowObj) {
        logger3.d(logTag3, "function = setDeviceName-begin");
        // Earbuds without a partner cancel the rename, so only one side is never renamed.
        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj, "Partner is not found.");
            logger3.e(logTag3, "error = setDeviceName: " + "Partner is not found.");
        } else {
            String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
            mmiMgr.setClassicDeviceName(deviceName, partnerExisting);
        }
        logger3.d(logTag3, "function = setDeviceName-end");
    }

    /**
     * Cancels without a partner; otherwise it asks both sides for their VA index, and
     * notifyGetVaIndex compares the two replies.
     */
    public final void doGetMultiAiStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetMultiAiStatus-begin");
        if (!partnerExisting) {
            cancelFlow(flowObj, "Partner is not found.");
            logger3.d(logTag3, "error = doGetMultiAiStatus: " + "Partner is not found.");
            logger3.d(logTag3, "function = doGetMultiAiStatus-end");
            return;
        }
        mmiMgr.getVaIndex(true, true);
        logger3.d(logTag3, "function = doGetMultiAiStatus-end");
    }

    public final void doSetMultiAiStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetMultiAiStatus-begin");
        multiAiIndex = (int)flowObj.getParameter().get(KEY_MULTI_AI);
        logger3.d(logTag3, "variable = doSetMultiAiStatus: Ai index: " + multiAiIndex);
        if (!partnerExisting) {
            cancelFlow(flowObj, "Partner is not found.");
            logger3.d(logTag3, "error = doSetMultiAiStatus: " + "Partner is not found.");
            logger3.d(logTag3, "function = doSetMultiAiStatus-end");
            return;
        }
        // Reset before each set request.
        vaIndexChanged = false;

        mmiMgr.setVaIndex((byte)multiAiIndex, true);
        logger3.d(logTag3, "function = doSetMultiAiStatus-end");
    }

    /**
     * Answers from the cached find-me fields without a device command. Before any find-me has
     * succeeded, both values are 0.
     */
    public final void doGetFindMyBuds(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetFindMyBuds-begin");

        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
        myBudsInfo.setBehavior(behavior);

        LorvevelBaseMsg msg = new LorvevelMyBudsMsg(myBudsInfo);
        // The message constructor already takes myBudsInfo; the content is set again to the same
        // object.
        msg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        logger3.d(logTag3, "function = doGetFindMyBuds-end");
    }

    /**
     * Sends one find-me command. Channel 0 and 3 map to 2, 1 stays 1, 2 maps to 0, and any other
     * value maps to 0. Behaviour 1 vibrates, 2 beeps, 3 does both, and any other value sends
     * neither.
     */
    public final void doSetFindMyBuds(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetFindMyBuds-begin");
        int boxChannel;
        int targetChannel = (int)flowObj.getParameter().get(KEY_DEVICE_CHANNEL);
        int uiBehavior = (int)flowObj.getParameter().get(KEY_BEHAVIOR);
        byte beep = 0;
        byte vibrate = 0;

        // Map the requested channel to the channel value sent to the device
        switch (targetChannel) {
            case 0:
                boxChannel = 2;
                break;
            case 1:
                boxChannel = 1;
                break;
            case 2:
                boxChannel = 0;
                break;
            case 3:
                boxChannel = 2;
                break;
            default:
                boxChannel = 0;
                break;
        }

        // Example: targetChannel 1 with uiBehavior 3 sends beep 1, vibrate 1, channel 1.
        switch (uiBehavior) {
            case 1:
                vibrate = 1;
                beep = 0;
                break;
            case 2:
                vibrate = 0;
                beep = 1;
                break;
            case 3:
                vibrate = 1;
                beep = 1;
                break;
        }

        mmiMgr.findMe(beep, vibrate, (byte)boxChannel);
        logger3.d(logTag3, "function = doSetFindMyBuds-end");
    }

    /**
     * Clears the got list so that the key-map replies rebuild it from scratch before
     * notifyGetKeyMap reads it.
     */
    public final void doGetGestureStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetGestureStatus-begin");

        KeyActionInfo.clearGotGestureSetting();

        logger3.d(logTag3, "variable = mIsPartnerExisting: " + partnerExisting);
        // Includes the partner in the query only while partnerExisting is true.
        mmiMgr.getKeyMap(true,partnerExisting);
        logger3.d(logTag3, "function = doGetGestureStatus-end");
    }

    /**
     * Builds the full key map to write: the requested gestures, plus every previously read gesture
     * whose ID the request does not mention. The combined list is written through setKeyMap, and
     * notifyReloadNv completes the flow.
     */
    public final void doSetGestureStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetGestureStatus-begin");

        List<LorvevelGestureSettings> newGestureSetting = (List<LorvevelGestureSettings>)flowObj.getParameter().get(KEY_GESTURE_LIST);

        logger3.d(logTag3, "variable = From API: gesture info: "+getGestureInfoListString(ConvertToGestureInfo(newGestureSetting)));
        logger3.d(logTag3, "variable = Got Before: gesture info: "+getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

        List<LorvevelGestureInfo> toSetGestureInfos = ConvertToGestureInfo(newGestureSetting);

        // The to-set list starts as the requested gestures, so they take priority over read ones
        // with the same ID.
        KeyActionInfo.setToSetGestureSetting(toSetGestureInfos);

        // Without a partner, any gesture with the partner's parity cancels the whole request
        // before anything is written.
        if(!partnerExisting)
        {
            if (!IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {
                logger3.d(logTag3, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
                cancelFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");
                return;
            }
        }

        //Combine the got gesture info and new gesture from API to set
        for(int index = 0;index<KeyActionInfo.getGotGestureSetting().size();index++)
        {
            // Example: got list 0:A, 1:B, 2:C and request 2:D give the to-set list 2:D, 0:A, 1:B.
            boolean is_oldGesture_in_newGesture = false;
            for(int i = 0;i<newGestureSetting.size();i++)
            {
                if(newGestureSetting.get(i).getGestureId() == KeyActionInfo.getGotGestureSetting().get(index).getGestureId())
                {
                    is_oldGesture_in_newGesture = true;
                    break;
                }
            }

            // Only read gestures missing from the request are added; this relies on the got list
            // having been filled by an earlier gesture read.
            if(!is_oldGesture_in_newGesture)
            {
                KeyActionInfo.addToSetGestureSetting(KeyActionInfo.getGotGestureSetting().get(index));
            }

        }

        logger3.d(logTag3, "state = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));

        logger3.d(logTag3, "variable = mIsPartnerExisting: " + partnerExisting);
        // Sends the merged to-set list; the agent and partner share it when partnerExisting is
        // true.
        mmiMgr.setKeyMap(true, partnerExisting);
        logger3.d(logTag3, "function = doSetGestureStatus-end");
    }

    /**
     * Completed by notifyGameModeState with the state reported as 1 or 2.
     */
    public final void doGetSmartSwitchStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetSmartSwitchStatus-begin");
        mmiMgr.getGameModeState();
        logger3.d(logTag3, "function = doGetSmartSwitchStatus-end");
    }

    public void doGetTouchStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetTouchStatus-begin");
        mmiMgr.getTouchStatus();
        logger3.d(logTag3, "function = doGetTouchStatus-end");
    }

    /**
     * Only 1 (off) and 2 (on) send a command; for any other value nothing is sent and nothing here
     * completes the flow.
     */
    public final void doSetSmartSwitchStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetSmartSwitchStatus-begin");
        int smartSwitchOnOff = (int)flowObj.getParameter().get(SMART_SWITCH_STATUS);
        if(smartSwitchOnOff == 1)
            mmiMgr.setGameModeState(false);
        else if (smartSwitchOnOff == 2)
            mmiMgr.setGameModeState(true);
        logger3.d(logTag3, "function = doSetSmartSwitchStatus-end");

    }

    /**
     * Only 0 and 1 send a command; for other values nothing is sent and nothing here completes the
     * flow.
     */
    public void doSetTouchStatus(FlowObj flowObj){
        logger3.d(logTag3, "doSetTouchStatus-begin");
        int touchStatus = (int)flowObj.getParameter().get(TOUCH_STATUS);
        if(touchStatus == 0)
            mmiMgr.setTouchStatus(false);
        else if (touchStatus == 1)
            mmiMgr.setTouchStatus(true);
        logger3.d(logTag3, "doSetTouchStatus-end");

    }

    /**
     * Rewrites the key map after removing one side's gestures, or writes an empty to-set list for
     * 255. The result arrives in notifyReloadNv.
     */
    public final void doResetGestureStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doResetGestureStatus-begin");
        int minusGestureInfo = (int)flowObj.getParameter().get(KEY_RESET_GESTURE);

        // 255 empties the to-set list without consulting the got list.
        if(minusGestureInfo == 255)
        {
            KeyActionInfo.clearToSetGestureSetting();
        }
        else
        {
            // Cancel when the reset targets the partner side while no partner is connected.

            logger3.d(logTag3, "variable = mIsAgentRight: " + agentIsRight);

            // Without a partner, a reset of the partner's side is cancelled: 253 when the agent is
            // right, 254 when it is left.
            if(!partnerExisting)
            {
                if((agentIsRight && (minusGestureInfo == 253)) ||
                        (!agentIsRight && (minusGestureInfo == 254)))
                {
                    logger3.d(logTag3, "error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                    cancelFlow(flowObj, "ResetGestureInfo to partner; but partner does not exist.");
                    return;
                }
            }

            // Only 254 clears even IDs; 253 and every other value clear odd IDs.
            boolean amIRight = (minusGestureInfo == 254) ? false : true;
            logger3.d(logTag3, "variable = Reset gesture ID: " + minusGestureInfo);
            logger3.d(logTag3, "variable = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));
            List<LorvevelGestureInfo> toSetGestureInfos = new ArrayList<>();
            for(int index = 0;index<KeyActionInfo.getGotGestureSetting().size();index++){
                // Keeps the gestures whose parity differs from the cleared side. Example: got IDs
                // 0, 1, 2, 3 with 254 leave 1 and 3.
                if( (KeyActionInfo.getGotGestureSetting().get(index).getGestureId() % 2) != (amIRight ? 1 : 0) )
                {
                    toSetGestureInfos.add(KeyActionInfo.getGotGestureSetting().get(index));
                }
            }

            KeyActionInfo.setToSetGestureSetting(toSetGestureInfos);
        }
        logger3.d(logTag3, "variable = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));

        logger3.d(logTag3, "variable = mIsPartnerExisting: " + partnerExisting);
        // Writes the resulting list to the agent, and to the partner when one exists.
        mmiMgr.setKeyMap(true,partnerExisting);

        logger3.d(logTag3, "function = doResetGestureStatus-end");
    }

    /**
     * Ends the given flow with STATUS_FAIL and a "FAIL: " message under the flow's own message ID.
     * The flow must be non-null, and the result goes to the running flow via updateResult.
     */
    public final void failFlow(FlowObj flowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("FAIL: " + message);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Same as failFlow but with STATUS_CANCEL and a "CANCEL: " prefix, used when a request is
     * refused before any command is sent.
     */
    public final void cancelFlow(FlowObj flowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("CANCEL: " + message);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    public final void doGetAutoPlayPauseStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetAutoPlayPauseStatus-begin");
        mmiMgr.getAutoPlayPauseStatus();
        logger3.d(logTag3, "function = doGetAutoPlayPauseStatus-end");
    }

    public final void doSetAutoPlayPauseStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetAutoPlayPauseStatus-begin");
        // The cast requires the Boolean stored by setAutoPlayPauseStatus; notifyIrOnOff reports
        // the result.
        boolean autoPause = (boolean)flowObj.getParameter().get(KEY_AUTO_PAUSE_ONOFF);
        mmiMgr.setAutoPlayPauseStatus(autoPause);
        logger3.d(logTag3, "function = doSetAutoPlayPauseStatus-end");
    }

    /**
     * The order matters: notifyAncStatus caches the filter and ANC gain, and
     * notifyGetPassThruGain, answering the second request, builds and sends the result.
     */
    public final void doGetAncSettings(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetAncSettings-begin");
        mmiMgr.getAncStatus();
        mmiMgr.getPassThruGain();
        logger3.d(logTag3, "function = doGetAncSettings-end");
    }

    /**
     * Turning off sends off plus a zero gain and finishes in OnAncTurnOff. Turning on reads the NV
     * first when saving, turns the filter on, sets the gain and then either writes NV (finishing
     * on WriteNV success) or finishes in notifySetAncPassThruGain.
     */
    public final void doSetAncSettings(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetAncSettings-begin");
        int passthruFilter = (int)flowObj.getParameter().get(ANC_PASSTHRU_FILTER);
        double passthruGain = (double)flowObj.getParameter().get(ANC_PASSTHRU_GAIN);
        boolean saveOrNot = (boolean)flowObj.getParameter().get(ANC_SAVE_OR_NOT);
        int filterMode = (int)flowObj.getParameter().get(ANC_FILTER_MODE);
        // Saved before the commands go out, because notifySetAncPassThruGain reads the save flag
        // to decide whether it completes the flow.
        ancSettings.setSaveOrNot(saveOrNot);
        ancSettings.setAncMode(filterMode);

        // Also rewrites the cached gains and filters, so the cache reflects the request before the
        // device confirms it.
        int filter = queryLorvevelFilterAndSetSetting(passthruFilter, passthruGain);

        // 0 is the firmware off value, returned for the UI off filter or any unmapped UI index.
        if(0 == filter) {
            mmiMgr.turnAncOff();
            mmiMgr.setAncPassThruGain((short) 0);
            return;
        }else{
            // Requests the current NV block first when saving; notifyReadAncNv stores it in
            // ancSettings.
            if(saveOrNot){
                mmiMgr.getAncData();
            }
            // Passthrough filters 9 to 11 always use mode 4, whatever mode the caller asked for;
            // ANC filters keep the caller's mode.
            switch (filter){
                case AB1562_ANC_INDEX.PASSTHRU_FILTER_1:
                case AB1562_ANC_INDEX.PASSTHRU_FILTER_2:
                case AB1562_ANC_INDEX.PASSTHRU_FILTER_3:
                    filterMode = 4;
                    break;

                default:
                    break;
            }

            mmiMgr.turnAncOn((byte)filter, (byte)filterMode);
            // Example: a gain of 0.75 is sent as 75; the cast truncates any fractional rest.
            mmiMgr.setAncPassThruGain((short) (passthruGain * 100));
            // Writes the record built from the cache just updated, so the saved gains and filter
            // match this request.
            if (saveOrNot) {
                saveAncSettingToNv();
            }
        }
        logger3.d(logTag3, "function = doSetAncSettings-end");
    }

    /**
     * Converts a UI filter ordinal to the firmware index and updates the cache. Only the chosen
     * family's gain is replaced: a passthrough request keeps the cached ANC gain, and an ANC
     * request keeps the cached passthrough gain.
     */
    private int queryLorvevelFilterAndSetSetting(int uiFilter, double userDefinedGain) {
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        int lorvevelPassthruFilter = 0;

        // A uiFilter outside the enum's range throws ArrayIndexOutOfBoundsException before any
        // cache field is changed.
        LorvevelAncSettings.UI_ANC_FILTER index = LorvevelAncSettings.UI_ANC_FILTER.values()[uiFilter];
        switch (index) {
            case ANC1:
                ancGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.ANC_FILTER_1;
                break;

            case ANC2:
                ancGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.ANC_FILTER_2;
                break;

            case ANC3:
                ancGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.ANC_FILTER_3;
                break;

            case ANC4:
                ancGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.ANC_FILTER_4;
                break;

            case PassThrough1:
                passthruGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.PASSTHRU_FILTER_1;
                break;

            case PassThrough2:
                passthruGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.PASSTHRU_FILTER_2;
                break;

            case PassThrough3:
                passthruGain = userDefinedGain;
                lorvevelPassthruFilter = AB1562_ANC_INDEX.PASSTHRU_FILTER_3;
                break;

            default:
                lorvevelPassthruFilter = AB1562_ANC_INDEX.ANC_OFF;
                break;
        }
        // Example: PassThrough2 with 0.6 sets passthruGain 0.6 and firmware filter 10, leaves
        // ancGain unchanged, and stores UI filter and gain as given.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passthruGain);
        ancSettings.setAncPassthruFilter(lorvevelPassthruFilter);
        ancSettings.setGain(userDefinedGain);
        ancSettings.setFilter(uiFilter);

        return lorvevelPassthruFilter;
    }

    /**
     * notifyPartnerIsExisting completes the flow; the channel check sent first lets
     * notifyAgentIsRight update the side.
     */
    public final void doGetTwsConnectStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetTwsConnectStatus-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.checkPartnerExistence();
        logger3.d(logTag3, "function = doGetTwsConnectStatus-end");
    }

    /**
     * Refuses a request that matches the cached state, otherwise sends one enable or disable
     * command; notifySetShareModeStatus completes it.
     */
    public final void doSetShareMode(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetShareMode-begin");

        byte mode = (byte)flowObj.getParameter().get(shareModeKey);
        // A request equal to the current state is cancelled and reports the current state.
        if(mode == shareModeState) {
            LorvevelShareModeInfo info = new LorvevelShareModeInfo(shareModeState);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
        }
        else {
            // Example: with the current state 2, a request of 0 enables; with the current state 1,
            // a request of 0 disables, and a request of 1 always disables.
            boolean enable = (mode == 2) || ((mode == 0) && (shareModeState == 2));
            mmiMgr.setShareMode(enable);
            logger3.d(logTag3, "function = doSetShareMode-end");
        }
    }

    public final void doGetPairingModeState(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetPairingModeState-begin");
        mmiMgr.getPairingModeState();
        logger3.d(logTag3, "function = doGetPairingModeState-end");
    }

    /**
     * Refuses a request equal to the cached state, otherwise turns pairing on for any non-zero
     * value and off for zero.
     */
    public final void doSetPairingMode(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetPairingMode-begin");

        int enable = (int)flowObj.getParameter().get(pairingModeKey);
        // An Integer request is compared with the byte state, so 1 matches a cached state of 1.
        if(enable == pairingModeState) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            msg.setMsgContent(pairingModeState);
            updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
        }
        else {
            mmiMgr.setPairingModeState(enable!=0);
            logger3.d(logTag3, "function = doSetPairingMode-end");
        }
    }

    public final void doGetShareModeState(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetShareModeState-begin");
        mmiMgr.getShareModeState();
        logger3.d(logTag3, "function = doGetShareModeState-end");
    }

    /**
     * Completed by notifyLinkHistory, which also replaces the cached link list.
     */
    public final void doGetLinkHistory(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetLinkHistory-begin");
        mmiMgr.getLinkHistory();
        logger3.d(logTag3, "function = doGetLinkHistory-end");
    }

    public final void doSetDeviceLink(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetDeviceLink-begin");
        byte[] adderss = (byte[])flowObj.getParameter().get(deviceOperationAddressKey);
        int operation = (int)flowObj.getParameter().get(deviceOperationActionKey);
        // The operation is narrowed to a byte; the address array is passed as stored in the flow.
        mmiMgr.setDeviceLink((byte)operation, adderss);
        logger3.d(logTag3, "function = doSetDeviceLink-end");
    }

    /**
     * Answers from sdk.fotaStatus without asking the device, but cancels for earbuds without a
     * partner.
     */
    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetRunningOTAInfo-begin");

        DeviceType deviceType = sdk.getDeviceType();
        if (deviceType == DeviceType.EARBUDS && !partnerExisting) {
            cancelFlow(flowObj, "Partner is not found.");
            logger3.d(logTag3, "error = doGetRunningOTAInfo: " + "Partner is not found.");
            logger3.d(logTag3, "function = doGetRunningOTAInfo-end");
            return;
        }

        LorvevelOTAInfo info = new LorvevelOTAInfo();
        info.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        logger3.d(logTag3, "function = doGetRunningOTAInfo-end");
    }

    /**
     * Completed by notifyLeakageDetectionStatus once a finished type-0 report arrives.
     */
    public final void doGetSealingStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetSealingStatus-begin");
        mmiMgr.doLeakageDetection(true);
        logger3.d(logTag3, "function = doGetSealingStatus-end");
    }

    /**
     * The partner request follows the agent request because OnBattery completes the flow on the
     * partner reply when a partner exists.
     */
    public final void doGetBatteryInfo(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetBatteryInfo-begin");
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        if(partnerExisting)
        {
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }
        logger3.d(logTag3, "function = doGetBatteryInfo-end");
    }
    /**
     * Completed by notifyEnvironmentDetectionStatus with the status or an error hint.
     */
    public final void doGetEnvironmentDetectionStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetEnvironmentDetectionStatus-begin");
        ancMgr.getEnvironmentDetectionStatus();
        logger3.d(logTag3, "function = doGetEnvironmentDetectionStatus-end");
    }

    /**
     * Only 0 and 1 send a command; for other values nothing is sent and nothing here completes the
     * flow.
     */
    public final void doSetEnvironmentDetectionStatus(FlowObj flowObj) {
        logger3.d(logTag3, "function = doSetEnvironmentDetectionStatus-begin");
        int ed = (int)flowObj.getParameter().get(KEY_ENVIRONMENT_DETECTION_STATUS);

        if(ed == 0) {
            ancMgr.setEnvironmentDetectionStatus(false);

        }else if(ed == 1){

            ancMgr.setEnvironmentDetectionStatus(true);
        }
        logger3.d(logTag3, "function = doSetEnvironmentDetectionStatus-end");

    }

    /**
     * The status is requested before the info, so notifyEnvironmentDetectionStatus can fail the
     * flow early. notifyEnvironmentDetectionInfo completes it on success.
     */
    public final void doGetEnvironmentDetectionInfo(FlowObj flowObj) {
        logger3.d(logTag3, "function = doGetEnvironmentDetectionInfo-begin");
        ancMgr.getEnvironmentDetectionStatus();
        ancMgr.getEnvironmentDetectionInfo1562();
        logger3.d(logTag3, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doSendCustomCommand(FlowObj flowObj) {
        byte[] commandContent = (byte[])flowObj.getParameter().get(SEND_CUSTOM_CMD);
        // The value under RESP_CUSTOM_TYPE must be a Byte, because the cast from Object unboxes a
        // Byte.
        byte respType = (byte)flowObj.getParameter().get(RESP_CUSTOM_TYPE);
        mmiMgr.sendCustomCommand(commandContent, respType);
    }

    /**
     * The command bytes and response type are kept in the flow; notifyCustomResp returns the
     * device's raw reply.
     */
    @Override
    public final void sendCustomCommand(LorvevelCmdSettings data, LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put(SEND_CUSTOM_CMD, data.getCommand());
        parameter.put(RESP_CUSTOM_TYPE, data.getRespType());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, parameter, listener);
        sdk.addFlow(flowObj);
    }

    @Override
    public void setWindDetectionStatus(int flag, @Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        logger3.e(logTag3, "Not Support");
    }
}
