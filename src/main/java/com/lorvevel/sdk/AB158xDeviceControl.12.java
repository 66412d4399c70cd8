package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns MMI and ANC callbacks from an agent device and its optional partner into SDK result
 * messages through updateResult. Most callbacks do nothing when sdk.runningFlow is null.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();

    /**
     * Written from device callbacks; volatile so each callback sees the latest value.
     */
    public volatile boolean aiPending, isLeftRole, partnerExisting;
    public volatile int lastGainValue, aiIndex, deviceChannel;

    public LorvevelSDK sdk;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncSettings ancSettings;
    public LorvevelDevice agentDevice, partnerDevice;

    @Override
    public final void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo v) {
        logger5.d(logTag5, "notifyFullAdaptiveAncStatus");
        FlowObj o = sdk.runningFlow;
        LorvevelBaseMsg msg;
        byte mode;

        if (o != null && (o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_FULL_ADAPTIVE_ANC_STATUS
                || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_FULL_ADAPTIVE_ANC_STATUS)) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);

            if (status == 0) {
                mode = v.getMode();

                // Maps device mode codes 10, 11 and 12 to 1, 2 and 0; any other code is passed on
                // unchanged.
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

        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);

            // With a partner, the agent's reply only fills its fields; the partner's reply reports
            // both devices.
            if (!partnerExisting) {
                deviceList = new LinkedList<>();
                deviceList.add(agentDevice);
                msg = new LorvevelDeviceInfoMsg(deviceList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }

        else {
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);
            deviceList = new LinkedList<>();
            // The agent comes first in the list and carries whatever its own reply set earlier.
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
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        AgentPartnerEnum ape = AgentPartnerEnum.AGENT;

        if (role == ape.getId()) {
            agentDevice.setFirmwareVer(version);

            // Single device: the agent's version is enough to move on to its firmware info.
            if (!partnerExisting) {
                mmiMgr2.getFwInfo(ape);
                return;
            }
        }

        else {
            partnerDevice.setFirmwareVer(version);

            // With a partner, both firmware infos are requested once the partner version is in,
            // and notifyFwInfo then reports both devices on the partner's reply. An agent version
            // arriving while a partner exists is only stored.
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
        // The cast sign-extends, so a byte 0xC8 is reported as -56.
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
        // Device state is offset by one: 0 is reported as 1, 1 as 2.
        msg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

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

        if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
            // Only the last expected responder settles the flow. That is the agent when no partner
            // is connected, otherwise the partner. Agent replies while a partner exists, and
            // replies from any other role, are ignored.
            us = role == primaryId ? !partnerExisting :
                    (role == AgentPartnerEnum.PARTNER.getId());

            if (us && !status) {
                errorMsg = "GetGestureInfo has wrong status: " + status;
                logger5.d(logTag5, "error = notifyGetGestureInfo: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
                return;
            }

            // The running flow must carry an Integer under "GESTURE"; a missing value throws on
            // unboxing.
            type = (Integer) sdk.runningFlow.getParameter().get("GESTURE");
            gestureList = new ArrayList<>();

            // 255 returns every cached gesture without filtering, and only from the last
            // responder.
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
                    // Example: cached gesture ids 1, 2, 3 and 4 give 2 and 4 for 0xFE, and 1 and 3
                    // for 0xFD.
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

                    moreThanZero = gestureList.size() > 0;

                    // An empty selection is treated as an error, not as an empty success.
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

        // The device reports hundredths, so 250 becomes 2.5.
        ancSettings.setPassthruGain(gain / 100.0);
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

        if (role == AgentPartnerEnum.AGENT.getId()) {
            // Without a partner a missing setting fails the flow. With a partner it is only
            // logged, and the partner's reply decides.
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

            // Keeps the agent's index for comparison with the partner's reply. This also happens
            // when the agent reported no setting while a partner exists.
            lastGainValue = index;
        }

        else if (role == AgentPartnerEnum.PARTNER.getId()) {
            if (!hasSetting) {
                errorMsg = "Partner doesn't exist AI setting.";
                logger5.d(logTag5, "error = notifyGetVaIndex: " + errorMsg);
                handleFlowError(sdk.runningFlow, errorMsg);
                return;
            }

            // The partner's reply succeeds only if it matches the agent's index stored above, so
            // the agent's reply must come first.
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
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyIrOnOff(byte state) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);

        if (state == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            return;
        }

        // -1 means failure; any other non-zero state is reported as on.
        msg.setMsgContent(state != 0);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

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

        if (status == 0) {
            if (role == 0) {
                if (gotSealingDegree == null) {
                    errorMsg = "Response data is invalid.";
                    logger5.d(logTag5, "error = notifyLeakageDetectionStatus: " + errorMsg);
                    handleFlowError(sdk.runningFlow, errorMsg);
                    return;
                }

                // Expects exactly three bytes with the first equal to 1. Other shapes, and replies
                // for a non-zero role, report nothing.
                if (gotSealingDegree[0] == 1 && gotSealingDegree.length == 3) {
                    sealingInfo = new LorvevelSealingInfo();

                    // Bytes 1 and 2 hold the two sides; which of them is left depends on
                    // isLeftRole.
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
        // Compared with isLeftRole by inequality: an agent reply gives true only when isLeftRole
        // is false. With isLeftRole set, a partner reply gives true instead.
        boolean isAgent = (role == AgentPartnerEnum.AGENT.getId()) != isLeftRole;
        msg.setMsgContent(new LorvevelNvkeyInfo(isAgent, nvId, data));
        // Status 0 is success. On failure the NV key content is still attached.
        updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void notifyPartnerIsExisting(boolean isPartnerExistingFlag1) {
        logger5.d(logTag5, "function = notifyPartnerIsExisting");
        // The flag is stored and passed to the SDK before the flow check, so it is kept even with
        // no running flow.
        partnerExisting = isPartnerExistingFlag1;
        sdk.setIsPartnerExisting(partnerExisting);
        FlowObj o = sdk.runningFlow;
        if (o == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;

        // Only the TWS status query gets a reply message.
        if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(partnerExisting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyQueryVpLanguage(List<String> supportedLanguage) {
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

        if (o != null && (o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS
                || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            logger5.d(logTag5, "function = notifyReloadNv: SetGestureInfo status: " +
                    status + "; role: " + Converter.byte2HexStr(role));
            // Same last-responder rule as reading gestures: the agent alone, or the partner when
            // one exists.
            if (role == AgentPartnerEnum.AGENT.getId() ? !partnerExisting :
                    (role == AgentPartnerEnum.PARTNER.getId())) {
                if (!status) {
                    errorMsg = "SetGestureInfo has wrong status:" + status;
                    logger5.d(logTag5, "error = notifySetGestureInfo: " + errorMsg);
                    handleFlowError(sdk.runningFlow, errorMsg);
                    return;
                }

                // The requested setting becomes the cached one only after the device confirms the
                // reload, so a later gesture read reports it.
                KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting()));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
            }
        }

        else if (o != null && o.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
            // A partner success is only remembered here; the agent's reply later decides the
            // result.
            if (role == AgentPartnerEnum.PARTNER.getId() && status) {
                aiPending = true;
                return;
            }

            // Completes only if no partner is connected or the partner already reported success,
            // so the partner's reply must arrive before the agent's. Any other reply, including a
            // failed one, ends the flow with an error.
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
        // Same flip as for NV key replies: agent role and isLeftRole both true, or both false,
        // give false.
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

        // When the settings are to be saved, nothing is reported here.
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
        // Reports the interval the flow requested, not a value read from the device; status is not
        // checked.
        Integer interval = (Integer) sdk.runningFlow.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        msg.setMsgContent(interval);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetDeviceName(byte role, boolean status) {
        if (sdk.runningFlow == null) {
            logger5.d(logTag5, "state = mRunningFlow is null");
        }
    }
}
