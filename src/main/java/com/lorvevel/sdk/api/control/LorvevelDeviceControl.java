package com.lorvevel.sdk.api.control;

import androidx.annotation.Nullable;

import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfo;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;

import java.util.List;

public interface LorvevelDeviceControl extends LorvevelBaseControl {

    /**
     * Get the device's information.
     * <p>
     * Use this function to get the device's basic information. You can set {@link LorvevelDeviceListener} to receive the event,
     * handle the responses, and get the SDK returns.
     * <p>
     * This is an asynchronous function and does not do any actions on your UI thread.
     *
     * @param listener to handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 <p>
     *                 For example,
     *                 <pre>
     *                         {@code
     *
     *                          mDeviceAgent.getDeviceInfo(getDeviceInfoListener);
     *
     *                          public LorvevelDeviceListener getDeviceInfoListener = (task, key, result) -> {
     *                             switch (key) {
     *                                 case JSON_STRING:
     *                                     String infoJson = (String) result;
     *                                     Log.d(tag, "Device info " + infoJson);
     *                                 break;
     *                             }
     *                         };
     *                         }
     *                 <pre/>
     */
    void getDeviceInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the device's battery information.
     * <p>
     * Use this function to get the device's battery information. You can set a listener to receive SDK's event,
     * handle the responses, and get SDK returns.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getBatteryInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the TWS connection status.
     * <p>
     * Use this function to check whether the device's TWS connection is available or not.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getTwsConnectStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * To enable the link to the device.
     * <p>
     * Use this function to invoke the device's link function and create the link with the device.
     * The result will return via your callback.
     *
     * @param byteArray link data
     * @param length
     *                 length of byteArray
     * @param listener (Optional)
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setDeviceLink(byte[] byteArray, int length, @Nullable LorvevelDeviceListener listener);

    /**
     * Set the device's name.
     *
     * @param name     device name to be set
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setDeviceName(String name, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device's auto power off status.
     * <p>
     * Use this function to check whether the device is auto power off enable or not.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getAutoPowerOffStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set device's auto power off status.
     * <p>
     * Use this function to enable or disable the device's auto power off.
     * <p>
     * This is an asynchronous function.
     *
     * @param status   auto power off status
     *                 <p>
     *                 byte or integer
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setAutoPowerOffStatus(int status, @Nullable LorvevelDeviceListener listener);

    /**
     * Send a custom command to the connected device.
     *
     * @param cmdSet   LorvevelCmdSettings object to hold command data.
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void sendCustomCommand(LorvevelCmdSettings cmdSet, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the link history from the device.
     * <p>
     * Use this function to get the device's connection history.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getLinkHistory(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the DynamicLR status.
     * <p>
     * Use this function to get the DynamicLR status.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getDynamicLRStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * To enable or disable the DynamicLR.
     * <p>
     * Use this function to enable or disable the DynamicLR.
     * <p>
     * This is an asynchronous function.
     *
     * @param mode     DynamicLR mode
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setDynamicLRStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the sealing status of the device.
     * <p>
     * Use this function to get the device's sealing status.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getSealingStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set the touch status.
     * <p>
     * Use this function to enable or disable the device's touch function.
     * <p>
     * This is an asynchronous function.
     *
     * @param mode     touch status
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setTouchStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the sealing status of the device with music.
     * <p>
     * Use this function to get the device's sealing status with music.
     * <p>
     * This is an asynchronous function.
     *
     * @param musicName name of the music to play
     * @param listener  (Optional)
     *                  <p>
     *                  (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getSealingStatusWithMusic(String musicName, @Nullable LorvevelDeviceListener listener);

    /**
     * Get adaptive eq out-of-ear detection status.
     *
     * <p>Use this function to check whether a device out-of-ear detection is enabled for
     * Adaptive Equalizer function or not.</p>
     *
     * <p>This is an asynchronous function.</p>
     *
     * @param listener to handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set adaptive eq out-of-ear detection status.
     *
     * <p>Use this function to enable or disable a device out-of-ear detection for Adaptive Equalizer
     * function.</p>
     *
     * @param mode     out-of-ear detection status
     * @param listener to handle the responses and get SDK returns.
     * @see #getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener)
     */
    void setAdaptiveEqOutOfEarDetectionStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get adaptive eq detection status.
     *
     * <p>Use this function to get adaptive eq detection status.</p>
     *
     * <p>This is an asynchronous function.</p>
     *
     * @param listener to handle the responses and get SDK returns.
     */
    void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set adaptive eq detection status.
     *
     * <p>Use this function to set adaptive eq detection status.</p>
     *
     * @param mode     adaptive eq detection status
     * @param listener to handle the responses and get SDK returns.
     */
    void setAdaptiveEqDetectionStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get adaptive eq suspend update status.
     *
     * <p>This is an asynchronous function.</p>
     *
     * @param listener to handle the responses and get SDK returns.
     */
    void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set adaptive eq suspended update status.
     *
     * @param status   adaptive eq suspended update status
     * @param listener to handle the responses and get SDK returns.
     * @see #getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener)
     */
    void setAdaptiveEqSuspendedUpdateStatus(int status, @Nullable LorvevelDeviceListener listener);

    /**
     * Get adaptive eq detection runtime status.
     *
     * <p>Use this function to get adaptive eq detection runtime status.</p>
     *
     * <p>This is an asynchronous function.</p>
     *
     * @param listener to handle the responses and get SDK returns.
     */
    void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Get device adaptive EQ information.
     *
     * <p>Use this function to get adaptive eq information.</p>
     *
     * <p>This is an asynchronous function.</p>
     *
     * @param listener to handle the responses and get SDK returns.
     */
    void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get DL hearing compensation DRC switch setting.
     * <p>
     * This is an asynchronous function.
     */
    void getDlHearingCompensationDrcSwitchSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Set DL hearing compensation DRC switch setting.
     * <p>
     * This is an asynchronous function.
     *
     * @param drcSwitchSetting {@link LorvevelDlhcDrcSwitchSetting} value to be set.
     * @param listener         (Optional)
     */
    void setDlHearingCompensationDrcSwitchSetting(LorvevelDlhcDrcSwitchSetting drcSwitchSetting, @Nullable LorvevelDeviceListener listener);

    /**
     * Get DL hearing compensation DRC level setting.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     */
    void getDlHearingCompensationDrcLevelSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Set DL hearing compensation DRC level setting.
     * <p>
     * This is an asynchronous function.
     *
     * @param drcLevelSetting {@link LorvevelDlhcDrcLevelSetting} value to be set.
     * @param listener        (Optional)
     */
    void setDlHearingCompensationDrcLevelSetting(LorvevelDlhcDrcLevelSetting drcLevelSetting, @Nullable LorvevelDeviceListener listener);

    /**
     * Get sound event info setting
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     */
    void getSoundEventInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get sound event detection status setting
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     */
    void getSoundEventDetectionStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set sound event detection status setting
     * <p>
     * This is an asynchronous function.
     *
     * @param status   value to be set
     * @param listener (Optional)
     */
    void setSoundEventDetectionStatus(int status, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device's anc settings.
     *
     * @param listener to handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 <p>
     *                 For example,
     *                 <pre>
     *                         {@code
     *
     *                          mDeviceAgent.getAncSetting(getAncSettingListener);
     *
     *                          public LorvevelDeviceListener getAncSettingListener = (task, key, result) -> {
     *                             switch (key) {
     *                                 case JSON_STRING:
     *                                     LorvevelAncSettings ancSettings = (LorvevelAncSettings) result;
     *                                 break;
     *                             }
     *                         };
     *                         }
     *                 <pre/>
     */
    void getAncSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Set device's anc settings.
     * <p>
     * Use this function to set device's anc settings by {@link LorvevelAncSettings}.
     *
     * @param settings        LorvevelAncSettings object to hold anc settings data.
     * @param isPhoneInitiate boolean to distinguish phone initiate or not.
     * @param listener        (Optional)
     *                        <p>
     *                        (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setAncSetting(LorvevelAncSettings settings, boolean isPhoneInitiate, @Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable anc in-ear detection on device.
     *
     * @param status   anc in-ear detection status.
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setAncPtInEarDetection(int status, @Nullable LorvevelDeviceListener listener);

    /**
     * start Anc User Trigger
     * <p>
     * Use this function to Start Anc User Trigger.
     *
     * @param settings {@link LorvevelAncUserTriggerSettings} object to hold the trigger settings.
     * @param listener (Optional)
     */
    void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener);

    /**
     * update Anc User Trigger Coef
     * <p>
     * Use this function to update Anc User Trigger Coef.
     *
     * @param settings {@link LorvevelAncUserTriggerSettings} object to hold the trigger settings.
     * @param listener (Optional)
     */
    void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, @Nullable LorvevelDeviceListener listener);

    /**
     * restore Anc User Trigger Coef
     * <p>
     * Use this function to restore Anc User Trigger Coef.
     *
     * @param listener (Optional)
     */
    void restoreAncUserTriggerCoef(@Nullable LorvevelDeviceListener listener);

    /**
     * stop Anc User Trigger
     * <p>
     * Use this function to stop Anc User Trigger.
     *
     * @param listener (Optional)
     */
    void stopAncUserTrigger(@Nullable LorvevelDeviceListener listener);

    /**
     * Get Sidetone State.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 </p>
     */
    void getSidetoneState(@Nullable LorvevelDeviceListener listener);

    /**
     * Set Sidetone State.
     *
     * @param info     sidetone parameters object.
     *                 <p>
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 </p>
     */
    void setSidetoneState(@Nullable LorvevelSidetoneInfo info, @Nullable LorvevelDeviceListener listener);
     /**
     * Get le audio stream bis state setting.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener {@link LorvevelDeviceListener}
     */
    void getLeAudioBisState(@Nullable LorvevelDeviceListener listener);

    /*
     * Scan for LE audio broadcast sources.
    */
    void scanLeAudioBroadcastSource(int period, @Nullable LorvevelDeviceListener listener);

    /**
     * Selects a broadcast source by passing an LorvevelLeAudioBroadcastSource object rather than an
     * index or address. It follows the same pattern as the rest of the interface: it returns
     * nothing, and any outcome is reported only through the optional listener.
     */
    void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource broadcastSource, @Nullable LorvevelDeviceListener listener);

    /**
     * Unlike setDeviceLink, this takes no separate length argument, so the array's own length is
     * the only size information the call receives. Size the array to exactly the bytes intended
     * for the broadcast code.
     */
    void setLeAudioBroadcastCode(byte[] data, @Nullable LorvevelDeviceListener listener);

    /**
     * This overload picks the subgroup by int index. A call with a literal null as the first
     * argument cannot match it, because an int cannot be null, so Java resolves that call to the
     * LorvevelLeAudioSubGroup overload below. A boxed Integer argument is unboxed to reach this
     * overload, and a null Integer throws NullPointerException before the call starts.
     */
    void playLeAudioBisSubGroup(int index, @Nullable LorvevelDeviceListener listener);

    /**
     * This overload picks the subgroup by LorvevelLeAudioSubGroup object. A null first argument
     * resolves here rather than to the index overload above. Changing either parameter type can
     * silently redirect existing call sites to the other overload.
     */
    void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subgroup, @Nullable LorvevelDeviceListener listener);

    /**
     * Stop and reset are separate requests with identical signatures that take only the optional
     * listener. Swapping one for the other still compiles, so check call sites by name.
     */
    void stopLeAudioBis(@Nullable LorvevelDeviceListener listener);

    /**
     * Like stopLeAudioBis, this takes nothing but the optional listener, and its outcome is
     * reported only through that listener.
     */
    void resetLeAudioBis(@Nullable LorvevelDeviceListener listener);

    /**
     * Get device's group chat switch status.
     *
     * @param listener (Optional)
     */
    void getGroupChatSwitchStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable group chat function on device.
     *
     * @param status   device's group chat status.
     * @param listener (Optional)
     */
    void setGroupChatSwitchStatus(int status, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device's group chat list info.
     *
     * @param listener (Optional)
     */
    void getGroupChatListInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get device's group chat capability info.
     *
     * @param listener (Optional)
     */
    void checkGroupChatCapability(@Nullable LorvevelDeviceListener listener);

    /**
     * Get device's group chat context info.
     *
     * @param group_id The group ID of the chat
     * @param listener (Optional)
     */
    void getGroupChatContextInfo(int group_id, @Nullable LorvevelDeviceListener listener);

    /**
     * Set device's group chat info active switch status.
     * <p>
     * Use this function to activate specific group info.
     *
     * @param groupId        The ID of the group to be set as active.
     * @param switchStatus   group chat info switch status
     * @param listener       (Optional)
     */
    void setGroupChatInfoActiveSwitchStatus(int groupId, int switchStatus, @Nullable LorvevelDeviceListener listener);

    /**
     * Create group chat info.
     *
     * @param groupId  The ID of the group
     * @param info     {@link LorvevelGroupChatContextInfo} value of the group.
     * @param listener (Optional)
     */
    void createGroupChatInfo(int groupId, LorvevelGroupChatContextInfo info, @Nullable LorvevelDeviceListener listener);

    /**
     * Join group chat info.
     *
     * @param groupId   The ID of the group
     * @param info      {@link LorvevelGroupChatContextInfoEncryptedData} value of the group
     * @param deviceMac device address
     * @param listener  (Optional)
     */
    void joinGroupChatInfo(int groupId, LorvevelGroupChatContextInfoEncryptedData info, byte[] deviceMac, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device's group chat volume control setting.
     *
     * @param listener (Optional)
     */
    void getGroupChatVolumeControlSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Set device's group chat volume control setting.
     *
     * @param settings {@link LorvevelGroupChatVolumeSetting} list to hold setting data.
     * @param listener (Optional)
     */
    void setGroupChatVolumeControlSetting(List<LorvevelGroupChatVolumeSetting> settings, @Nullable LorvevelDeviceListener listener);

    /**
     * Delete group chat info.
     *
     * @param group_id The group ID of the chat
     * @param listener (Optional)
     */
    void deleteGroupChatInfo(int group_id, @Nullable LorvevelDeviceListener listener);

    /**
     * Get pairing mode state.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 </p>
     */
    void getPairingModeState(@Nullable LorvevelDeviceListener listener);

    /**
     * Set pairing mode state.
     *
     * @param rwsState Target state value
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     *                 </p>
     */
    void setPairingModeState(int rwsState, @Nullable LorvevelDeviceListener listener);

    /**
     * Get share mode state.
     *
     * @param listener (Optional)
     */
    void getShareModeState(@Nullable LorvevelDeviceListener listener);

    /**
     * Set share mode.
     *
     * @param rwsState Set target state
     * @param listener (Optional) return result
     */
    void setShareMode(byte rwsState, @Nullable LorvevelDeviceListener listener);

    /**
     * Get nv key data.
     *
     * @param flash
     *                 <p>
     *                 boolean : true or false
     * @param nvkeyId  NV key ID
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getNvkeyInfo(boolean flash, short nvkeyId, @Nullable LorvevelDeviceListener listener);

    /**
     * Set nv key data.
     *
     * @param nvkeyinfo nv key info to be written
     * @param listener  (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setNvkeyInfo(LorvevelNvkeyInfo nvkeyinfo, @Nullable LorvevelDeviceListener listener);


    /**
     * Suspend DSP.
     * <p>
     * This is an asynchronous function.
     *
     * @param isPhoneInitiated boolean to distinguish phone initiate or not.
     * @param listener         handle the responses and get SDK returns.
     *                         <p>
     *                         (UUID task, LorvevelDeviceKey key, Object value)
     */
    void suspendDsp(boolean isPhoneInitiated, @Nullable LorvevelDeviceListener listener);

    /**
     * Resume DSP.
     * <p>
     * This is an asynchronous function.
     *
     * @param isPhoneInitiated boolean to distinguish phone initiate or not.
     * @param listener         handle the responses and get SDK returns.
     *                         <p>
     *                         (UUID task, LorvevelDeviceKey key, Object value)
     */
    void resumeDsp(boolean isPhoneInitiated, @Nullable LorvevelDeviceListener listener);

    /**
     * Get running OTA information.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getRunningOTAInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Get Lorvevel device wind info.
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getWindInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable wind detection on device.
     *
     * @param mode     wind detection status
     * @param listener handle the responses and get SDK returns.
     * @see #getWindDetectionStatus
     */
    void setWindDetectionStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get wind detection configuration of device.
     *
     * @param listener
     * @see #setWindDetectionStatus
     */
    void getWindDetectionStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable environment detection on device.
     *
     * @param mode     environment detection status
     * @param listener handle the responses and get SDK returns.
     * @see #getEnvironmentDetectionStatus
     */
    void setEnvironmentDetectionStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get environment detection configuration of device.
     *
     * @param listener
     * @see #setEnvironmentDetectionStatus
     */
    void getEnvironmentDetectionStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Get Lorvevel device environment info.
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getEnvironmentDetectionInfo(@Nullable LorvevelDeviceListener listener);

    /**
     * Set pure anc gain to device.
     *
     * @param gain     anc gain value
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setPureAncGain(double gain, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device audio feature capability.
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getAudioFeatureCapability(@Nullable LorvevelDeviceListener listener);

    /**
     * get device smart switch status.<br>
     * This function is used to get current status of smart switch mode.<br>
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getSmartSwitchStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * set device smart switch status.<br>
     * This function is used to set status of smart switch mode.<br>
     *
     * @param mode     smart switch status
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setSmartSwitchStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * get device game mic volume.<br>
     * This function is used to get current volume of game mic mode.<br>
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getGameMicVolume(@Nullable LorvevelDeviceListener listener);

    /**
     * set device game mic volume.<br>
     * This function is used to set current volume of game mic mode.<br>
     *
     * @param volume   game mic volume to be set
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setGameMicVolume(int volume, @Nullable LorvevelDeviceListener listener);

    /**
     * get device game chat mix ratio.<br>
     * This function is used to get current ratio of Game & Chat Mix mode.<br>
     *
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getGameChatMixRatio(@Nullable LorvevelDeviceListener listener);

    /**
     * set device game chat mix ratio.<br>
     * This function is used to set current ratio of Game & Chat Mix mode.<br>
     *
     * @param ratio    game chat mix ratio to be set
     * @param listener handle the responses and get SDK returns.
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setGameChatMixRatio(int ratio, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device gesture status.
     * <p>
     * Use this function to get gesture status of device.
     * <p>
     * This is an asynchronous function.
     *
     * @param side     Gesture side.
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, LorvevelGestureSettings value)
     */
    void getGestureStatus(int side, @Nullable LorvevelDeviceListener listener);

    /**
     * Reset device gesture status.
     * <p>
     * Use this function to reset gesture status of device.
     * <p>
     * This is an asynchronous function.
     *
     * @param side     Gesture side.
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, LorvevelGestureSettings value)
     */
    void resetGestureStatus(int side, @Nullable LorvevelDeviceListener listener);

    /**
     * Set device gesture status.
     * <p>
     * Use this function to set gesture status of device.
     * <p>
     * This is an asynchronous function.
     *
     * @param settings {@link LorvevelGestureSettings} list
     */
    void setGestureStatus(List<LorvevelGestureSettings> settings, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device dynamicLR gesture status.
     * <p>
     * This is an asynchronous function.
     *
     * @param side     Gesture side.
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, LorvevelGestureSettings value)
     */
    void getDynamicLRGestureStatus(int side, @Nullable LorvevelDeviceListener listener);

    /**
     * Set device dynamicLR gesture status.
     * <p>
     * This is an asynchronous function.
     *
     * @param settings {@link LorvevelGestureSettings} list
     */
    void setDynamicLRGestureStatus(List<LorvevelGestureSettings> settings, @Nullable LorvevelDeviceListener listener);

    /**
     * Get device multi-AI status.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getMultiAIStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set device multi-AI status.
     * <p>
     * This is an asynchronous function.
     *
     * @param mode     multi-AI mode
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setMultiAIStatus(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Set ear canal compensation information.
     * <p>
     * This is an asynchronous function.
     *
     * @param deviceControlInfo {@link com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo}
     * @param listener          (Optional)
     *                          <p>
     *                          (UUID task, LorvevelDeviceKey key, Object value)
     */
    void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo deviceControlInfo, @Nullable LorvevelDeviceListener listener);

    /**
     * Get ear canal compensation status.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     *                 <p>
     *                 (UUID task, LorvevelDeviceKey key, Object value)
     */
    void getEarCanalCompensationStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Get Auto Play/Pause status.
     *
     * @param listener
     */
    void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable Auto Play/Pause status.
     *
     * @param enable
     * @param listener (Optional)
     */
    void setAutoPlayPauseStatus(boolean enable, @Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable device's find my buds function.
     *
     * @param status   find my buds status
     * @param mode     find my buds mode
     * @param listener (Optional)
     */
    void setFindMyBuds(int status, int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * get device's find my buds status.
     *
     * @param listener (Optional)
     */
    void getFindMyBuds(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the touch status.
     *
     * @param listener (Optional)
     */
    void getTouchStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the status about advance passthrough flow.
     * <p>
     *
     * @param listener (Optional)
     */
    void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set the status about advance passthrough flow.
     * <p>
     *
     * @param listener (Optional)
     */
    void setAdvancedPassthroughStatus(int debugType, @Nullable LorvevelDeviceListener listener);

    /**
     * Get conversation denoising settings.
     *
     * @param listener
     */
    void getConversationDenoisingSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Set conversation denoising switch on.
     *
     * @param listener (Optional)
     */
    void setConversationDenoisingSwitchOn(@Nullable LorvevelDeviceListener listener);

    /**
     * set conversation denoising eq mode.
     * <p>
     *
     * @param mode     eq mode
     * @param listener (Optional)
     */
    void setConversationDenoisingEqMode(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * set conversation denoising NR offset.
     * <p>
     *
     * @param mode     NR offset
     * @param listener (Optional)
     */
    void setConversationDenoisingNrOffset(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * set conversation denoising passthrough gain level.
     * <p>
     *
     * @param mode     gain level
     * @param listener (Optional)
     */
    void setConversationDenoisingPtGainLevel(int mode, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the full-adaptive anc status.
     * <p>
     * This is an asynchronous function.
     *
     * @param listener (Optional)
     */
    void getFullAdaptiveAncStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Enable or disable the device's full-adaptive anc status.
     *
     * @param switchStatus   device's full-adaptive anc status.
     * @param deviceInfo     LorvevelFullAdaptiveAncInfo type
     *                       <p>
     * @param listener       (Optional)
     */
    void setFullAdaptiveAncStatus(int switchStatus, LorvevelFullAdaptiveAncInfo deviceInfo, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the full-adaptive anc performance score.
     * <p>
     * This is an asynchronous function.
     *
     * @param length   int performance index length
     * @param listener (Optional)
     */
    void getFullAdaptiveAncPerformance(int length, @Nullable LorvevelDeviceListener listener);

    /**
     * This is the one member of the interface that hands back a value directly instead of through
     * a listener. It takes no arguments and returns the LorvevelMgrInterface object itself.
     */
    LorvevelMgrInterface getLorvevelMmiMgr();
}
