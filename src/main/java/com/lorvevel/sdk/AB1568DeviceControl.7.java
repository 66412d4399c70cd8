package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.HashMap;
import java.util.LinkedList;

public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {

    public String logTag4 = "AB1568DeviceControl";
    public LorvevelLogger logger4 = LorvevelLogger.getInstance();

    public String deviceName;

    /**
     * These fields are volatile, so a write on one thread is visible to readers on other threads.
     * Read-then-write sequences on them are still not atomic.
     */
    public volatile int  connectionState;
    public volatile byte statusByte;
    public volatile boolean agentIsRight;
    public volatile boolean partnerExisting;

    public LorvevelAncMgr    ancMgr;
    public LorvevelMmiMgr    mmiMgr;
    public LorvevelAncSettings ancSettings;

    public boolean sidetoneEnabled;

    public LorvevelLeAudioGroup leAudioGroup;
    public Integer bigHandle;

    public LorvevelSDK sdk;

    /**
     * Reverses in place. Arrays of length 0 or 1 are left unchanged, and a null array throws
     * NullPointerException. Example: {1, 2, 3} becomes {3, 2, 1}.
     */
    public final void reverse(byte[] data) {
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            byte temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

    public final void saveAncSettingToNv(){
        logger4.d(logTag4, "function = saveAncSettingToNv");
        // The write-back data is built from the current settings at call time, and partnerExisting
        // is passed as it stands then.
        byte[] ancData = generateWriteBackAncData();
        mmiMgr.saveAncData(ancData, partnerExisting, 57824);
    }


    /**
     * Maps a UI filter ordinal to the device mode number and updates only the gain of that
     * filter's family. ANC1..ANC4 give 1..4, HybridPassThrough1..3 give 5..7, and PassThrough1..3
     * give 9..11. For example, PassThrough2 with gain 0.5 returns 10, sets the pass-through gain
     * to 0.5 and keeps the current ANC gain.
     */
    public final int queryLorvevelFilterAndSetSetting(int filter, double gain){
        int jnqAncMode = 0;
        double ancGain;
        double passthruGain;
        ancGain = ancSettings.getAncGain();
        passthruGain = ancSettings.getPassthruGain();
        // values()[filter] throws ArrayIndexOutOfBoundsException for a negative filter or one past
        // the last UI_ANC_FILTER constant. Any constant not listed below falls to default, which
        // leaves the mode at 0 and both stored gains unchanged.
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filter]){
            case ANC1:
                ancGain = gain;
                jnqAncMode = 1;
                break;

            case ANC2:
                ancGain = gain;
                jnqAncMode = 2;
                break;

            case ANC3:
                ancGain = gain;
                jnqAncMode = 3;
                break;

            case ANC4:
                ancGain = gain;
                jnqAncMode = 4;
                break;

            case PassThrough1:
                passthruGain = gain;
                jnqAncMode = 9;
                break;

            case PassThrough2:
                passthruGain = gain;
                jnqAncMode = 10;
                break;

            case PassThrough3:
                passthruGain = gain;
                jnqAncMode = 11;
                break;

            case HybridPassThrough1:
                passthruGain = gain;
                jnqAncMode = 5;
                break;

            case HybridPassThrough2:
                passthruGain = gain;
                jnqAncMode = 6;
                break;

            case HybridPassThrough3:
                passthruGain = gain;
                jnqAncMode = 7;
                break;

            default:
                break;
        }
        // All five fields are written on every call, including the default case. So the raw gain
        // and filter are stored even when the mode is 0.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passthruGain);
        ancSettings.setAncPassthruFilter(jnqAncMode);
        ancSettings.setGain(gain);
        ancSettings.setFilter(filter);
        return jnqAncMode;
    }

    /**
     * Reports STATUS_CANCEL under the flow's own message ID, with the reason prefixed by "CANCEL:
     * ".
     */
    public final void cancelFlow(FlowObj flowObj, String reason){
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_CANCEL;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("CANCEL: " + reason);
        updateResult(status, msg);
    }

    /**
     * Reports STATUS_FAIL under the flow's own message ID, with the reason prefixed by "FAIL: ".
     */
    public final void failFlow(FlowObj flowObj, String reason){
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_FAIL;
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("FAIL: " + reason);
        updateResult(status, msg);
    }

    /**
     * Wind detection status is accepted and dropped.
     */
    @Override
    public void notifyWindDetectionStatus(byte enable, byte status) {

    }

    /**
     * Wind info is accepted and dropped.
     */
    @Override
    public void notifyWindInfo(byte enable, byte[] windInfo) {

    }

    @Override
    public final void notifySidetoneState(byte state){
        logger4.d(this.logTag4, "function = notifySidetoneState");

        // Any nonzero state counts as enabled.
        this.sidetoneEnabled = (state != 0);
    }

    @Override
    public final  void notifySidetoneLevel(short level){
        logger4.d(logTag4, "function = notifySidetoneLevel");

        // Uses the last stored sidetone state. A level that arrives before any state notification
        // is paired with false.
        LorvevelSidetoneInfo lorvevelSidetoneInfo = new LorvevelSidetoneInfo(this.sidetoneEnabled, level);
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        lorvevelBaseMsg.setMsgContent(lorvevelSidetoneInfo);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, lorvevelBaseMsg);
    }

    @Override
    public final  void notifyShareModeState(byte state){
        logger4.d(logTag4, "function = notifyShareModeState: " + Converter.byte2HexStr(state));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(state);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        // With no running flow, the state still goes out as a global result instead of being
        // dropped.
        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void notifySetVaIndex(byte vaIndex, boolean status){
        logger4.d(logTag4, "function = notifySetVaIndex");

        if(sdk.runningFlow == null)
            logger4.d(logTag4, "state = mRunningFlow is null");
    }

    @Override
    public final void notifySetVpIndex(boolean status){
        if(sdk.runningFlow == null)
            logger4.d(logTag4, "state = mRunningFlow is null");
    }

    @Override
    public final void notifySetShareModeStatus(byte status){
        logger4.d(logTag4, "function = notifySetShareModeStatus: " + Converter.byte2HexStr(status));

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "error = mRunningFlow is null");
            return;
        }

        // Any nonzero status fails the running flow, and the hex status goes into the message.
        if(status != 0){
            failFlow(sdk.runningFlow, "Failed to set share mode: status= " + Converter.byte2HexStr(status));
            return;
        }

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(shareModeInfo);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, msg);
    }

    @Override
    public final void notifyTouchOnOff(byte onOff){
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) onOff);
        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;

        // Values other than 0 and 1 are reported as STATUS_FAIL, but the message still carries the
        // raw value.
        if (onOff != 0 && onOff != 1) {
            statusCode = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(statusCode, msg);
    }

    @Override
    public final void onGameModeStateChanged(boolean enabled){
        logger4.d(logTag4, "function = onGameModeStateChanged");

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // Enabled is reported as 2 and disabled as 1, never 0.
        msg.setMsgContent(enabled ? 2 : 1);

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        updateResult(statusCode, msg);
    }

    @Override
    public final void notifyUpdateDeviceStatus(int infoType,  int value){
        if (infoType == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
            // The reported mode is stored first, so queryCustomFilter sees the new value when it
            // derives the UI filter.
            ancSettings.setAncPassthruFilter(value);
            int uiFilter = queryCustomFilter();

            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            LorvevelAncSettings settings = new LorvevelAncSettings();
            settings.setFilter(uiFilter);

            // Hybrid pass-through filters and any other filter take the else branch, so they
            // report a gain of 0.0.
            if (uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()){
                settings.setGain(ancSettings.getAncGain());
            } else if (uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()||
                    uiFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()){
                settings.setGain(ancSettings.getPassthruGain());
            } else {
                settings.setGain(0.0);
            }
            ancSettingsList.add(settings);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettingsList);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(value);
            // -1 marks the levels this notification does not carry. Only the agent level is set
            // here.
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()){
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();

            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(value);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(value != 0);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);

            // The TWS state is broadcast before the status query. Only a value of exactly 1
            // triggers onPartnerConnected; other nonzero values still report true.
            getTwsConnectStatus(null);

            if(value == 1){
                sdk.getLorvevelDeviceConnector().onPartnerConnected();
            }
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(value);

            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, msg);
        } else if (infoType == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        } else if(infoType == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);

            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        }  else if(infoType == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);

            lorvevelBaseMsg.setMsgContent(value);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);
        }
    }

    @Override
    public final void notifyUpdateDeviceData(int getWhat, Object getObject){
        if (getWhat == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)getObject;
            LorvevelEnvironmentDetectionInfo environmentDetectionInfo;
            // The last two constructor arguments are ordered by side, not by role. Partner noise
            // goes first when the agent is right, and agent noise goes first otherwise.
            if(agentIsRight){
                environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getPartnerStationaryNoise(),
                        info.getAgentStationaryNoise());
            } else {
                environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),
                        info.getFFGain(),
                        info.getFBGain(),
                        info.getAgentStationaryNoise(),
                        info.getPartnerStationaryNoise());
            }
            lorvevelBaseMsg.setMsgContent(environmentDetectionInfo);
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            updateGlobalResult(statusCode, lorvevelBaseMsg);

        }else if (getWhat == 8704){
            byte[] data = (byte[])getObject;
            LorvevelLeAudioBroadcastSource broadcastSource = genBisBroadcastSource(data);

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);
            lorvevelBaseMsg.setMsgContent(broadcastSource);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (getWhat == 8705){
            byte[] data = (byte[])getObject;
            // The group is kept and a timer is started. The later metadata notification completes
            // the group and stops that timer.
            leAudioGroup = genBisGroup(data);
            startTimerForSubGroupMetadata();

        } else if (getWhat == 8714){
            // Metadata is dropped unless a group from the earlier group notification is held. The
            // timer is stopped before the merge and callback.
            if(leAudioGroup !=null){
                stopTimerForSubGroupMetadata();
                LorvevelLeAudioMetadata[] metadatas = genMetadata((byte[])getObject);
                // Metadata entries are matched to subgroups by position, and copied only when the
                // subgroup at that position has the same index. If subGroups has fewer entries
                // than metadatas, this throws.
                for (int i = 0; i < metadatas.length; i++){
                    if(leAudioGroup.subGroups[i].index == metadatas[i].subGroupId){
                        leAudioGroup.subGroups[i].metadata = metadatas[i].metadata;
                    }
                }
                callbackPaReport();
            }
        } else if (getWhat == 8706){
            byte[] data = (byte[])getObject;

            if(leAudioGroup!=null){
                // Needs at least 8 bytes. The byte is sign-extended, so 0x80 becomes -128, not
                // 128. While a group is held, the handle is stored instead of being reported.
                bigHandle =(int) data[7];
            } else {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
                lorvevelBaseMsg.setMsgContent((int)data[7]);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        } else if (getWhat == 8707){
            byte[] data = (byte[])getObject;

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            // Needs at least 7 bytes. Sign-extended in the same way as data[7] above.
            lorvevelBaseMsg.setMsgContent((int)data[6]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (getWhat == 8713){
            byte[] data = (byte[])getObject;

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            // Any nonzero byte reports true.
            lorvevelBaseMsg.setMsgContent(data[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if(getWhat == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()){
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            lorvevelBaseMsg.setMsgContent((byte[])getObject);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    /**
     * Audio path changes are accepted and dropped.
     */
    @Override
    public void onAudioPathChanged(byte b) {

    }

    @Override
    public final void onResponseTimeout(){
        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // When timeoutResult returns true, the timeout has been handled there and no
        // STATUS_TIMEOUT is sent.
        if (timeoutResult(sdk.runningFlow, sdk.runningFlow.getFlowEnum()+"")){
            return;
        }

        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_TIMEOUT;
        LorvevelBaseMsg msg = null;
        if(sdk.runningFlow != null){
            logger4.d(logTag4, "error = onResponseTimeout: "+sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(sdk.runningFlow.getMsgID());
            msg.setMsgContent("TIMEOUT: " + sdk.runningFlow.getFlowEnum());
        }
        updateResult(statusCode, msg);
    }

    @Override
    public final void onStopped(String s) {
        logger4.d(logTag4, "function = onStopped: " + s);

        if(sdk.runningFlow == null) {
            logger4.d(logTag4, "state = mRunningFlow is null");
            return;
        }

        // When failResult returns true, the stop has been handled there and no STATUS_FAIL is
        // sent.
        if (failResult(sdk.runningFlow, s)){
            return;
        }

        LorvevelBaseMsg msg = null;

        if (sdk.runningFlow != null) {
            logger4.d(logTag4, "onStopped: "+sdk.runningFlow.getFlowEnum());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(sdk.runningFlow.getMsgID());
            msg.setMsgContent("FAIL: " + s);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public void resumeDsp(boolean isResumeOnOff, @Nullable LorvevelDeviceListener lorvevelDeviceListener){
        // Logs an error only. The listener is never called, so callers get no result.
        logger4.e(logTag4, "Not Support");
    }

    @Override
    public final void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        logger4.d(logTag4, "restoreAncUserTriggerCoef-begin");
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                lorvevelDeviceListener);
        // Only the flow type, message ID and listener are queued. No execution callback is set
        // here.
        sdk.addFlow(flowObj);
        logger4.d(logTag4, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public final void resetGestureStatus(int limit,
                                         @Nullable LorvevelDeviceListener lorvevelDeviceListener){

        HashMap<String,Object> hashmap = new HashMap<>();
        // The limit travels to the flow inside the map under the key RESET_GESTURE.
        hashmap.put("RESET_GESTURE", limit);
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS,
                hashmap,
                lorvevelDeviceListener);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void selectLeAudioBroadcastSource(
            LorvevelLeAudioBroadcastSource lorvevelBisBroadcastSource,
            @Nullable LorvevelDeviceListener lorvevelDeviceListener
    ) {
        HashMap<String,Object> hashmap = new HashMap<>();
        hashmap.put("KEY_BIS_BROADCAST_SOURCE", lorvevelBisBroadcastSource);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SELECT_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE,
                hashmap,
                lorvevelDeviceListener);
        // The execution and update callbacks are set before addFlow, so the queued flow already
        // carries them.
        flowObj.setExecution(this::doSelectLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void scanLeAudioBroadcastSource(
            int scanMode,
            @Nullable LorvevelDeviceListener lorvevelDeviceListener
    ) {
        HashMap<String,Object> hashmap = new HashMap<>();
        hashmap.put("KEY_BIS_SCAN_MODE", scanMode);

        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SCAN_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE,
                hashmap,
                lorvevelDeviceListener);
        // The execution and update callbacks are set before addFlow, so the queued flow already
        // carries them.
        flowObj.setExecution(this::doScanLeAudioBroadcastSourceFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }

    @Override
    public final void resetLeAudioBis(@Nullable LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.RESET_BIS,
                LorvevelMessageID.LEAUDIO_BIS_RESET,
                lorvevelDeviceListener);
        // The execution and update callbacks are set before addFlow, so the queued flow already
        // carries them.
        flowObj.setExecution(this::doResetLeAudioBisFlow);
        flowObj.setUpdate(this::performChangedResult);
        sdk.addFlow(flowObj);
    }
}
