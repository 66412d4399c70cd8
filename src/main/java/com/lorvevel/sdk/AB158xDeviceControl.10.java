package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public String logTag = "AB158xDeviceControl";
    /**
     * Volatile makes writes visible to other threads without locking. It does not make
     * read-modify-write steps atomic.
     */
    public volatile int state;
    public LorvevelSDK sdk;


    @Override
    public void getGameChatMixRatio(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getGameChatMixRatio");
        // This only builds a flow and hands it to sdk.addFlow. No device command is issued in this
        // method.
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getGameMicVolume(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getGameMicVolume");
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getSoundEventInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SOUND_EVENT_DETECTION_STATUS, LorvevelMessageID.SOUND_EVENT_DETECTION_STATUS, listener);
        // The execution and update handlers are bound here, so this flow runs the local do-method
        // and reports through performReadResult.
        flow.setExecution(this::doGetSoundEventInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SOUND_EVENT_INFO, LorvevelMessageID.SOUND_EVENT_INFO, listener);
        flow.setExecution(this::doGetSoundEventDetectionStatusFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING, listener);
        flow.setExecution(this::doGetDlHearingCompensationDrcLevelSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, LorvevelMessageID.DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING, listener);
        flow.setExecution(this::doGetDlHearingCompensationDrcSwitchSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDynamicLRGestureStatus(int eventId, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The event id is passed under this key, and the execution handler reads it from params.
        params.put("KEY_DYNAMIC_LR_GESTURE", eventId);

        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DYNAMIC_LR_GESTURE_STATUS, LorvevelMessageID.DYNAMIC_LR_GESTURE_STATUS, params, listener);
        flow.setExecution(this::doGetDynamicLRGestureStatusFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getDynamicLRStatus");
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, listener);
        sdk.addFlow(flow);
    }


    @Override
    public void getGroupChatContextInfo(int groupIndex, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX", groupIndex);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_CONTEXT_INFO, LorvevelMessageID.GROUP_CHAT_GET_CONTEXT_INFO, params, listener);
        flow.setExecution(this::doGetGroupChatContextInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_LIST_INFO, LorvevelMessageID.GROUP_CHAT_GET_LIST_INFO, listener);
        flow.setExecution(this::doGetGroupChatListInfoFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_SWITCH, LorvevelMessageID.GROUP_CHAT_SWITCH, listener);
        flow.setExecution(this::doGetGroupChatSwitchFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GROUP_CHAT_VOLUME_CONTROL_SETTING, LorvevelMessageID.GROUP_CHAT_VOLUME_SETTING, listener);
        flow.setExecution(this::doGetGroupChatVolumeControlSettingFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void getLeAudioBisState(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, listener);
        flow.setExecution(this::doGetLeAudioBisStateFlow);
        flow.setUpdate(this::performReadResult);
        sdk.addFlow(flow);
    }

    @Override
    public void joinGroupChatInfo(int groupIndex, @Nullable LorvevelGroupChatContextInfoEncryptedData lorvevelGroupChatContextInfoEncryptedData, byte[] groupKey, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GROUP_CHAT_JOIN_INFO_ACTIVE", groupIndex);
        params.put("KEY_GROUP_CHAT_JOIN_INFO_CONTEXT_INFO_ENCRYPTED_DATA", lorvevelGroupChatContextInfoEncryptedData);
        params.put("KEY_GROUP_CHAT_JOIN_INFO_GROUP_KEY", groupKey);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.JOIN_GROUP_CHAT_INFO, LorvevelMessageID.GROUP_CHAT_JOIN_INFO, params, listener);
        flow.setExecution(this::doJoinGroupChatInfoFlow);
        // Unlike the get calls, the reply goes through performChangedResult. The group index,
        // encrypted context and key all travel in params.
        flow.setUpdate(this::performChangedResult);
        sdk.addFlow(flow);
    }

    @Override
    public final void getMultiAIStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getMultiAIStatus-begin");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        sdk.addFlow(flow);
        logger.d(logTag, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getPairingModeState(@Nullable LorvevelDeviceListener listener) {
        // Only logs. The listener is never called, so a caller waiting on it gets no reply.
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSealingStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSealingStatusWithMusic(String assetMusicPath, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SEALING_MUSIC_PATH", assetMusicPath);

        // This uses the same SEALING_STATUS message id as getSealingStatus. Only the flow enum and
        // the music path tell the two requests apart.
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, params, listener);
        sdk.addFlow(flow);
    }


    @Override
    public final void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getTouchStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        sdk.addFlow(flow);
    }


    @Override
    public final void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getWindDetectionStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getWindInfo(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_WIND_INFO, LorvevelMessageID.WIND_INFO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "getEarCanalCompensationStatus-begin");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        sdk.addFlow(flow);
        logger.d(logTag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getGestureStatus(int gestureId, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURE", gestureId);

        FlowObj flow= new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, listener);
        sdk.addFlow(flow);

    }

    @Override
    public final void getLinkHistory(@Nullable LorvevelDeviceListener listener) {
        // Only logs. The listener is never called, so a caller waiting on it gets no reply.
        logger.e(logTag, "error = Not Support");
    }

    @Override
    public final void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getEnvironmentDetectionStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getEnvironmentDetectionInfo");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getSidetoneState(@Nullable LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getSidetoneStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getShareModeState(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getNvkeyInfo(boolean leftRole, short nvId, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", leftRole);
        // The short id and the role flag are both packed into params; nothing checks their range
        // here.
        params.put("KEY_NVKEY_RESP_NVID_ID", nvId);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFindMyBuds(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        sdk.addFlow(flow);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int ancIndex, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", ancIndex);

        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_PERFORMANCE, LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, params, listener);
        sdk.addFlow(flow);
    }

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

            // Any code other than 1 to 4, including 0, yields "unknown error".
            default:
                return "unknown error";
        }
    }

    /**
     * Parses a run of length, type, value records. Each record fills at most one field, and a
     * later record of the same type overwrites an earlier one.
     */
    public final LorvevelPBPInfo getPBPInfo(byte[] dgb) {
        byte[] v;
        byte l, t;
        int index;
        LorvevelPBPInfo lorvevelPBPInfo = new LorvevelPBPInfo();

        // With fewer than two bytes there is no length and type pair, so an info object with
        // default fields is returned.
        if (dgb == null || dgb.length < 2) {
            return lorvevelPBPInfo;
        }

        l = dgb[0];
        t = dgb[1];
        // index points at the type byte; the length byte counts the type byte and the value
        index = 1;
        while (index < dgb.length) {
            int len = l & 0xFF;
            // A zero length would leave index unchanged and loop forever, and a length past the
            // end would read beyond the buffer. Either case ends parsing and keeps the fields
            // already filled.
            if (len < 1 || index + len > dgb.length) {
                logger.d(logTag, "invalid PBP info length: " + len);
                break;
            }
            // For {0x03, 0x30, 0x41, 0x42}, len is 3 and the value runs from 2 up to 4, giving
            // "AB". Index becomes 4, which ends the loop.
            int start = index + 1;
            index = index + len;
            v = Arrays.copyOfRange(dgb, start, index);

            logger.d(logTag, "L= " + l);
            logger.d(logTag, "T= " + Converter.byte2HexStr(t));
            logger.d(logTag, "V= " + Converter.byte2HexStr(v));

            // Other types are skipped, and their bytes are still consumed by the index advance
            // above.
            switch (t) {
                case (byte) 0x30: // Device Name
                    // Malformed UTF-8 sequences are replaced instead of raising an error.
                    lorvevelPBPInfo.name = new String(v, StandardCharsets.UTF_8);
                    break;

                case (byte) 0x16: // Device ID or encryption flag
                    // Both prefix bytes are read below, so shorter values are ignored.
                    if (v.length < 2) {
                        break;
                    }
                    // A length byte of 6 means a five-byte value, so v[2] to v[4] exist. The id
                    // keeps those three bytes in reverse order.
                    if (v[0] == (byte) 0x52 && v[1] == (byte) 0x18 && l == (byte) 0x6) {
                        lorvevelPBPInfo.id = new byte[]{v[4], v[3], v[2]};
                        logger.d(logTag, "pbpInfo.id= " + Converter.byte2HexStr(lorvevelPBPInfo.id));
                    } else if (v[0] == (byte) 0x56 && v[1] == (byte) 0x18 && v.length >= 3) {
                        lorvevelPBPInfo.encrypted = (v[2] & (byte) 1) != (byte) 0;
                        logger.d(logTag, "pbpInfo.encrypted= " + lorvevelPBPInfo.encrypted);
                    }
                    break;
            }

            if (v != null && index < dgb.length) {
                // A lone trailing byte would be a length with no type, so parsing stops rather
                // than reading past the end.
                if (index + 1 >= dgb.length) {
                    break;
                }
                // The next length is read at index, then index moves onto the type byte, matching
                // the state the loop starts in.
                l = dgb[index];
                index = index + 1;
                t = dgb[index];
            }
        }

        return lorvevelPBPInfo;
    }

    public final String getGestureInfoListString(List gestureInfos) {
        String result = "";

        // Both null and an empty list produce the literal text "null", not an empty string.
        if(gestureInfos == null || gestureInfos.size() == 0) {
            result = "null";
        }
        else {
            result += "<GestureID,ActionID> ";

            // The raw list is cast unchecked, so an element of another type throws
            // ClassCastException here. Two entries give "<GestureID,ActionID> <1,2> <3,4> " with a
            // trailing space.
            for(LorvevelGestureInfo gestureInfo : (List<LorvevelGestureInfo>) gestureInfos) {
                result += "<" + gestureInfo.getGestureId() + "," + gestureInfo.getActionId() + "> ";
            }
        }

        return result;
    }

    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {

    }

    @Override
    public void notifyA2dpCodecInfo(byte[] bytes) {

    }

    @Override
    public final void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte info) {
        logger.d(logTag, "notifyAdaptiveEqDetectionRuntimeStatus");

        // With no running flow there is nowhere to deliver the result, so the notification is
        // dropped without a reply.
        if(sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg rMsg = new LorvevelBaseMsg();
        rMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);

        if (status == 0) {
            // The byte is sign-extended, so 0xFF reaches the listener as -1.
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

        // Dropped for the same reason as the runtime status notification.
        if(sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg rMsg = new LorvevelBaseMsg();
        rMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);

        if (status == 0) {
            // Same sign extension as the runtime status: 0x80 arrives as -128.
            rMsg.setMsgContent((int) info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rMsg);
        }
        else {
            // Only the set flow gets an error text. Any other running flow receives a failure
            // message with no content.
            if(sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_DETECTION_STATUS) {
                rMsg.setMsgContent(getAdaptiveEqErrorMsg(status));
            }

            updateResult(LorvevelStatusCode.STATUS_FAIL, rMsg);
        }
    }

}
