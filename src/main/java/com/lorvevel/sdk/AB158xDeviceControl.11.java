package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.Arrays;

/**
 * The type Ab 158 x device control.
 */
public class AB158xDeviceControl  extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x,LorvevelAncListener {
    @Override
    public final void notifyAdaptiveEqIndex(AgentPartnerEnum agentPartnerEnum, byte index) {
        logger.d(logTag, "notifyAdaptiveEqIndex");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // Unboxing fails if PARTNER_EXIST is missing from the flow parameters.
        boolean isPartnerExist = (boolean) (Boolean) sdk.runningFlow.getParameter().get("PARTNER_EXIST");
        if (agentPartnerEnum == AgentPartnerEnum.AGENT) {
            if (LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
                // A headset packs both values into one byte, low nibble first, then high nibble.
                // For 0xA3 this gives 3 and 10.
                LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(index & 0x0F, (index & 0xF0) >> 4);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (!isPartnerExist) {
                // A lone earbud reports -1 for the side it does not have.
                byte leftEarIndex = agentIsRightSide ? (byte) (-1) : index;
                byte rightEarIndex = agentIsRightSide ? index : (byte) (-1);
                LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftEarIndex, rightEarIndex);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
            // Kept so the partner's later notification can pair both sides. When an earbud has a
            // partner, the agent's notification sends nothing by itself.
            agentAdaptiveEqIndex = index;
            return;
        } else if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
            // Uses the last stored agent index. This is 0 if no agent notification has come yet.
            int leftEarIndex = agentIsRightSide ? index : agentAdaptiveEqIndex;
            int rightEarIndex = agentIsRightSide ? agentAdaptiveEqIndex : index;
            LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftEarIndex, rightEarIndex);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum agentPartnerEnum, byte status) {
        logger.d(logTag, "notifyAdaptiveEqOutOfEarDetectionStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        // A SET flow is answered only by the partner's report, while a GET flow is answered by the
        // first report.
        if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
                msg.setMsgContent((int) status);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        } else if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            msg.setMsgContent((int) status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyAdaptiveEqStatus(byte result, byte status) {
        logger.d(logTag, "notifyAdaptiveEqStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // Only a successful result updates the cached status, and no result message is sent from
        // here.
        if (result == 0x00) {
            adaptiveEqStatus = status;
            if (adaptiveEqStatus != 0x01) {
                logger.e(logTag, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }
    @Override
    public final void notifyAdaptiveEqSuspendUpdateStatus(byte result, byte status) {
        logger.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS);
        if (result == 0) {
            msg.setMsgContent((int) status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS) {
                // The error text is attached only for the SET flow; any other failure goes out
                // with no content.
                msg.setMsgContent(getAdaptiveEqErrorMsg(result));
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
    @Override
    public final void notifyAdvancedPassthroughOnOff(byte result) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        msg.setMsgContent((int) result);
        // Both 0 and 1 count as success, and the message carries the raw value either way.
        if (result == 0x00 || result == 0x01) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
    @Override
    public final void notifyAgentIsRight(boolean isRightSide) {
        logger.d(logTag, "function = notifyAgentIsRight: " + isRightSide);
        // The side is stored here, in the mmi manager and in the SDK even with no running flow.
        // Device channels are assigned only while a flow runs.
        this.agentIsRightSide = isRightSide;
        mmiMgr.setAgentIsRight(isRightSide);
        sdk.agentIsRightSide = isRightSide;
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        if (isRightSide) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }
    @Override
    public final void notifyAncUserTriggerResult(AncUserTriggerSettings settings) {
        if (sdk.runningFlow != null) {
            if (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER) {
                LorvevelAncUserTriggerSettings ancUserTriggerSettings = new LorvevelAncUserTriggerSettings();
                ancUserTriggerSettings.setStatus(settings.getStatus());
                ancUserTriggerSettings.setFilter(settings.getFilter());
                ancUserTriggerSettings.setLeftAncOffset(settings.getLeftAncOffset());
                ancUserTriggerSettings.setLeftAncData(settings.getLeftAncData());
                ancUserTriggerSettings.setRightAncOffset(settings.getRightAncOffset());
                ancUserTriggerSettings.setRightAncData(settings.getRightAncData());
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
                msg.setMsgContent(ancUserTriggerSettings);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                double deltaLeftNoise = Converter.bytesToShort((byte) 0, (byte) 0) / 100.0;
                double deltaRightNoise = Converter.bytesToShort((byte) 0, (byte) 0) / 100.0;
                short leftSrn = Converter.bytesToShort((byte) 0, (byte) 0);
                short rightSrn = Converter.bytesToShort((byte) 0x20, (byte) 0xAC);
                EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(0, deltaLeftNoise, deltaRightNoise, leftSrn, rightSrn);
                logger.d(logTag, "notifyUpdateDeviceData: module id = 300");
                ancMgr.gLorvevelAncListenerMgr.notifyUpdateDeviceData(300, info);
            }
        }
    }
    @Override
    public void notifyAncUserTriggerState(String message) {
    }
    @Override
    public final void notifyAudioFeatureCapability(byte[] featureCapability) {
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelFeatureCapabilities output = new LorvevelFeatureCapabilities(featureCapability);
        // Cached on the SDK before the result is reported.
        sdk.audioFeatureCapabilities = output;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        msg.setMsgContent(output);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyAutoPowerOffStatus(byte role, int timeSecond) {
        logger.d(logTag, "function = notifyAutoPowerOffStatus");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Seconds are turned into whole minutes by truncation, so 150 becomes 2. The role is not
        // used.
        msg.setMsgContent(timeSecond / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyCustomResp(byte[] status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyDeviceAddr(byte role, boolean hasCallback, String deviceAddr) {
        logger.d(logTag, "function = notifyDeviceAddr: role: " + role + "; deviceAddr:" + deviceAddr);
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
        }
    }
    @Override
    public final void notifyDeviceName(byte role, boolean hasCallback, boolean isDefaultName, String deviceName) {
        logger.d(logTag, "function = notifyDeviceName: role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefaultName);
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // An empty name is ignored unless the device marks it as the default name.
        if (deviceName.length() == 0 && !isDefaultName) {
            return;
        }
        // Any role id other than the agent's is treated as the partner.
        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }
    @Override
    public void notifyDynamicLRStatus(byte status) {
        if (sdk.runningFlow == null) {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DYNAMIC_LR_STATUS);
        msg.setMsgContent((int) status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }
    @Override
    public final void notifyEarCanalCompensationStatus(byte earCanalCompensation, byte testingFilter, byte defaultFilter) {
        logger.d(logTag, "notifyEarCanalCompensationStatus");
        if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(earCanalCompensation);
            earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(testingFilter));
            earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultFilter));
            // On/off becomes 1 only when the current filter matches the testing filter and the
            // status is 1.
            if (earCanalCompensationInfo.getFilter() == queryCustomFilter(testingFilter) && earCanalCompensation == 1) {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(1);
            } else {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(0);
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(earCanalCompensation);
            earCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter(testingFilter));
            earCanalCompensationInfo.setDefaultFilter(queryCustomFilter(defaultFilter));
            // A SET request is refused while on/off is 1 but the device status is not 1. Otherwise
            // the filter is applied, and no success message is sent from here.
            if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1 && earCanalCompensation != 1) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            } else {
                if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                    ancMgr.setAncFilter(testingFilter);
                } else {
                    ancMgr.setAncFilter(defaultFilter);
                }
            }
        }
    }
    @Override
    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info) {
        logger.d(logTag, "function = notifyEnvironmentDetectionInfo");
        if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            LorvevelEnvironmentDetectionInfo edInfo;
            // The info takes left-side noise first, so with the agent on the right the partner's
            // value comes first.
            if (agentIsRightSide) {
                edInfo = new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(),
                        info.getPartnerStationaryNoise(), info.getAgentStationaryNoise());
            } else {
                edInfo = new LorvevelEnvironmentDetectionInfo(info.getLevel(), info.getFFGain(), info.getFBGain(),
                        info.getAgentStationaryNoise(), info.getPartnerStationaryNoise());
            }
            msg.setMsgContent(edInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public final void notifyEnvironmentDetectionStatus(byte result, byte status) {
        if (sdk.runningFlow != null &&
                (sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS || sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            if (result == 0) {
                msg.setMsgContent((int) status);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                msg.setMsgContent(getEDErrorMsg(result));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        } else if (sdk.runningFlow != null && sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            // For the info flow, only failures are answered here; a success answer comes from
            // notifyEnvironmentDetectionInfo.
            if (result != 0) {
                msg.setMsgContent(getEDErrorMsg(result));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }
    @Override
    public final void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum agentPartnerEnum, byte sequence, byte[] data) {
        logger.d(logTag, "notifyFullAdaptiveAncPerformanceData");
        // Needs sdk.runningFlow set, with KEY_FULL_ADAPTIVE_ANC_INDEX and PARTNER_EXIST in its
        // parameters; this method does not check for null.
        int filterIndex = (int) sdk.runningFlow.getParameter().get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean isPartnerExist = (boolean) (Boolean) sdk.runningFlow.getParameter().get("PARTNER_EXIST");
        // UI filter ordinals ANC1 to ANC4 become block indexes 0 to 3; any other value is used
        // unchanged as the block index.
        if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
            filterIndex = 0;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
            filterIndex = 1;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
            filterIndex = 2;
        } else if (filterIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
            filterIndex = 3;
        }
        boolean isDataCompleted = false;
        if (agentPartnerEnum == AgentPartnerEnum.AGENT) {
            if (sequence == 0) {
                // Copies one 100-byte filter block; blocks sit 103 bytes apart after a 7-byte
                // lead-in. For filterIndex 2 this is data[213..313).
                agentFilterData = Arrays.copyOfRange(data, 7 + filterIndex * 103, 7 + filterIndex * 103 + 100);
            } else if (sequence == 1) {
                // Sequence 1 fills bytes 0..639 and sequence 2 fills bytes 640..1199, giving 1200
                // bytes, which is 300 four-byte values. The target array must hold at least 1200
                // bytes, or arraycopy throws.
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, agentPerformanceData, 320 * 0, 320 * 2);
            } else if (sequence == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, agentPerformanceData, 640, 560);
                // With a partner, the agent's last chunk does not finish the report. The result is
                // built when the partner's sequence 2 arrives, from whatever agent data is
                // buffered at that time.
                isDataCompleted = !isPartnerExist;
            }
        } else if (agentPartnerEnum == AgentPartnerEnum.PARTNER) {
            if (sequence == 0) {
                partnerFilterData = Arrays.copyOfRange(data, 7 + filterIndex * 103, 7 + filterIndex * 103 + 100);
            } else if (sequence == 1) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, cachedBytes, 320 * 0, 320 * 2);
            } else if (sequence == 2) {
                System.arraycopy(Arrays.copyOfRange(data, 4, 640 + 4), 0, cachedBytes, 640, 560);
                // The partner's last chunk always completes the report, so the agent's filter and
                // performance bytes are read from the buffers as they stand then.
                isDataCompleted = true;
            }
        }
        if (isDataCompleted) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE);
            byte[] agentFilterCoeff = agentFilterData;
            double[] agentPerformance = new double[300];
            for (int i = 0; i < agentPerformance.length; i++) {
                // The four bytes of each value go to the big-endian reader highest index first, so
                // the stored groups are read in little-endian order.
                agentPerformance[i] = (double) Converter.bytesToInt32BE(agentPerformanceData[i * 4 + 3], agentPerformanceData[i * 4 + 2], agentPerformanceData[i * 4 + 1], agentPerformanceData[i * 4]);
            }
            // This must run before the loop below, because partnerPerformance is the same array
            // and gets overwritten.
            Object[] agentPara = ancMgr.calculateFullAdaptiveAncPerformance(agentFilterCoeff, agentPerformance);
            LorvevelFullAdaptiveAncPerformanceInfo info;
            if (isPartnerExist) {
                byte[] partnerFilterCoeff = partnerFilterData;
                // the same buffer is filled again with the partner's data
                double[] partnerPerformance = agentPerformance;
                for (int i = 0; i < partnerPerformance.length; i++) {
                    partnerPerformance[i] = (double) Converter.bytesToInt32BE(cachedBytes[i * 4 + 3], cachedBytes[i * 4 + 2], cachedBytes[i * 4 + 1], cachedBytes[i * 4]);
                }
                Object[] partnerPara = ancMgr.calculateFullAdaptiveAncPerformance(partnerFilterCoeff, partnerPerformance);
                if (agentIsRightSide) {
                    // The info takes the left side first, then the right. With the agent on the
                    // right, the partner's results go in the left slots. Each side's results are
                    // passed in index order 2, 1, 0.
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[])partnerPara[2], (double[])partnerPara[1], (double[])partnerPara[0], (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0]);
                } else {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(true, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0], (double[])partnerPara[2], (double[])partnerPara[1], (double[])partnerPara[0]);
                }
            } else {
                if (agentIsRightSide) {
                    // Without a partner, only the agent's side is filled and the other side's
                    // three arrays stay null.
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(false, null, null, null, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0]);
                } else {
                    info = new LorvevelFullAdaptiveAncPerformanceInfo(false, (double[])agentPara[2], (double[])agentPara[1], (double[])agentPara[0], null, null, null);
                }
            }
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    @Override
    public void notifyFullAdaptiveAncReport(byte reason, byte[] data) {
    }
    /** The Sdk. */
    public LorvevelSDK sdk;
    /** The Agent device. */
    public LorvevelDevice agentDevice;
    /** The Partner device. */
    public LorvevelDevice partnerDevice;
    /** The Mmi mgr. */
    public LorvevelMmiMgr158x mmiMgr;
    /** The Anc mgr. */
    public LorvevelAncMgr ancMgr;
    /**
     * Holds the agent's 100-byte filter block from sequence 0.
     */
    public byte[] agentFilterData;
    public byte[] partnerFilterData;
    /**
     * Holds the agent's raw performance bytes from sequences 1 and 2; it needs at least 1200
     * bytes.
     */
    public byte[] agentPerformanceData;
    /**
     * Holds the partner's raw performance bytes from sequences 1 and 2; it needs at least 1200
     * bytes.
     */
    public byte[] cachedBytes;
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Holds the agent's last adaptive EQ index, stored as a signed byte value, so it can be paired
     * with the partner's.
     */
    public int agentAdaptiveEqIndex;
    /**
     * The Agent is right side.
     */
    public volatile boolean agentIsRightSide;
    /**
     * Changed only by successful adaptive EQ status notifications.
     */
    public byte adaptiveEqStatus;
    /**
     * Must be non-null before any ear canal compensation notification arrives during its GET or
     * SET flow.
     */
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
}
