package com.lorvevel.sdk.api.control;

import androidx.annotation.Nullable;

import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.sdk.api.message.LorvevelBeamformingSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAEASetting;
import com.lorvevel.sdk.api.message.LorvevelHaAfcSetting;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCoarseUserEQInfo;
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaInrSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMixModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaMpoAdjustmentSetting;
import com.lorvevel.sdk.api.message.LorvevelHaPuretoneSetting;
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting;
import com.lorvevel.sdk.api.message.LorvevelHaStatus;
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelVividPtGainTable;

public interface HAControl extends LorvevelBaseControl {

    /**
     * Returns the LorvevelHaMgr object directly, with no listener involved.
     */
    LorvevelHaMgr getLorvevelHaMgr();

    /**
     * The switch is an int rather than a boolean, so any int compiles. The same holds for every
     * onOff and status parameter in this interface.
     */
    void setHearThroughSwitchOnOff(int onOff,@Nullable LorvevelDeviceListener listener);

    void getHearThroughSwitchOnOff(@Nullable LorvevelDeviceListener listener);

    /**
     * Takes an LorvevelHaStatus, the same type that setHearingTuningModeStatus accepts. An object
     * built for one compiles when passed to the other.
     */
    void setMuteStatus(LorvevelHaStatus cmdSet, @Nullable LorvevelDeviceListener listener);

    /**
     * LorvevelHaVolumeLevelSetting is also the parameter of setSidetoneVolumeLevelSetting. Confirm
     * which of the two a call site means, because both accept the same object.
     */
    void setVolumeLevelSetting(LorvevelHaVolumeLevelSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getVolumeLevelSetting(@Nullable LorvevelDeviceListener listener);

    void setHearThroughMode(int hearthroughMode,@Nullable LorvevelDeviceListener listener);

    void getHearThroughMode(@Nullable LorvevelDeviceListener listener);

    void setPuretoneGenerator(LorvevelHaPuretoneSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getPuretoneGenerator(@Nullable LorvevelDeviceListener listener);

    /**
     * Shares LorvevelHaSpecificModeSetting with setSidetoneSpecificModeSetting, so the type alone
     * does not say which target a setting is for.
     */
    void setSpecificModeSetting(LorvevelHaSpecificModeSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    /**
     * The int here is a side. The sidetone counterpart, getSidetoneSpecificModeSetting, takes a
     * mode index instead, so the same int means different things in the two calls.
     */
    void getSpecificModeSetting(int side,@Nullable LorvevelDeviceListener listener);

    /**
     * The int here is a mode index, not a side as in getSpecificModeSetting.
     */
    void getSpecificModeName(int modeIndex,@Nullable LorvevelDeviceListener listener);

    /**
     * There is no matching setter. Audiogram data is passed in only through
     * calculateHearingAidCompensation, as LorvevelHaAudiogramInfo.
     */
    void getAudiogramInfo(@Nullable LorvevelDeviceListener listener);

    void getMixModeSetting(@Nullable LorvevelDeviceListener listener);

    void setMixModeSetting(LorvevelHaMixModeSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getInrSetting(@Nullable LorvevelDeviceListener listener);

    void setInrSetting(LorvevelHaInrSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getAfcSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * LorvevelHaAfcSetting is also the parameter of setSidetoneAfcSetting. This one is separate from
     * setVividPtAfcSetting, which takes an int.
     */
    void setAfcSetting(LorvevelHaAfcSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    /**
     * Takes LorvevelHaCompensationInfo. calculateHearingAidCompensation below takes
     * LorvevelHaAudiogramInfo instead, so the two calls do not accept each other's input.
     */
    void saveHearingAidCompensation(LorvevelHaCompensationInfo cmdSet, @Nullable LorvevelDeviceListener listener);

    void calculateHearingAidCompensation(LorvevelHaAudiogramInfo haAudiogramInfo, @Nullable LorvevelDeviceListener listener);

    /**
     * LorvevelBeamformingSetting is shared with setSidetoneBeamformingSetting.
     */
    void setBeamformingSetting(LorvevelBeamformingSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getBeamformingSetting(@Nullable LorvevelDeviceListener listener);

    void setSidetoneSwitchOnOff(int onOff,@Nullable LorvevelDeviceListener listener);

    void getSidetoneSwitchOnOff(@Nullable LorvevelDeviceListener listener);

    void setSidetoneVolumeLevelSetting(LorvevelHaVolumeLevelSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getSidetoneVolumeLevelSetting(@Nullable LorvevelDeviceListener listener);

    void setWnrOnOff(int onOff,@Nullable LorvevelDeviceListener listener);

    void getWnrOnOff(@Nullable LorvevelDeviceListener listener);

    void setSidetoneBeamformingSetting(LorvevelBeamformingSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getSidetoneBeamformingSetting(@Nullable LorvevelDeviceListener listener);

    void setSidetoneWnrOnOff(int onOff,@Nullable LorvevelDeviceListener listener);

    void getSidetoneWnrOnOff(@Nullable LorvevelDeviceListener listener);

    void setSidetoneAfcSetting(LorvevelHaAfcSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getSidetoneAfcSetting(@Nullable LorvevelDeviceListener listener);

    void setInearDetectionOnOff(int onOff,@Nullable LorvevelDeviceListener listener);

    void getInearDetectionOnOff(@Nullable LorvevelDeviceListener listener);

    void setAEASetting(LorvevelHaAEASetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getAEASetting(@Nullable LorvevelDeviceListener listener);

    /**
     * This can only be read through this interface, because it has no setter.
     */
    void getSpeakerRefTable(@Nullable LorvevelDeviceListener listener);

    void setHowlingDetectionSetting(LorvevelHaHowlingDetectionSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    void getHowlingDetectionSetting(@Nullable LorvevelDeviceListener listener);

    //set HA Test Mode
    void setHearingTestModeSwitchOnOff(int onOff, @Nullable LorvevelDeviceListener listener);

    //get HA Test Mode
    void getHearingTestModeSwitchOnOff(@Nullable LorvevelDeviceListener listener);


    /**
     * This is a separate request from setHearingTestModeSwitchOnOff above. Both take a single int,
     * so using the wrong one still compiles.
     */
    void setTestModeStatus(int status, @Nullable LorvevelDeviceListener listener);
    /**
     * Get the test mode status
     * @param listener (Optional) use to handle the Callback return result
     */
    void getTestModeStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Get the HA user EQ setting
     * @param listener (Optional) use to handle the Callback return result
     */
    void getHaUserEQSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Pairs with getHaUserEQSetting. It is separate from setHaCoarseUserEQInfo, which takes
     * LorvevelHaCoarseUserEQInfo.
     */
    void setHaUserEQSetting(LorvevelHaUserEQSetting settings, @Nullable LorvevelDeviceListener listener);

    /**
     * Restore the hearing aid setting
     * @param predefine setting to restore
     * @param listener (Optional) use to handle the Callback return result
     */
    void restoreHearingAidSetting(int predefine, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the hearing tuning mode status
     * @param listener (Optional) use to handle the Callback return result
     */
    void getHearingTuningModeStatus(@Nullable LorvevelDeviceListener listener);

    /**
     * Set the hearing tuning mode status
     * @param status {@link LorvevelHaStatus}
     * @param listener use to handle the Callback return result
     */
    void setHearingTuningModeStatus(LorvevelHaStatus status, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the running specific mode setting
     * @param listener use to handle the Callback return result
     */
    void getRunningSpecificModeSetting(@Nullable LorvevelDeviceListener listener);

    /**
     * Restore the sidetone setting
     * @param predefine setting to restore
     * @param listener use to handle the Callback return result
     */
    void restoreSidetoneSetting(int predefine, @Nullable LorvevelDeviceListener listener);

    /**
     * Get the runtime SidetoneSpecificModeSetting
     * @param listener use to handle the Callback return result
     */
    void getSidetoneRunningSpecificModeSetting(@Nullable LorvevelDeviceListener listener);

    /*
     * Get the pre-defined SidetoneSpecificModeSetting by specific mode
     * @param index specific mode index
     * @param listener use to handle the Callback return result
     */
    void getSidetoneSpecificModeSetting(int index, @Nullable LorvevelDeviceListener listener);

    /*
     * Set the SidetoneSpecificModeSetting to device
     * @param {@link LorvevelHaSpecificModeSetting}
     * @param listener use to handle the Callback return result
     */
    void setSidetoneSpecificModeSetting(LorvevelHaSpecificModeSetting cmdSet, @Nullable LorvevelDeviceListener listener);

    /**
     * Get MicControlChannel mode
     * @param listener (Optional) use to handle the Callback return result
     */
    void getHaMicControlChannel(@Nullable LorvevelDeviceListener listener);

    /**
     * Set MicControlChannel to device
     * @param chnl mic control channel
     * @param listener (Optional) use to handle the Callback return result
     */
    void setHaMicControlChannel(int chnl, @Nullable LorvevelDeviceListener listener);
    /**
     * Despite the Setting name, the value is a single int status, not a setting object.
     */
    void setVividPtLdnrSetting(int status, @Nullable LorvevelDeviceListener listener);
    void getVividPtLdnrSetting(@Nullable LorvevelDeviceListener listener);
    /**
     * Takes an int status, unlike setAfcSetting and setSidetoneAfcSetting, which take
     * LorvevelHaAfcSetting.
     */
    void setVividPtAfcSetting(int status, @Nullable LorvevelDeviceListener listener);
    void getVividPtAfcSetting(@Nullable LorvevelDeviceListener listener);
    void setVividPtGainTable(LorvevelVividPtGainTable setting, @Nullable LorvevelDeviceListener listener);
    void getVividPtGainTable(@Nullable LorvevelDeviceListener listener);
    /**
     * This count can only be read; there is no setter for it here.
     */
    void getVividPtGainTableMaxCount(@Nullable LorvevelDeviceListener listener);
    /**
     * The parameter is named onOff although the method sets a mode, and as an int it accepts any
     * value.
     */
    void setVividPtMode(int onOff, @Nullable LorvevelDeviceListener listener);
    void getVividPtMode(@Nullable LorvevelDeviceListener listener);

    void getMpoAdjustment(@Nullable LorvevelDeviceListener listener);
    void setMpoAdjustment(LorvevelHaMpoAdjustmentSetting setting, @Nullable LorvevelDeviceListener listener);

    /**
     * Takes no listener and returns void, so nothing about this call is reported through
     * LorvevelDeviceListener. The two arrays are separate parameters, and their lengths are not tied
     * together by the signature.
     */
    void setHaEQUtilsFreqs(double[] userEqCenterFreqs, double[] perFreqCompensateFactors);
    /**
     * Returns its result directly as an int[][] instead of through a listener, so the result is
     * available as soon as the call returns.
     */
    int[][] calculateHlcWithFakePrescription(int[] channel1, double[] fittingGainsUnique);
    /**
     * Returns the byte[] directly with no listener. Its two int[] inputs are separate parameters
     * whose lengths the signature does not relate.
     */
    byte[] transformHlcToNvKeyData(int[] thrEarL2CH, int[] thrEarR2CH);
    /**
     * This returns to the listener pattern: the outcome is reported only through the optional
     * listener, unlike the three calls above it.
     */
    void setHaCoarseUserEQInfo(LorvevelHaCoarseUserEQInfo eq, @Nullable LorvevelDeviceListener listener);
    void getHaCoarseUserEQInfo(@Nullable LorvevelDeviceListener listener);
}
