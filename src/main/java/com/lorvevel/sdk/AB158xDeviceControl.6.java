package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSoundEventInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.yl.lib.privacy_replace.PrivacyFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Device control for the AB158x family. It turns SDK flows into commands on the MMI, 1568, 158x
 * and ANC managers, and it receives their replies through the listener interfaces it implements.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public String logTag = AB158xDeviceControl.class.getSimpleName();
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * These fields are volatile so that a write on one thread, such as a listener callback, is
     * seen by flows running on another thread.
     */
    public volatile int deviceChannel;
    public volatile int behavior;
    public volatile boolean isLeftRole;
    public volatile boolean partnerExisting;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    public List<LorvevelGestureInfo> gestureInfoList;
    public LorvevelSDK sdk;
    public LorvevelConnector connector;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    public LorvevelMmiMgr mmiMgr;
    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncMgr ancMgr;

    public final void doGetBatteryInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetBatteryInfo-begin");
        mmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        // The partner battery is requested only when the flow reports a partner, and always after
        // the agent request.
        if (flowObj.isPartnerExisting())
            mmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        logger.d(logTag, "function = doGetBatteryInfo-end");
    }

    public final void doGetDeviceInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetDeviceInfo-begin");
        mmiMgr.checkAgentChannel();
        mmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiMgr.getFwVersion(AgentPartnerEnum.AGENT);

        // With a partner present, the agent becomes TWS_MASTER and the partner becomes TWS_SLAVE
        // and not connectable. Without one, the agent is a plain MASTER. The agent is connectable
        // in both cases.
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

    public final void doGetDynamicLGestureStatusCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "READ_NVKEY_RESP_NVID");
        stage.setRequestUInt16("nvkey_id", (short) 0xF2EF);
        // This asks the device for up to 1000 bytes of this NV key. The reply payload may be
        // shorter or empty.
        stage.setRequestUInt16("length_of_read_bytes", (short) 1000);
        stage.onSendCompletion((result, s) -> {
            try {
                byte[] nvkeyArr = s.getResponseArray("payload");
                // setParam is static state, so it is set immediately before the parse it affects.
                // The L and R reads differ only in the second argument.
                KeyActionUtility.setParam(false, false);
                List<LorvevelGestureInfo> infoList;
                // An empty payload falls back to the default key map instead of failing.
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

    public final void doGetDynamicLRGestureStatusFlow(FlowObj flowObj) {
        logger.d(logTag, "doGetDynamicLRGestureStatusFlow-begin");
        // The list is cleared before both reads so that entries from an earlier run do not leak
        // into this result. L is sent before R because the R callback builds the reply.
        gestureInfoList.clear();
        doGetDynamicLGestureStatusCmd(flowObj);
        doGetDynamicRGestureStatusCmd(flowObj);
        logger.d(logTag, "doGetDynamicLRGestureStatusFlow-end");
    }

    public final void doGetDynamicLRStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetDynamicLRStatus-begin");
        mmiMgr2.getDynamicLRStatus();
        logger.d(logTag, "function = doGetDynamicLRStatus-end");
    }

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
                // This callback reports the combined list. It therefore expects the L callback to
                // have already appended its entries, which holds only if replies arrive in the
                // order they were sent.
                for (LorvevelGestureInfo info : infoList)
                    gestureInfoList.add(info);

                // - Requested LR gesture from the running flow
                int lrGesture = (Integer) sdk.runningFlow.getParameter().get("KEY_DYNAMIC_LR_GESTURE");
                LorvevelBaseMsg message;
                List<LorvevelGestureInfo> filterGestureList = new ArrayList<>();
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
                            // Only the gesture id and action id are copied into the returned
                            // entry. No other field of the parsed info is carried over.
                            LorvevelGestureInfo lorvevelGestureInfo = new LorvevelGestureInfo();
                            lorvevelGestureInfo.setGestureId(gestureInfo.getGestureId());
                            lorvevelGestureInfo.setActionId(gestureInfo.getActionId());
                            filterGestureList.add(lorvevelGestureInfo);
                        }
                    }

                    // If no entry has the requested parity, the flow fails rather than returning
                    // an empty gesture message. For example, a list that holds only ids 2 and 4
                    // fails when 253 is requested.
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
                    boolean isGetSpecificGestureActionId = false;
                    for (LorvevelGestureInfo gestureInfo : gestureInfoList) {
                        if (gestureInfo.getGestureId() == lrGesture) {
                            LorvevelGestureInfo lorvevelGestureInfo = new LorvevelGestureInfo();
                            lorvevelGestureInfo.setGestureId(gestureInfo.getGestureId());
                            lorvevelGestureInfo.setActionId(gestureInfo.getActionId());
                            filterGestureList.add(lorvevelGestureInfo); // get specific gesture id and actionId info, add to list
                            isGetSpecificGestureActionId = true;
                            // Only the first entry with a matching id is returned. If both the L
                            // and R lists hold that id, the R entry is dropped.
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
                // A false return is only logged and does not fail the flow.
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
        logger.d(logTag, "doGetEarCanalCompensationStatus-begin");
        // The field is replaced before the request so that no values from an earlier query remain
        // in it.
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        ancMgr.getEarCanalCompensationStatus(true);
        logger.d(logTag, "doGetEarCanalCompensationStatus-end");
    }

    public final void doGetEnvironmentDetectionInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        ancMgr.getEnvironmentDetectionStatus();
        // Status is requested before info. Each is a separate command.
        ancMgr.getEnvironmentDetectionInfo();
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public final void doGetEnvironmentDetectionStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        ancMgr.getEnvironmentDetectionStatus();
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
    }

    public final void doGetFindMyBuds(FlowObj flowObj) {
        logger.d(logTag, "function = doGetFindMyBuds-begin");
        // This reports the stored channel and behavior fields. The device is not queried.
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(deviceChannel);
        myBudsInfo.setBehavior(behavior);
        LorvevelMyBudsMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger.d(logTag, "function = doGetFindMyBuds-end");
    }

    public final void doGetFullAdaptiveAncPerformance(FlowObj flowObj) {
        logger.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        // Unboxing throws NullPointerException if the parameter is absent. That exception is not
        // caught here.
        int index = (Integer) flowObj.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        int convertIndex = index;
        // Known UI filter ordinals are remapped to device indices 1 to 4. Any other index passes
        // through unchanged and still has to fall inside 1 to 4, or the flow fails below.
        if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal())
            convertIndex = 1;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal())
            convertIndex = 2;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal())
            convertIndex = 3;
        else if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal())
            convertIndex = 4;

        logger.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // This is stored in the flow parameters before the range check, so it is present even when
        // the flow then fails.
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
        logger.d(logTag, "doGetFullAdaptiveAncStatus-begin");
        ancMgr.getFullAdaptiveAncStatus();
        logger.d(logTag, "doGetFullAdaptiveAncStatus-end");
    }

    public final void doGetGameChatMixRatio(FlowObj f) {
        logger.d(logTag, "function = doGetGameChatMixRatio-begin");
        mmiMgr1568.getGameChatMixRatio();
        logger.d(logTag, "function = doGetGameChatMixRatio-end");
    }

    public final void doGetGameMicVolume(FlowObj flowObj) {
        logger.d(logTag, "function = doGetGameMicVolume-begin");
        mmiMgr1568.getGameMicVolume();
        logger.d(logTag, "function = doGetGameMicVolume-end");
    }

    public final void doGetGestureStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetGestureStatus-begin");
        // Static gesture state is cleared before the key map is requested, so the reply starts
        // from empty.
        KeyActionInfo.clearGotGestureSetting();
        logger.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        mmiMgr2.getKeyMap(true, partnerExisting);
        logger.d(logTag, "function = doGetGestureStatus-end");
    }

    public final void doGetGroupChatContextInfoFlow(FlowObj f) {
        logger.d(logTag, "doGetGroupChatContextInfo-begin");
        // Unboxing throws NullPointerException if the group index parameter is missing.
        int groupIndex = (Integer) f.getParameter().get("KEY_GROUP_CHAT_GET_CONTEXT_INFO_GROUP_INDEX");
        doGetGroupChatContextInfoCmd(f, groupIndex);
        logger.d(logTag, "doGetGroupChatContextInfo-end");
    }

    public final void doGetGroupChatListInfoFlow(FlowObj f) {
        logger.d(logTag, "doGetGroupChatListInfo-begin");
        doGetGroupChatListInfoCmd(f);
        logger.d(logTag, "doGetGroupChatListInfo-end");
    }

    public final void doGetGroupChatSwitchFlow(FlowObj f) {
        logger.d(logTag, "doGetGroupChatSwitchFlow-begin");
        doGetGroupChatSwitchCmd(f);
        logger.d(logTag, "doGetGroupChatSwitchFlow-end");
    }

    public final void doGetLeAudioBisStateFlow(FlowObj f) {
        logger.d(logTag, "doGetLeAudioBisState-begin");
        doGetLeAudioBisStateCmd(f);
        logger.d(logTag, "doGetLeAudioBisState-end");
    }

    public final void doGetMultiAiStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetMultiAiStatus-begin");
        // Only earbuds without a partner are refused. A headset goes on with partnerExisting
        // false.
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
        isLeft = isLeft != isLeftRole;
        // The requested side is compared with isLeftRole to choose whether the read goes to the
        // agent or to the partner.
        mmiMgr2.getNvkeyInfo(isLeft ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER, nvId);
        logger.d(logTag, "doGetNvkey-end");
    }

    public final void doGetRunningOTAInfo(FlowObj flowObj) {
        logger.d(logTag, "function = doGetRunningOTAInfo-begin");
        // Same rule as the multi-AI check: only earbuds that lack a partner fail.
        if (sdk.getDeviceType() == DeviceType.EARBUDS && !partnerExisting) {
            String errorMessage = "Partner is not found.";
            failFlow(flowObj, errorMessage);
            logger.d(logTag, "error = " + "doGetRunningOTAInfo: " + errorMessage);
            logger.d(logTag, "function = doGetRunningOTAInfo-end");
            return;
        }
        // This answers from the SDK's stored FOTA status without sending a device command, and the
        // result is posted synchronously.
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(sdk.fotaStatus);
        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(otaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        logger.d(logTag, "function = doGetRunningOTAInfo-end");
    }

    public final void doGetSealingStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSealingStatus-begin");
        // The partner check runs before the headset check. A headset with no partner therefore
        // gets the "both earbuds" message.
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
        // The file's existence is checked before playback so that a bad path fails the flow
        // without starting leakage detection.
        if (!new PrivacyFile(musicPath).exists()) {
            String errorMessage = "Music file is not found: " + musicPath;
            logger.d(logTag, "error = " + "doGetSealingStatusWithMusic: " + errorMessage);
            failFlow(flowObj, errorMessage);
            return;
        }

        // Music is started before leakage detection is requested, so detection runs while the file
        // plays.
        playMusic((String) flowObj.getParameter().get("SEALING_MUSIC_PATH"));
        logger.d(logTag, "state = start music for sealing status: " + musicPath);
        mmiMgr.doLeakageDetection(true);
        logger.d(logTag, "function = doGetSealingStatus-end");
    }

    public final void doGetShareModeState(FlowObj f) {
        logger.d(logTag, "function = doGetShareModeState-begin");
        mmiMgr1568.getShareModeState();
        logger.d(logTag, "function = doGetShareModeState-end");
    }

    /**
     * State and level are requested as two separate commands, with state first.
     */
    public final void doGetSidetoneStatus(FlowObj flowObj) {
        logger.d(logTag, "function = doGetSidetoneStatus-begin");
        mmiMgr1568.getSidetoneState();
        mmiMgr1568.getSidetoneLevel();
        logger.d(logTag, "function = doGetSidetoneStatus-end");
    }

    public final void doGetSmartSwitchStatus(FlowObj f) {
        logger.d(logTag, "function = doGetSmartSwitchStatus-begin");
        mmiMgr.getGameModeState();
        logger.d(logTag, "function = doGetSmartSwitchStatus-end");
    }

    public final void doGetSoundEventDetectionStatusCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "SOUND_EVENT_DETECTION_STATUS");
        stage.setRequestUInt8("type", (byte) 0);
        stage.setRequestUInt8("action", (byte) 3);
        stage.onSendCompletion((result, s) -> {
            try {
                // The enable byte is read as an unsigned value from 0 to 255 and boxed as the
                // result.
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
        logger.d(logTag, "doGetSoundEventDetectionStatusFlow-begin");
        doGetSoundEventDetectionStatusCmd(f);
        logger.d(logTag, "doGetSoundEventDetectionStatusFlow-end");
    }

    public final void doGetSoundEventInfoCmd(FlowObj f) {
        Context context = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, context, "GET_SOUND_EVENT_INFO");
        stage.setRequestUInt8("type", (byte) 0);
        stage.onSendCompletion((result, s) -> {
            try {
                // The raw score bytes are handed unchanged to the sound event info.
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
        logger.d(logTag, "function = doGetTouchStatus-begin");
        mmiMgr1568.getTouchStatus();
        logger.d(logTag, "function = doGetTouchStatus-end");
    }

}
