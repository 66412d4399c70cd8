package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import java.util.ArrayList;

/**
 * This is an implementation of interface of {@link LorvevelDeviceControl}.
 * <p> <strong>Note: The related connection and behavior only suitable for  AB158x Lorvevel SDK project.</strong>
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    /**
     * Used as the listener key for all four managers. Changing it after construction does not
     * re-register the listeners.
     */
    public String logTag = "AB158xDeviceControl";

    /**
     * Values are assigned in the constructor. Some strings drop the KEY_ prefix or an underscore,
     * for example "MULTIAI" and "SEALING_MUSIC_PATH", so the field name does not always match the
     * string.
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

    // Group chat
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

    private final String KEY_DYNAMIC_LR_STATUS;

    /**
     * Order matters here. The agent device must come from the connector before the address and
     * host can be read, and linkParam must exist before any manager is built.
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

        // Every instance starts with no partner, no AI request pending, ANC user trigger not
        // stopped, and empty gesture lists.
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
        dlhcMaxCount = -1;
        ancSettings = new LorvevelAncSettings();
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        gestureInfoList = new ArrayList<>();
        gestureInfoList2 = new ArrayList<>();
        // Both start as null. callbackPaReport treats a null bigSyncId as nothing to report.
        leAudioGroup = null;
        bigSyncId = null;

        this.sdk = sdk;
        this.connector = connector;
        // The connector must already hold a device, and its linker must be non-null. Otherwise the
        // constructor throws.
        this.agentDevice = this.connector.getDevice();
        this.deviceAddress = this.agentDevice.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.deviceAddress);
        // The partner starts as a blank device that only shares the agent's preferred protocol.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        // BLE and LE Audio both connect over GATT and carry the related device address. Every
        // other protocol falls back to an SPP link on the target address.
        if ((agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA)) {
            GattLinkParam gattLinkParam = new GattLinkParam(agentDevice.getTargetAddr());
            gattLinkParam.setRelatedAddress(agentDevice.getRelatedDeviceMAC());
            this.linkParam = gattLinkParam;
        } else {
            this.linkParam = new SppLinkParam(agentDevice.getTargetAddr());
        }

        // All four managers share the same address, host, link and handler. Each one registers
        // this object under logTag and stops when a command fails.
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
     * Static entry point that reaches the private report method for a given instance.
     */
    public static void triggerPaReport(AB158xDeviceControl deviceControl) {
        deviceControl.callbackPaReport();
    }

    /**
     * Snapshots the pending group and clears the field before reporting, so each group is reported
     * once and a later report starts from null. The subgroup message is always sent, even when the
     * snapshot is null.
     */
    private void callbackPaReport() {
        LorvevelLeAudioGroup leAudioGroup2 = this.leAudioGroup;
        this.leAudioGroup = null;

        LorvevelBaseMsg lorvevelMsg3 = new LorvevelBaseMsg();
        lorvevelMsg3.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);
        lorvevelMsg3.setMsgContent(leAudioGroup2);
        this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg3);

        // A big sync id is reported only when one was recorded. It is cleared first, so a second
        // call without a new id sends only the subgroup message.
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
     * Probes group chat support by sending GROUP_CHAT_GET_SWITCH. The flow result is true only
     * when the device answers with result code 0.
     */
    private void doCheckGroupChatCapabilityCmd(final FlowObj flowObj) {
        // Short timeout for the capability probe; the default is restored on completion.
        this.mmiMgr2.setRespTimeout(500);

        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_GET_SWITCH");

        AB158xDeviceControl That = this;  // a copy of this (for using in lambda)
        newStage.onSendCompletion((resultCode, mmiStage) -> {

            // The default timeout is restored before performResult runs, so it is back in place
            // even if performResult throws.
            That.mmiMgr2.setRespTimeout(LorvevelMmiMgr158x.TIMEOUT_RACE_CMD_NOT_RSP);
            // Any nonzero result code counts as "not supported". The raw code is still passed on
            // alongside the flag.
            boolean capability = resultCode == 0;
            try {
                That.performResult(flowObj, resultCode, capability);
            } catch (Exception e) {
                // Exceptions from performResult are logged and routed into the flow's error path
                // instead of escaping into the manager's completion callback.
                That.logger5.e(e);
                That.handleFlowError(flowObj, e.getMessage());
            }
        });

        // The completion handler is attached before sending, so it is already in place when the
        // response arrives.
        this.mmiMgr2.sendCmd(newStage);
    }

    /**
     * Creates a group chat entry on the device. The flow result is true only for result code 0.
     */
    private void doCreateGroupChatInfoCmd(final FlowObj flowObj, final int contextInfoActive, final LorvevelGroupChatContextInfo contextInfo) {
        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_CREATE_GROUP");

        // The cast keeps only the low 8 bits of the value, so 300 is sent as 44 and 256 as 0.
        // Values above 127 keep their bit pattern as an unsigned field.
        newStage.setRequestUInt8("info_active", (byte) contextInfoActive);
        // The role is always sent as 1 for this command.
        newStage.setRequestUInt8("info_role", (byte) 1);

        // contextInfo must be non-null. Its key and name arrays are handed to the stage as
        // returned.
        byte[] groupChatKey = contextInfo.getGroupKey();
        newStage.setRequestArray("context_group_key", groupChatKey);
        byte[] groupChatName = contextInfo.getGroupName();
        newStage.setRequestArray("context_group_name", groupChatName);

        AB158xDeviceControl That = this;  // a copy of this (for using in lambda)
        newStage.onSendCompletion((resultCode, mmiStage) -> {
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
     * Deletes the group at groupIndex. The index is echoed back as the result so the caller can
     * tell which group the response concerns.
     */
    private void doDeleteGroupChatInfoCmd(final FlowObj flowObj, final int groupIndex) {
        Context context = this.connector.getLorvevelLinker().getContext();
        MmiStage newStage = new MmiStage(this.mmiMgr2, context, "GROUP_CHAT_DELETE_GROUP");

        // Truncated to 8 bits, in the same way as info_active in the create command.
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

}
