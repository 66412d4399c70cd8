package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelGroupChatInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatListInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Device control for AB158x devices. Each request is queued to the SDK as a FlowObj; the gen*
 * methods parse raw response packets into message objects.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {

    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public LorvevelMmiMgr1568 mmiMgr1568;
    public LorvevelMmiMgr158x mmiMgr2;
    public LorvevelAncMgr ancMgr;
    public LorvevelSDK sdk;
    public LorvevelAncSettings ancSettings;
    public boolean ancUserTriggerRunning;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    /**
     * These are volatile so a write on one thread is seen by a flow reading them on another.
     */
    public volatile boolean isLeftRole;
    public volatile boolean partnerExisting;
    public volatile int deviceChannel;


    @Override
    public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener callback) {
        HashMap<String, Object> parameter = new HashMap<>();
        // partnerExisting is captured when the flow is queued, not when it runs.
        parameter.put("PARTNER_EXIST", partnerExisting);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, parameter, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS, LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_DETECTION_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener callback) {
        logger.d(logTag, "function = getAutoPlayPauseStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener callback) {
        logger.d(logTag, "function = getAutoPowerOffStatus");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getBatteryInfo(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, callback);
        sdk.addFlow(flow);
    }

    @Override
    public void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_CONVERSATION_DENOISING_SETTING, LorvevelMessageID.CONVERSATION_DENOISING_SETTING, callback);
        // This flow binds its own execution and result handling instead of being queued with only
        // a message id.
        flow.setExecution(this::doGetConversationDenoisingSetting);
        flow.setUpdate((code, msg) -> performReadResult(code, msg));
        sdk.addFlow(flow);
    }

    public final LorvevelDevice getDevice() {
        return agentDevice;
    }

    @Override
    public final void getDeviceInfo(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAudioFeatureCapability(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUDIO_FEATURE_CAPABILITY, LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, callback);
        sdk.addFlow(flow);
    }

    @Override
    public final void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener callback) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, callback);
        sdk.addFlow(flow);
    }

    public final LorvevelAncMgr getLorvevelAncMgr() {
        return ancMgr;
    }

    public final LorvevelMmiMgr1568 getLorvevelMmiMgr1568() {
        return mmiMgr1568;
    }

    public final LorvevelMmiMgr158x getLorvevelMmiMgr158x() {
        return mmiMgr2;
    }

    @Override
    public final void getAncSetting(@Nullable LorvevelDeviceListener callback) {
        logger.d(logTag, "function = getAncSetting-begin");
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, callback);
        sdk.addFlow(flow);
        logger.d(logTag, "function = getAncSetting-end");
    }

    public final void doStartAncUserTrigger(FlowObj flow) {
        logger.d(logTag, "doStartAncUserTrigger-begin");
        String inputPath = (String) flow.getParameter().get("ANC_USER_TRIGGER_INPUT_PATH");
        String outputPath = (String) flow.getParameter().get("ANC_USER_TRIGGER_OUTPUT_PATH");
        // The partner check runs only when the ANC manager asks for it, and it reads
        // sdk.isPartnerExisting(), not the partnerExisting field used below.
        if (getLorvevelAncMgr().checkPartnerStatusBeforeAncUserTrigger() && !sdk.isPartnerExisting()) {
            String errorMsg = "ANC user trigger init fail, please check partner is connected.";
            logger.d(logTag, "StartAncUserTrigger: " + errorMsg);
            failFlow(flow, errorMsg);
            return;
        }
        if (!AncUserTriggerUtils.init(inputPath, outputPath)) {
            String errorMsg = "ANC user trigger init fail, " + AncUserTriggerUtils.gAncUserTriggerErrorMsg;
            logger.d(logTag, "StartAncUserTrigger: " + errorMsg);
            failFlow(flow, errorMsg);
            return;
        }
        int lib_version = AncUserTriggerUtils.getLibVersion();
        logger.d(logTag, "lib_version = " + lib_version);
        int check_file_status = AncUserTriggerUtils.checkInputParaFile();
        logger.d(logTag, "check_file_status = " + check_file_status);
        // Status 1 means a parameter error and 2 a version error; any other value proceeds to
        // start.
        if (check_file_status == 1) {
            String errorMsg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
            failFlow(flow, errorMsg);
            return;
        }
        if (check_file_status == 2) {
            String errorMsg = "ANC user trigger init fail, version error in ut_para.txt file.";
            failFlow(flow, errorMsg);
            return;
        }
        // This method reports only failures; a successful start sends no result from here.
        getLorvevelAncMgr().startAncUserTrigger(partnerExisting, isLeftRole);
        logger.d(logTag, "doStartAncUserTrigger-end");
    }

    public final void doStopAncUserTrigger(FlowObj flow) {
        logger.d(logTag, "doStopAncUserTrigger-begin");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

        // Only reports a result; ancUserTriggerRunning is left unchanged.
        if (ancUserTriggerRunning) {
            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            failFlow(flow, "ANC user trigger isn't running.");
        }
        logger.d(logTag, "doStopAncUserTrigger-end");
    }

    public final void doUpdateAncUserTriggerCoef(FlowObj flow) {
        logger.d(logTag, "doUpdateAncUserTriggerCoef-begin");
        AncUserTriggerSettings ancUserTriggerSettings = new AncUserTriggerSettings();
        // All four keys must be present with these types; a missing int throws on unboxing.
        int left_user_unaware_threshold = (int) flow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD");
        int right_user_unaware_threshold = (int) flow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD");
        byte[] left_user_trigger_coef = (byte[]) flow.getParameter().get("LEFT_USER_TRIGGER_COEF");
        byte[] right_user_trigger_coef = (byte[]) flow.getParameter().get("RIGHT_USER_TRIGGER_COEF");
        ancUserTriggerSettings.setLeftAncOffset(left_user_unaware_threshold);
        ancUserTriggerSettings.setRightAncOffset(right_user_unaware_threshold);
        ancUserTriggerSettings.setLeftAncData(left_user_trigger_coef);
        ancUserTriggerSettings.setRightAncData(right_user_trigger_coef);
        getLorvevelAncMgr().updateAncUserTriggerCoef(partnerExisting, ancUserTriggerSettings);
        logger.d(logTag, "doUpdateAncUserTriggerCoef-end");
    }

    public final void doStopLeAudioBisFlow(FlowObj flow) {
        logger.d(logTag, "doStopLeAudioBis-begin");
        doStopLeAudioBisCmd(flow);
        logger.d(logTag, "doStopLeAudioBis-end");
    }

    public final void doSuspendDsp(FlowObj flow) {
        logger.d(logTag, "doSuspendDsp-begin");
        boolean suspendLeftRole = (boolean) flow.getParameter().get("KEY_DSP_SUSPEND_LEFT_ROLE");
        // When the requested side equals isLeftRole the PARTNER is suspended; otherwise the AGENT.
        getLorvevelMmiMgr158x().suspendDsp(suspendLeftRole != isLeftRole ? AgentPartnerEnum.AGENT : AgentPartnerEnum.PARTNER);
        logger.d(logTag, "doSuspendDsp-end");
    }

    /**
     * Reports STATUS_CANCEL with a "CANCEL: " prefix under the flow's own message id, so the
     * result matches the request.
     */
    public final void failFlow(FlowObj flow, String msgContent) {
        String failMsg = "CANCEL: " + msgContent;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flow.getMsgID());
        msg.setMsgContent(failMsg);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Same as failFlow but reports STATUS_FAIL with a "FAIL: " prefix.
     */
    public final void reportFlowFail(FlowObj flow, String msgContent) {
        String failMsg = "FAIL: " + msgContent;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flow.getMsgID());
        msg.setMsgContent(failMsg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    public final byte[] generateWriteBackAncData() {
        // Layout: [0] passthrough flag (1 when the filter id is non-zero), [1] filter id, [2..3]
        // zero, [4..5] ANC gain x100, [6..7] passthrough gain x100, [8..11] ANC mode. Gains are
        // truncated toward zero and wrap outside the short range, e.g. 1.257 becomes 125.
        byte[] ancData = new byte[12];
        int passThruFilterId = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        int ancMode = ancSettings.getAncMode();

        byte[] returnData;
        if (passThruFilterId != 0)
            ancData[0] = (byte) 0x01;   /*PT on*/
        else
            ancData[0] = (byte) 0x00;   /*PT off*/
        ancData[1] = (byte) passThruFilterId;
        ancData[2] = (byte) 0;
        ancData[3] = (byte) 0;
        returnData = Converter.shortToBytes((short) (ancGain * 100));
        ancData[4] = returnData[0];    /*ANC gain*/
        ancData[5] = returnData[1];    /*ANC gain*/
        returnData = Converter.shortToBytes((short) (ptGain * 100));
        ancData[6] = returnData[0];    /*PT gain*/
        ancData[7] = returnData[1];    /*PT gain*/
        returnData = Converter.intToByteArray(ancMode);
        ancData[8] = returnData[0];    /*ANC mode*/
        ancData[9] = returnData[1];    /*ANC mode*/
        ancData[10] = returnData[2];    /*ANC mode*/
        ancData[11] = returnData[3];    /*ANC mode*/

        return ancData;
    }

    public final LorvevelLeAudioBroadcastSource genBisBroadcastSource(byte[] data) {
        final byte LORVEVEL_BLE_ADDRESS_LEN = 0x06;

        int index = 6; // data[0~5] opcode+len
        byte scanStatus;
        byte addrType;
        byte[] addr;
        String addrStr;
        byte advertisingSid;
        byte rssi;
        byte infoLen;
        byte[] info;

        LorvevelLeAudioBroadcastSource broadcastSource = new LorvevelLeAudioBroadcastSource();
        try {
            scanStatus = data[index++];
            addrType = data[index++];
            addr = Arrays.copyOfRange(data, index, index + LORVEVEL_BLE_ADDRESS_LEN);
            // The address is reversed so the ':'-separated hex string reads in the opposite order
            // from the wire bytes.
            reverse(addr);
            index += LORVEVEL_BLE_ADDRESS_LEN;
            broadcastSource.scanStatus = scanStatus;
            logger.d(logTag, "scanStatus= " + broadcastSource.scanStatus);
            broadcastSource.addrType = addrType;
            logger.d(logTag, "addrType= " + broadcastSource.addrType);
            broadcastSource.addr = addr;
            addrStr = broadcastSource.addrStr = Converter.byte2HexStr(addr, ":");
            logger.d(logTag, "addrStr= " + addrStr);
            advertisingSid = data[index++];
            broadcastSource.advertisingSid = advertisingSid;
            logger.d(logTag, "advertisingSid= " + broadcastSource.advertisingSid);
            rssi = data[index++];
            broadcastSource.rssi = rssi;
            logger.d(logTag, "rssi= " + broadcastSource.rssi);
            infoLen = data[index++];
            logger.d(logTag, "data length= " + infoLen);

            // infoLen only decides whether info is parsed; info is always every byte from here to
            // the end of data.
            if (infoLen > 0) {
                info = Arrays.copyOfRange(data, index, data.length);
                logger.d(logTag, "data= " + Converter.byte2HexStr(info));
                broadcastSource.pbpInfo = getPBPInfo(info);
            } else {
                broadcastSource.pbpInfo = null;
            }

            return broadcastSource;
        } catch (Exception e) {
            logger.e(e);
        }

        // After an exception the fields set before it keep their values.
        return broadcastSource;
    }

    public final LorvevelLeAudioMetadata[] genMetadata(byte[] data) {
        List<LorvevelLeAudioMetadata> metadata = new ArrayList<>();

        try {
            // data[0..6] are skipped and data[7] holds the metadata count. It is a signed byte, so
            // a count above 127 yields no entries.
            int index = 7;
            byte length = data[index++];
            for (int i = 0; i < length; i++) {
                byte type = data[index++];
                byte infoLen = data[index++];
                HashMap<Integer, byte[]> info = new HashMap<>();
                if (infoLen > 0) {
                    byte[] tempData = Arrays.copyOfRange(data, index, index + infoLen);
                    index += infoLen;
                    // each entry: length byte (covers type and value), type byte, value
                    for (int tempIndex = 0; tempIndex < tempData.length; ) {
                        byte tempLength = tempData[tempIndex++];
                        byte tempType = tempData[tempIndex];
                        // The value is tempLength - 1 bytes after the type, e.g. entry 03 02 AA BB
                        // gives type 0x02 and value AA BB. A zero length makes from exceed to,
                        // which throws and ends parsing.
                        byte[] tempValue = Arrays.copyOfRange(tempData, ++tempIndex, tempIndex + tempLength - 1);
                        tempIndex += tempLength - 1;
                        info.put((int) tempType, tempValue);
                        logger.d(logTag, "L= " + tempLength);
                        logger.d(logTag, "T= " + Converter.byte2HexStr(tempType));
                        logger.d(logTag, "V= " + Converter.byte2HexStr(tempValue));
                    }
                }
                metadata.add(new LorvevelLeAudioMetadata(type, info));
            }
        } catch (Exception e) {
            logger.e(e);
        }

        // Entries completed before an exception are still returned.
        return metadata.toArray(new LorvevelLeAudioMetadata[0]);
    }

    public final LorvevelLeAudioGroup genBisGroup(byte[] data) {
        LorvevelLeAudioGroup group = new LorvevelLeAudioGroup();

        try {
            int index = 6; // data[0~5] opcode+len
            byte syncStatus;
            byte subGroupNum;

            syncStatus = data[index++];
            group.syncStatus = syncStatus;
            subGroupNum = data[index++];

            // A negative subGroupNum throws here. After a later error, slots not yet filled stay
            // null in the returned group.
            group.subGroups = new LorvevelLeAudioSubGroup[subGroupNum];
            for (int i = 0; i < subGroupNum; i++) {
                LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
                subGroup.index = data[index++];
                // The first copyOfRange argument is read before index += 5 runs, so this copies
                // exactly the 5 codec id bytes and leaves index after them.
                byte[] codecId = Arrays.copyOfRange(data, index, index += 5);
                subGroup.codecId = codecId;
                byte codecConfigLen = data[index++];
                if (codecConfigLen > 0) {
                    LorvevelCodecConfig bisCodecConfig = genBisCodecConfig(Arrays.copyOfRange(data, index, index + codecConfigLen));
                    subGroup.codecConfig = bisCodecConfig;
                    index += codecConfigLen;
                }
                byte totalStream = data[index++];
                // totalStream only gates the read; the BIS count comes from the next byte.
                if (totalStream > 0) {
                    byte bisNum = data[index++];
                    subGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisNum];

                    for (int tempBis = 0; tempBis < bisNum; tempBis++) {
                        LorvevelLeAudioSubGroupBisInfo bisInfo = new LorvevelLeAudioSubGroupBisInfo();
                        byte index1 = data[index++];
                        bisInfo.index = index1;
                        byte cpLen = data[index++];
                        if (cpLen > 0) {
                            bisInfo.channelCodecData = Arrays.copyOfRange(data, index, index + cpLen);
                            index += cpLen;
                        }
                        subGroup.bisInfos[tempBis] = bisInfo;
                    }
                }
                group.subGroups[i] = subGroup;
            }

            return group;
        } catch (Exception e) {
            logger.e(e);
        }

        return group;
    }

    public final LorvevelCodecConfig genBisCodecConfig(byte[] data) {
        LorvevelCodecConfig codecConfig = new LorvevelCodecConfig();

        int index = 0;
        // Data shorter than 2 bytes throws here; this method catches nothing, so the error reaches
        // the caller.
        byte length = data[index++];
        byte type = data[index++];
        byte[] result;

        // The length byte is never used to size a value; sizes are fixed per type (1, 1, 2), so a
        // known type with another length misaligns everything after it.
        while (index < data.length) {
            switch (type) {
                case 0x01:  //fs
                    result = Arrays.copyOfRange(data, index, index += 1);
                    codecConfig.samplingRate = result[0];
                    break;
                case 0x02: //frame duration
                    result = Arrays.copyOfRange(data, index, index += 1);
                    codecConfig.frameDuration = result[0];
                    break;
                case 0x04: //frame size
                    result = Arrays.copyOfRange(data, index, index += 2);
                    // The two bytes are handed to the converter in swapped order.
                    codecConfig.frameSize = Converter.bytesToU16(result[1], result[0]);
                    break;
                default:
                    // An unknown type moves index past the end, so the loop stops and the
                    // remaining entries are ignored.
                    index += data.length;
                    result = null;
                    break;
            }

            if (result != null && index < data.length) {
                length = data[index++];
                type = data[index++];
            }
        }

        return codecConfig;
    }

    public final LorvevelGroupChatListInfo genGroupChatListInfo(byte[] data) {
        LorvevelGroupChatListInfo groupInfoList = new LorvevelGroupChatListInfo();

        try{
            int index = 6; // data[0~5] opcode+len

            byte maxGroupNum = data[index++];
            logger.d(logTag, "maxGroupNum = " + maxGroupNum);
            byte currentGroupNum = data[index++];
            logger.d(logTag, "currentGroupNum = " + currentGroupNum);

            List<LorvevelGroupChatInfo> groupInfos = new ArrayList<>();
            // A trailing fragment shorter than one record either throws on a single-byte read or
            // is zero-padded by copyOfRange, depending on where it stops.
            while (index < data.length) {
                byte role;
                byte groupIndex;
                byte packed;
                byte state;
                int localGcid;
                int gchGcid;
                byte maxSpeaker;
                byte addressType;
                byte[] addressHex;
                byte[] reservedHex;
                byte[] groupNameHex;

                role = data[index++];
                logger.d(logTag, "role = " + role);
                groupIndex = data[index++];
                logger.d(logTag, "groupIndex = " + groupIndex);
                packed = data[index++];
                logger.d(logTag, "packed = " + packed);
                state = data[index++];
                logger.d(logTag, "state = " + state);
                // Each record takes 56 bytes: role, group index, packed and state (1 each), two
                // 4-byte ids, max speaker and address type (1 each), a 6-byte address, 4 reserved
                // bytes and a 32-byte name. Records are read until the data ends; currentGroupNum
                // does not limit the count.
                localGcid = Converter.bytesToInt32(Arrays.copyOfRange(data, index, index += Integer.BYTES));
                logger.d(logTag, "localGcid = " + localGcid);
                gchGcid = Converter.bytesToInt32(Arrays.copyOfRange(data, index, index += Integer.BYTES));
                logger.d(logTag, "gchGcid = " + gchGcid);
                maxSpeaker = data[index++];
                logger.d(logTag, "maxSpeaker = " + maxSpeaker);
                addressType = data[index++];
                logger.d(logTag, "addressType = " + addressType);
                addressHex = Arrays.copyOfRange(data, index, index += 6);
                logger.d(logTag, "addressHex = " + Converter.bytes2HexStrWithoutSeparator(addressHex));
                reservedHex = Arrays.copyOfRange(data, index, index += 4);
                logger.d(logTag, "reservedHex = " + Converter.bytes2HexStrWithoutSeparator(reservedHex));
                groupNameHex = Arrays.copyOfRange(data, index, index += 32);
                logger.d(logTag, "groupNameHex = " + Converter.bytes2HexStrWithoutSeparator(groupNameHex));
                // The name is decoded only for the log; the raw 32 bytes, padding included, are
                // what the record keeps.
                logger.d(logTag, "groupNameString = " + new String(groupNameHex, StandardCharsets.UTF_8));

                LorvevelGroupChatInfo gchInfo = new LorvevelGroupChatInfo(role, groupIndex, packed, state, localGcid, gchGcid, maxSpeaker, addressType, addressHex, reservedHex, groupNameHex);
                groupInfos.add(gchInfo);
            }
            return new LorvevelGroupChatListInfo(maxGroupNum, currentGroupNum, groupInfos);
        } catch (Exception e){
            logger.e(e);
        }

        // Any exception discards every record already parsed and returns the empty default object,
        // not a partial list.
        return groupInfoList;
    }

}
