package com.lorvevel.sdk.api.control;

import androidx.annotation.Nullable;

import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;

/**
 * The EQ control: reads the EQ settings, sets, replaces and resets one category.
 */
public interface PEQControl extends LorvevelBaseControl {

    LorvevelPeqMgr getLorvevelPeqMgr();

    void getAllEQSettings(@Nullable LorvevelDeviceListener listener);

    void getRunningEQSetting(@Nullable LorvevelDeviceListener listener);

    void setEQSetting(int categoryId, LorvevelEQPayload eqPayload, boolean saveOrNot, @Nullable LorvevelDeviceListener listener);

    void replaceEQSetting(int categoryFrom, int categoryTo, @Nullable LorvevelDeviceListener listener);

    void resetEQSetting(int presetIndex, @Nullable LorvevelDeviceListener listener);
}
