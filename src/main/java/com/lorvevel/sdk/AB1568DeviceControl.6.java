package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns AB1568 MMI and ANC notifications into results or failures of the SDK's running flow.
 * Callbacks that need a flow drop their notification when none is running. For two-earbud replies,
 * the result is reported once the last expected role has answered.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {
    public LorvevelDevice partnerDevice;
    public LorvevelDevice agentDevice;
    public LorvevelAncSettings ancSettings;
    public LorvevelSDK sdk;
    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();
    public volatile int connectionState;
    public volatile int multiAiIndex;
    public volatile int agentAiSetting;
    public volatile boolean partnerExisting;
    public volatile boolean agentIsRight;
    // Set when the partner has reloaded its NV after an AI setting change
    public volatile boolean partnerNvReloaded;

    @Override
    public void notifyRhoDone(boolean success, int status) {
    }

    @Override
    public void notifySetAudioPath(byte status) {
    }

    @Override
    public final void notifyGameModeState(byte state) {
        logger4.d(logTag4, "function = notifyGameModeState");
        // A game-mode notification with no running flow is dropped.
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The device state is reported shifted by one, so state 0 is reported as 1.
        lorvevelBaseMsg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyGameChatMixRatio(byte ratio) {
        logger4.d(logTag4, "function = notifyGameChatMixRatio");
        // Reported without checking for a running flow.
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        lorvevelBaseMsg.setMsgContent((int) ratio);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyGameMicVolume(byte volume) {
        logger4.d(logTag4, "function = notifyGameMicVolume");
        // Reported without checking for a running flow.
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_MIC_VOLUME);
        lorvevelBaseMsg.setMsgContent((int) volume);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyLeAudioState(byte state) {
    }

    @Override
    public final void notifySetAutoPowerOffStatus(byte status) {
        logger4.d(logTag4, "function = notifySetAutoPowerOffStatus");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // The reported value is the interval stored in the running flow when it started; the
        // status byte is not used. The flow must carry AUTO_POWER_OFF_INTERVAL as an Integer.
        Integer num = (Integer) sdk.runningFlow.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        num.intValue();
        lorvevelBaseMsg.setMsgContent(num);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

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
            // A failed status from a non-final role is ignored. Only the final role's status can
            // fail the flow.
            if (isFinalRole && !status) {
                String errorMsg = "GetGestureInfo has wrong status: " + status;
                logger4.d(logTag4, "error = notifyGetGestureInfo: " + errorMsg);
                failFlow(sdk.runningFlow, errorMsg);
                return;
            }
            // GESTURE selects the reply: 255 is every stored gesture, 254 and 253 are filtered by
            // parity, and any other value is a single gesture id. Only the final role produces a
            // result.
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
                // An empty selection fails the flow rather than returning an empty list.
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

    @Override
    public final void notifySetKeyMap(byte role, boolean status) {
        logger4.d(logTag4, "function = notifySetKeyMap");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void notifyReloadNv(byte role, boolean status) {
        logger4.d(logTag4, "function = notifyReloadNv");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        FlowObj flowObj = sdk.runningFlow;
        boolean isFinalRole = false;
        // Both set and reset gesture flows finish on the final role's NV reload.
        if (flowObj != null && (flowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            logger4.d(logTag4, "function = notifyReloadNv: SetGestureInfo status: " + status + "; role: " + Converter.byte2HexStr(role));
            // Any role other than agent or partner leaves isFinalRole false, so the callback ends
            // without a result.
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
                // The pending setting becomes the stored one only after the final role reports
                // success, so a later GESTURE get reads what was applied.
                KeyActionInfo.setGotGestureSetting(KeyActionInfo.getToSetGestureSetting());
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.getToSetGestureSetting())));
                return;
            }
        } else {
            FlowObj currentFlow = sdk.runningFlow;
            // In a multi-AI set, the partner's successful reload only sets a flag and waits. The
            // agent's successful reload then completes the flow if there is no partner or the
            // partner has already reloaded. Any other combination fails the flow, including an
            // agent reload that arrives before the partner's.
            if (currentFlow != null && currentFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
                if (role == AgentPartnerEnum.PARTNER.getId() && status) {
                    this.partnerNvReloaded = true;
                    return;
                } else if (role == AgentPartnerEnum.AGENT.getId() && status && (!this.partnerExisting || this.partnerNvReloaded)) {
                    LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                    lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    // The reported value is the stored multiAiIndex, not anything read from this
                    // response.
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

    @Override
    public final void notifyGetVaIndex(byte role, boolean status, byte vaIndex) {
        logger4.d(logTag4, "function = notifyGetVaIndex");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
        } else if (role == AgentPartnerEnum.AGENT.getId()) {
            // With a partner present, a failed agent query is only logged. The flow waits for the
            // partner's reply instead.
            if (!status) {
                String logMessage = "error = notifyGetVaIndex: " + "Agent doesn't exist AI setting.";
                logger4.d(logTag4, logMessage);
                if (!this.partnerExisting) {
                    failFlow(sdk.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }
            // With no partner, the agent's index is the final answer.
            if (!this.partnerExisting) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                lorvevelBaseMsg.setMsgContent((int) vaIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
            // The agent's index is kept even after a failed status so the partner's reply can be
            // compared against it.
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

    @Override
    public final void notifyIrOnOff(byte state) {
        // This callback reports even when no flow is running.
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // 0xFF marks a failed query
        if (state == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        } else {
            // Any nonzero state counts as on.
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

    @Override
    public final void notifyPartnerIsExisting(boolean isExisting) {
        logger4.d(logTag4, "function = notifyPartnerIsExisting");
        // Partner existence is recorded and passed to the SDK before the flow check, so it is kept
        // even with no running flow. The other callbacks use it to pick the final role.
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

    @Override
    public final void notifyFwInfo(byte role, String vid, String pid) {
        logger4.d(logTag4, "function = notifyFwInfo: role: " + ((int) role));
        // No running flow is required here. With a partner, the agent's info is stored but not
        // reported. The partner's callback then reports both devices with the agent first.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            this.agentDevice.setDeviceVid(vid);
            this.agentDevice.setDevicePid(pid);
            // The MID is filled with the PID value.
            this.agentDevice.setDeviceMid(pid);
            if (this.partnerExisting) {
                return;
            }
            LinkedList<LorvevelDevice> linkedList = new LinkedList<>();
            linkedList.add(this.agentDevice);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelDeviceInfoMsg(linkedList));
            return;
        }
        // Any role other than agent is treated as the partner.
        this.partnerDevice.setDeviceVid(vid);
        this.partnerDevice.setDevicePid(pid);
        this.partnerDevice.setDeviceMid(pid);
        LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
        deviceList.add(this.agentDevice);
        deviceList.add(this.partnerDevice);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelDeviceInfoMsg(deviceList));
    }

    @Override
    public final void notifySetAncPassThruGain(short gain) {
        logger4.d(logTag4, "function = notifySetAncPassThruGain");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        // When the settings are to be saved, this callback does not report. Only the unsaved case
        // completes here.
        if (!this.ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> linkedList = new LinkedList<>();
            linkedList.add(this.ancSettings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelAncStatusMsg(linkedList));
        }
    }

    @Override
    public final void notifyReadAncNv(byte[] data) {
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        this.ancSettings.setAncData(data);
    }

    @Override
    public final void notifyGetPassThruGain(short gain) {
        logger4.d(logTag4, "function = notifyGetPassThruGain");
        if (sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }
        // The device gain is scaled by 100, so 250 becomes 2.5.
        this.ancSettings.setPassthruGain(gain / 100.0d);
        // The current filter is queried first and its gain is looked up from it. Both are stored
        // before the settings are reported.
        int queryCustomFilter = queryCustomFilter();
        double queryGain = this.ancSettings.queryGain(queryCustomFilter);
        this.ancSettings.setFilter(queryCustomFilter);
        this.ancSettings.setGain(queryGain);
        LinkedList<LorvevelAncSettings> linkedList = new LinkedList<>();
        linkedList.add(this.ancSettings);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, new LorvevelAncStatusMsg(linkedList));
    }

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
            // The last two arguments are ordered by side. When the agent is right, the partner's
            // noise goes first and the agent's second, otherwise the reverse. So the fourth
            // argument always belongs to the left earbud and the fifth to the right.
            lorvevelBaseMsg.setMsgContent(this.agentIsRight ? new LorvevelEnvironmentDetectionInfo(environmentDetectionInfo.getLevel(), environmentDetectionInfo.getFFGain(), environmentDetectionInfo.getFBGain(), environmentDetectionInfo.getPartnerStationaryNoise(), environmentDetectionInfo.getAgentStationaryNoise()) : new LorvevelEnvironmentDetectionInfo(environmentDetectionInfo.getLevel(), environmentDetectionInfo.getFFGain(), environmentDetectionInfo.getFBGain(), environmentDetectionInfo.getAgentStationaryNoise(), environmentDetectionInfo.getPartnerStationaryNoise()));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void notifyEnvironmentDetectionStatus(byte status, byte value) {
        FlowObj flowObj = sdk.runningFlow;
        if (flowObj == null) {
            return;
        }
        // During a status get or set, the status byte is reported directly. During an info flow,
        // only a nonzero status is reported, as a failure. A zero status is ignored so the info
        // callback can deliver the result.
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
                // Byte 1 is the agent's sealing and byte 2 the partner's. agentIsRight maps them
                // to sides.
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
}
