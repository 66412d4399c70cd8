package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.LinkedList;

/**
 * Turns device notifications into LorvevelBaseMsg results. Replies to a running flow go through
 * updateResult, and unsolicited state goes through updateGlobalResult. Module ids not matched
 * below are ignored.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    public String logTag = "AB158xDeviceControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * volatile, so notification handlers see the latest role written on any thread.
     */
    public volatile boolean isLeftRole;
    public volatile boolean partnerExisting;

    // ANC
    public LorvevelAncSettings ancSettings;

    public LorvevelLeAudioGroup leAudioGroup;
    /**
     * Stays null until module 8706 arrives while a group is stored.
     */
    public Integer bigSyncId;

    public LorvevelSDK sdk;

    @Override
    public final void notifySetKeyMap(byte resp, boolean isVp)
    {
        logger.d(logTag, "function = notifySetKeyMap");

        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifySetShareModeStatus(byte status)
    {
        logger.d(logTag, "function = notifySetShareModeStatus: " + Converter.byte2HexStr(status));

        final FlowObj flow = this.sdk.runningFlow;
        if (flow == null)
        {
            logger.d(logTag, "error = mRunningFlow is null");
            return;
        }

        // Any non-zero status fails the running flow, and no share-mode message is sent.
        if (status != 0)
        {
            this.notifyFlowFailed(flow, "Failed to set share mode: status= " + Converter.byte2HexStr(status));
            return;
        }

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetVaIndex(byte status, boolean partnerReady)
    {
        logger.d(logTag, "function = notifySetVaIndex");

        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifySetVpIndex(boolean partnerReady)
    {

        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void notifyShareModeState(byte unicast)
    {
        logger.d(logTag, "function = notifyShareModeState: " + Converter.byte2HexStr(unicast));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(unicast);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        // With no flow running, the state is still delivered as a global notification instead of
        // being dropped.
        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "error = mRunningFlow is null");
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }

        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public boolean active;

    @Override
    public final void notifySidetoneLevel(short sdtLevel)
    {
        logger.d(logTag, "function = notifySidetoneLevel");
        // This uses the stored state, so the result depends on notifySidetoneState having run
        // first.
        LorvevelSidetoneInfo sidetoneInfo = new LorvevelSidetoneInfo(active, sdtLevel);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(sidetoneInfo);
        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySidetoneState(byte data)
    {
        logger.d(logTag, "function = notifySidetoneState");
        // The last sidetone on/off state is kept here and attached to the next level notification.
        // A level that arrives before any state uses false.
        active = data != 0;
    }

    @Override
    public void notifySuspendDsp(byte role, byte status)
    {
        // Without a running flow the result is dropped, because updateResult is only reached while
        // a flow runs.
        if (this.sdk.runningFlow == null)
        {
            logger.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        // With isLeftRole true, an AGENT report yields false and any other role yields true. With
        // isLeftRole false the two results swap. The value sent follows ear side, not the role
        // byte alone.
        boolean isPartner  = role == AgentPartnerEnum.AGENT.getId() ? !isLeftRole : isLeftRole;
        // The status decides only the result code. The content is always the side flag.
        msg.setMsgContent(isPartner);
        if(status == 0){
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void notifyTouchOnOff(byte result)
    {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) result);
        // Only 0 and 1 count as success. The raw value is sent as an int either way, so failures
        // keep the device code.
        if(result == 0 || result == 1) {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void notifyUpdateDeviceData(int module, Object data){
        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            byte[] byData = (byte[])data;
            // Byte 3 is read below, so at least 4 bytes are required. Shorter or null data sends
            // no ANC status.
            if (byData == null || byData.length < 4) {
                return;
            }
            // Byte 0 is stored into ancSettings before queryCustomFilter runs. Keep this order if
            // the query reads it. ancSettings must be non-null here.
            ancSettings.setAncPassthruFilter(byData[0]);
            int anc = queryCustomFilter();
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(anc);
            // The mode comes from byte 3. Bytes 1 and 2 are not read here.
            ancSetting.setAncMode(byData[3]);
            // Gain follows the filter family. ANC1-4 take the ANC gain, the plain, hybrid and
            // vivid passthrough levels take the passthrough gain, and any other filter reports
            // 0.0.
            if (anc == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancSetting.setGain(ancSettings.getAncGain());
            } else if (anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSetting.setGain(ancSettings.getPassthruGain());
            } else {
                ancSetting.setGain(0.0);
            }

            ancList.add(ancSetting);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancList);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(module == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)data;
            LorvevelEnvironmentDetectionInfo lorvevelEnvironmentDetectionInfo = null;
            // The two stationary-noise values are swapped by isLeftRole, so their argument
            // positions follow ear side rather than agent/partner role.
            if(isLeftRole){
                lorvevelEnvironmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getPartnerStationaryNoise(),
                        info.getAgentStationaryNoise());
            }else{
                lorvevelEnvironmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getAgentStationaryNoise(),
                        info.getPartnerStationaryNoise());
            }

            msg.setMsgContent(lorvevelEnvironmentDetectionInfo);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(module == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX.getValue()) {
            byte[] byData = (byte[]) data;
            // Fewer than 2 bytes sends nothing.
            if (byData.length >= 2) {
                LorvevelAdaptiveEqInfo lorvevelAdaptiveEqInfo = null;
                // A headset passes both bytes through unchanged, with no side mapping.
                if (LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET) {
                    lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(byData[0], byData[1]);
                } else {
                    if(!partnerExisting){
                        // With no partner, only byData[0] is used and the missing side is -1.
                        // Example: isLeftRole true and byData[0]=3 gives (-1, 3).
                        lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(!isLeftRole ? (int) byData[0] : -1, isLeftRole ? (int) byData[0] : -1);
                    }else{
                        // With a partner, the byte order swaps by side. For bytes {3, 5},
                        // isLeftRole true gives (5, 3) and isLeftRole false gives (3, 5).
                        lorvevelAdaptiveEqInfo = new LorvevelAdaptiveEqInfo(!isLeftRole ? (int) byData[0] : (int) byData[1], isLeftRole ? (int) byData[0] : (int) byData[1]);
                    }
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                msg.setMsgContent(lorvevelAdaptiveEqInfo);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }else if(module == LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue()) {
            byte[] byData = (byte[]) data;
            // speed is two bytes, direction the third
            if (byData.length >= 3) {
                // Bytes 1 and 0 are passed to bytesToShort in that order, and the result is
                // divided by 100.0. Example: a raw value of 500 gives 5.0.
                double windSpeed = (double)(Converter.bytesToShort(byData[1], byData[0]) / 100.0);
                byte direction = byData[2];

                LorvevelWindInfo lorvevelWindInfo = new LorvevelWindInfo(windSpeed, direction);

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.WIND_INFO);
                msg.setMsgContent(lorvevelWindInfo);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
        else if(module == 8704){
            byte[] data2 = (byte[])data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);
            msg.setMsgContent(genBisBroadcastSource(data2));
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8705){
            byte[] data2 = (byte[])data;
            // A new group replaces any earlier one and waits for its subgroup metadata, which
            // arrives as module 8714. A metadata notification with no stored group is ignored.
            this.leAudioGroup = genBisGroup(data2);
            startTimerForSubGroupMetadata();
        }
        else if(module == 8714){
            byte[] data2 = (byte[])data;
            if (leAudioGroup != null) {
                // Stop the timer before merging and reporting, so the group is reported here,
                // after its metadata is filled in.
                stopTimerForSubGroupMetadata();
                LorvevelLeAudioMetadata[] mds = genMetadata(data2);
                int subGroupCount = leAudioGroup.subGroups == null ? 0 : leAudioGroup.subGroups.length;
                // Metadata is paired with subgroups by array position and bounded by the shorter
                // of the two arrays. It is copied only when the subgroup index matches subGroupId
                // at that position, so a mismatched entry leaves that subgroup's metadata
                // unchanged.
                for (int i=0; i < mds.length && i < subGroupCount; i ++){
                    LorvevelLeAudioSubGroup sg = leAudioGroup.subGroups[i];
                    if (sg == null || mds[i] == null) {
                        continue;
                    }
                    if(sg.index == mds[i].subGroupId){
                        sg.metadata = mds[i].metadata;
                    }
                }
                callbackPaReport();
            }
        }
        else if(module == (8706)){
            byte[] data2 = (byte[])data;
            // Index 7 is read, so at least 8 bytes are required. Shorter or null data is dropped
            // silently.
            if (data2 == null || data2.length < 8) {
                return;
            }
            // While a group is stored, the sync id is only kept in bigSyncId and no
            // LEAUDIO_BIG_SYNC message is sent. Without a group it is sent at once.
            if(this.leAudioGroup != null){
                bigSyncId = (int) data2[7];
            }else{
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
                msg.setMsgContent((int) data2[7]);
                this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
        else if(module == (8707)){
            byte[] data2 = (byte[])data;
            // Index 6 is read, so at least 7 bytes are required.
            if (data2 == null || data2.length < 7) {
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            msg.setMsgContent((int) data2[6]);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == (8713)){
            byte[] data2 = (byte[])data;
            // Index 6 is read, so at least 7 bytes are required. Any non-zero byte reports true.
            if (data2 == null || data2.length < 7) {
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            msg.setMsgContent(data2[6] != 0 ? true : false);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8965) {
            byte[] data2 = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GROUP_CHAT_NOTIFY_LIST_INFO);
            msg.setMsgContent(genGroupChatListInfo(data2));
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if(module == 8969) {
            byte[] data2 = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GROUP_CHAT_NOTIFY_GROUP_FULL);
            // The raw bytes are passed through unparsed.
            msg.setMsgContent(data2);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
        else if (module == (LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()))
        {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            // Unrecognised notifications are forwarded as raw bytes rather than dropped.
            msg.setMsgContent((byte[]) data);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }


    @Override
    public final void notifyUpdateDeviceStatus(int module, int status){
        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            // Here the status value itself is the filter. Unlike the byte-array path, no ANC mode
            // is set.
            ancSettings.setAncPassthruFilter(status);
            int anc = queryCustomFilter();
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(anc);
            if (anc == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancSetting.setGain(ancSettings.getAncGain());
            } else if (anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal() ||
                    anc == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSetting.setGain(ancSettings.getPassthruGain());
            } else {
                ancSetting.setGain(0.0);
            }
            ancList.add(ancSetting);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancList);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()){
            // Each battery notification fills only its own slot and marks the other two -1, so
            // receivers must not treat -1 as a level.
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(status);
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()){
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(status);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()){
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(status);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(status != 0);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            // The TWS status is re-queried after every AWS state change, whatever its value.
            getTwsConnectStatus(null);
            // The message reports any non-zero status as connected, but onTwsConnected fires only
            // for exactly 1.
            if(status == 1) {
                this.sdk.getLorvevelDeviceConnector().onTwsConnected();
            }
        } else if (module == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if(module == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if(module == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
            msg.setMsgContent(status);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyWindDetectionStatus(byte errorStatus, byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        // A non-zero errorStatus replaces the status with the text from getEDErrorMsg and reports
        // failure.
        if(errorStatus == 0) {
            msg.setMsgContent((int) status);
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else {
            msg.setMsgContent(getEDErrorMsg(errorStatus));
            this.updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
}
