package com.lorvevel.sdk;
import android.media.MediaPlayer;
import androidx.annotation.RequiresApi;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Device control for the 158x chip family. It turns MMI and ANC callbacks into results for
 * whichever flow is running in sdk.runningFlow. Callbacks that arrive with no running flow are
 * logged and dropped.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelMmiListener158x, LorvevelAncListener {
    private Timer mTimerForSubGroupMetadata;
    private TimerTask mTimerTaskForSubGroupMetadata;
    public volatile byte currentMode;
    public String logTag5 = "AB158xDeviceControl";
    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    //AlertMusic
    public MediaPlayer mediaPlayer = null;
    public volatile int deviceChannel;
    public volatile int behavior;
    public volatile boolean isLeftRole;
    public volatile boolean partnerExisting;
    public int dlhcMaxCount;
    public LorvevelAncSettings ancSettings;
    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    public LorvevelSDK sdk;
    public LorvevelDevice agentDevice;
    public LorvevelDevice partnerDevice;
    public LorvevelMmiMgr158x mmiMgr;

    public class TimerTaskForSubGroupMetadata extends TimerTask{
        private TimerTaskForSubGroupMetadata() {}

        @Override
        public void run() {
            AB158xDeviceControl.onSubGroupMetadataTimeout(AB158xDeviceControl.this);
        }
    }

    private void performChangedCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The global listener is told before the flow's own listener. A flow without a
                // listener only reaches the global one.
                onGlobalChanged(status, lorvevelBaseMsg);
                logger5.d(logTag5, "state = updateOnChanged: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null) flowObj.getListener().onChanged(status, lorvevelBaseMsg);
            }
        });
        thread.start();
    }

    private void performChangedResult(final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        logger5.d(logTag5, "function = performChangedResult");
        logger5.d(logTag5, "result = " + new Gson().toJson(lorvevelBaseMsg));
        try{
            // Try the lock at once first, then wait up to 3000 ms for it. The running flow is read
            // while the lock is held so that a concurrent flow change cannot swap it mid-read.
            if(sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)){
                final FlowObj flowObj = sdk.runningFlow;
                if(flowObj != null){
                    // The listeners run on a new thread, so they neither block the caller nor run
                    // while flowLock is held.
                    performChangedCallbackByThread(flowObj, status, lorvevelBaseMsg);
                }
            }
        }catch (Exception e){
            logger5.e(e);
        }finally {
            sdk.flowLock.unlock();
        }
        // The next queued flow is started after the lock is released, even when no flow was
        // running to receive the result.
        sdk.runNextFlow();
    }

    private void performReadCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onGlobalRead(status, lorvevelBaseMsg);
                logger5.d(logTag5, "state = updateOnRead: " + flowObj.getFlowEnum());
                if(flowObj.getListener() != null) flowObj.getListener().onRead(status, lorvevelBaseMsg);
            }
        });
        thread.start();
    }

    private void performReadResult(final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        logger5.d(logTag5, "function = performReadResult");
        logger5.d(logTag5, "result = " + new Gson().toJson(lorvevelBaseMsg));
        try{
            // Same locking rule as performChangedResult: an immediate try, then a wait of at most
            // 3000 ms.
            if(sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000, TimeUnit.MILLISECONDS)){
                final FlowObj flowObj = sdk.runningFlow;
                if(flowObj != null){
                    performReadCallbackByThread(flowObj, status, lorvevelBaseMsg);
                }
            }
        }catch (Exception e){
            logger5.e(e);
        }finally {
            sdk.flowLock.unlock();
        }
        sdk.runNextFlow();
    }

    public final boolean performCancelResult(FlowObj flowObj, String hint) {
        // The hint is reported with a "CANCEL: " prefix, so "timeout" becomes "CANCEL: timeout".
        return performResult(flowObj, LorvevelStatusCode.STATUS_CANCEL, "CANCEL: " + hint);
    }

    private void playMusic(final String filePath) {
        // Preparing and starting the player blocks, so it is done off the calling thread. Failures
        // are only logged and are not reported to any flow.
        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = 26)
            @Override
            public void run() {
                try {
                    // A player that is still playing is stopped and released before a new one
                    // takes its place.
                    if(mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    logger5.e(e);
                }
            }
        });

        thread.start();
    }

    private void startTimerForSubGroupMetadata(){
        // Any pending timeout is cancelled first, so at most one sub-group metadata timer is
        // pending at a time.
        stopTimerForSubGroupMetadata();
        mTimerForSubGroupMetadata  = new Timer();
        mTimerTaskForSubGroupMetadata = new TimerTaskForSubGroupMetadata();
        // One-shot timeout. If it is not stopped within 500 ms, onSubGroupMetadataTimeout runs on
        // the Timer's own thread.
        mTimerForSubGroupMetadata.schedule(mTimerTaskForSubGroupMetadata, 500);
    }

    private void stopPlayMusic() {
        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = 26)
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        logger5.d(logTag5, "state = Music for sealing status is playing: " + mediaPlayer.isPlaying());
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        logger5.d(logTag5, "state = stop music for sealing status");
                    }
                } catch (Exception e) {
                    logger5.e(e);
                }
            }
        });

        thread.start();
    }


    private void stopTimerForSubGroupMetadata(){
        // Does nothing when no timer or task is set. Both references are cleared so the next start
        // creates fresh ones.
        if(mTimerForSubGroupMetadata != null){
            mTimerForSubGroupMetadata.cancel();
            mTimerForSubGroupMetadata = null;
        }
        if(mTimerTaskForSubGroupMetadata != null){
            mTimerTaskForSubGroupMetadata.cancel();
            mTimerTaskForSubGroupMetadata = null;
        }
    }


    /**
     * Elements must be LorvevelGestureSettings, or the cast throws ClassCastException. Order is
     * kept, and an empty input gives an empty list.
     */
    public final List ConvertToGestureInfo(List gestureSettings){
        List<LorvevelGestureInfo> list = new ArrayList<>();
        for(int i=0;i<gestureSettings.size();i++){
            list.add(new LorvevelGestureInfo(((LorvevelGestureSettings)gestureSettings.get(i)).getGestureId(),((LorvevelGestureSettings)gestureSettings.get(i)).getActionId()));
        }
        return list;
    }
    /**
     * Reverse of ConvertToGestureInfo. Elements must be LorvevelGestureInfo.
     */
    public final List ConvertToGestureSettings(List gestureSettings){
        List<LorvevelGestureSettings> list = new ArrayList<>();
        for(int i=0;i<gestureSettings.size();i++){
            list.add(new LorvevelGestureSettings(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId(),((LorvevelGestureInfo)gestureSettings.get(i)).getActionId()));
        }
        return list;
    }
    /**
     * The left role accepts only even gesture IDs and the right role only odd ones. For example,
     * ID 4 passes on the left and ID 5 on the right. An empty list always returns true.
     */
    public final boolean IsSetGestureToExistChannel(List gestureSettings){
        if(isLeftRole == true){
            for(int i = 0; i< gestureSettings.size(); i++){
                if(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId() % 2 == 1){
                    return false;
                }
            }
            return true;
        }else{
            for(int i = 0; i< gestureSettings.size(); i++){
                if(((LorvevelGestureInfo)gestureSettings.get(i)).getGestureId() % 2 == 0){
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public final void OnAncTurnOff(byte ancMode) {
        logger5.d(logTag5, "OnAncTurnOff");

        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        // The flow must carry ANC_PASSTHRU_FILTER as an Integer, or this line throws. A result is
        // reported only when the value is 0, and it uses the cached ancSettings.
        if(((Integer) tReqFlow.getParameter().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            List<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);
            LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancSettingsList);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);

        }
    }
    @Override
    public final void OnAncTurnOn(byte ancMode) {
        logger5.d(logTag5, "OnAncTurnOn");
        FlowObj tReqFlow = sdk.runningFlow;
        // Flows are matched in order: restore, then update, then ear canal compensation. Each of
        // these reports a result and returns.
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF){
            LorvevelAncUserTriggerSettings status = new LorvevelAncUserTriggerSettings();
            // Status 1 marks a restore. The update branch below reports status 0 together with the
            // offsets and coefficients taken from its flow parameters.
            status.setStatus(1);
            status.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        tReqFlow = sdk.runningFlow;
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF){
            LorvevelAncUserTriggerSettings status = new LorvevelAncUserTriggerSettings();
            status.setStatus(0);
            status.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);
            // These parameters must be present with the cast types, or the cast throws.
            status.setLeftAncOffset((int)sdk.runningFlow.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
            status.setRightAncOffset((int)sdk.runningFlow.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
            status.setLeftAncData((byte[])sdk.runningFlow.getParameter().get("LEFT_USER_TRIGGER_COEF"));
            status.setRightAncData((byte[])sdk.runningFlow.getParameter().get("RIGHT_USER_TRIGGER_COEF"));
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

            msg.setMsgContent(status);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }
        tReqFlow = sdk.runningFlow;
        if(tReqFlow != null && tReqFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            int filter = -1;
            // The compensation filter is used only when the on/off flag is exactly 1. Any other
            // value falls back to the default filter.
            if(earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                filter = earCanalCompensationInfo.getEarCanalCompensationFilter();
            }else{
                filter = earCanalCompensationInfo.getDefaultFilter();
            }
            earCanalCompensationInfo.setFilter(filter);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;

        } else{
            // currentMode is recorded only when none of the three flows above is running,
            // including when no flow is running at all.
            currentMode = ancMode;
            if( sdk.runningFlow == null){
                logger5.d(logTag5, "state = mRunningFlow is null");
                return;
            }
        }



    }

    @Override
    public final void OnPassThrough(byte filterIndex) {
        // The mode is recorded before the flow check, so it updates even when no flow is running.
        currentMode = filterIndex;
        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void OnFindMeState(byte state) {
        logger5.d(logTag5, "function = OnFindMeState");

        FlowObj tReqFlow = sdk.runningFlow;
        if(tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void OnBattery(byte role, byte batteryLevel) {
        logger5.d(logTag5, "function = OnBattery: "+"role: "+role+"; "+"level: "+batteryLevel);
        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }
        // The result is reported once no further battery level is expected:
        // from the agent when there is no partner, or from the partner.
        boolean isRunningFlow = false;
        // Any role other than agent or partner never completes the flow.
        if( role == AgentPartnerEnum.AGENT.getId()){
            isRunningFlow = !sdk.runningFlow.isPartnerExisting();
        } else if( role == AgentPartnerEnum.PARTNER.getId()){
            isRunningFlow = true;
        }else{
            isRunningFlow = false;
        }

        if (role == AgentPartnerEnum.AGENT.getId()) {
            agentDevice.setBatteryInfo(batteryLevel);
            if(isRunningFlow){
                // When no partner exists, its level is set to -1 so the reported pair is complete.
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            // Every non-agent role, unknown ones included, is stored as the partner level.
            partnerDevice.setBatteryInfo(batteryLevel);
        }

        if(isRunningFlow == true) {


            FlowObj runningFlow = sdk.runningFlow;

            // Only a GET_BATTERY_INFO flow gets a result. Levels received during other flows are
            // just stored.
            if (runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO) {

                // Update Result
                LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
                lorvevelBatteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
                lorvevelBatteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

                LorvevelBaseMsg tResultMsg = new LorvevelBaseMsg();
                tResultMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                tResultMsg.setMsgContent(lorvevelBatteryInfo);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, tResultMsg);
            }
        }

    }

    @Override
    public final void OnRespSuccess(String moduleName) {

        FlowObj tReqFlow = sdk.runningFlow;
        if( tReqFlow == null){
            logger5.d(logTag5, "state = mRunningFlow is null");
            return;
        }

        // Stages are identified by their simple class names, so renaming a stage class breaks this
        // matching.
        final String tFindMeStr = MmiStageFindMe.class.getSimpleName();
        final String tClassDeviceNameStr =  MmiStageSetClassicDeviceName.class.getSimpleName();
        final String tClassDeviceNameRelayStr = MmiStageSetClassicDeviceNameRelay.class.getSimpleName();
        final String tWriteNvStr = MmiStage_WriteNV.class.getSimpleName();
        if (moduleName.equals(tFindMeStr) ) {

            logger5.d(logTag5, "state = OnRespSuccess - MmiStageFindMe");

            LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();
            FlowObj runningFlow = sdk.runningFlow;
            if (runningFlow != null) {
                // The flow must carry DEVICE_CHANNEL and BEHAVIOR as integers. They are also kept
                // in the deviceChannel and behavior fields.
                deviceChannel = (int) runningFlow.getParameter().get("DEVICE_CHANNEL");
                behavior = (int) sdk.runningFlow.getParameter().get("BEHAVIOR");
                lorvevelMyBudsInfo.setTargetDeviceChannel(deviceChannel);
                lorvevelMyBudsInfo.setBehavior(behavior);
            }

            LorvevelMyBudsMsg lorvevelMyBudsMsg = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMyBudsMsg);
            return;
        }else if(!partnerExisting && moduleName.equals(tClassDeviceNameStr)){

            logger5.d(logTag5, "state = OnRespSuccess - SetClassicDeviceName");

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowObj runningFlow = sdk.runningFlow;
            if( runningFlow != null){
                lorvevelBaseMsg.setMsgContent((String) runningFlow.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }else if(partnerExisting && moduleName.equals(tClassDeviceNameRelayStr)){

            logger5.d(logTag5, "state = OnRespSuccess - SetClassicDeviceNameRelay");

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowObj runningFlow = sdk.runningFlow;
            if( runningFlow != null){
                lorvevelBaseMsg.setMsgContent((String) runningFlow.getParameter().get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }else if(moduleName.equals(tWriteNvStr)){

            logger5.d(logTag5, "state = OnRespSuccess - MmiStage_WriteNV");

            FlowObj runningFlow = sdk.runningFlow;
            // A NV write finishes the flow only for SET_ANC_SETTINGS, which reports the cached
            // ancSettings.
            if(runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                List<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
                ancSettingsList.add(ancSettings);
                LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(ancSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
            }

            return;
        }
    }

    public final void doGetConversationDenoisingSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetConversationDenoisingSettingFlow-begin");
        doGetConversationDenoisingSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetConversationDenoisingSettingFlow-end");
    }

    public final void doGetDlHearingCompensationDrcLevelSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcLevelSettingFlow-begin");
        // Reset to -1 before the max count is queried again, so a value from an earlier run is not
        // reused. The max count command is issued before the level command.
        dlhcMaxCount = -1;
        doGetDlHearingCompensationDrcLevelMaxCountCmd(flowObj);
        doGetDlHearingCompensationDrcLevelSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcLevelSettingFlow-end");
    }

    public final void doGetDlHearingCompensationDrcSwitchSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcSwitchSettingFlow-begin");
        doGetDlHearingCompensationDrcSwitchSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetDlHearingCompensationDrcSwitchSettingFlow-end");
    }

    public final void doGetGroupChatVolumeControlSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doGetGroupChatVolumeControlSettingFlow-begin");
        // Downlink is requested before uplink.
        doGetGroupChatDownlinkVolumeControlSettingCmd(flowObj);
        doGetGroupChatUplinkVolumeControlSettingCmd(flowObj);
        logger5.d(logTag5, "function = doGetGroupChatVolumeControlSettingFlow-end");
    }

    public final void doSetDlHearingCompensationDrcLevelSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcLevelSettingFlow-begin");
        doSetDlHearingCompensationDrcLevelSettingCmd(flowObj,
                (LorvevelDlhcDrcLevelSetting) flowObj.getParameter().get("KEY_DL_COMPENSATION_DRC_LEVEL_SETTING"));
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcLevelSettingFlow-end");
    }

    public final void doSetDlHearingCompensationDrcSwitchSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcSwitchSettingFlow-begin");
        doSetDlHearingCompensationDrcSwitchSettingCmd(flowObj,
                (LorvevelDlhcDrcSwitchSetting) flowObj.getParameter().get("KEY_DL_COMPENSATION_DRC_SWITCH_SETTING"));
        logger5.d(logTag5, "function = doSetDlHearingCompensationDrcSwitchSettingFlow-end");
    }

    public final void doSetGroupChatVolumeControlSettingFlow(final FlowObj flowObj) {
        logger5.d(logTag5, "function = doSetGroupChatVolumeControlSettingFlow-begin");
        // The list must be present and hold at least one setting; an empty list throws at get(0).
        List settings = (List) flowObj.getParameter().get("KEY_GROUP_CHAT_VOLUME_CONTROL");
        // The second setting, if given, is sent first; the first one always last.
        if (settings.size() >= 2) {
            doSetGroupChatVolumeControlSettingCmd(flowObj, (LorvevelGroupChatVolumeSetting) settings.get(1), false);
        }
        // The flag is true only on this call, which is always the last command sent.
        doSetGroupChatVolumeControlSettingCmd(flowObj, (LorvevelGroupChatVolumeSetting) settings.get(0), true);
        logger5.d(logTag5, "function = doSetGroupChatVolumeControlSettingFlow-end");
    }
}
