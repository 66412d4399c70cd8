/*
 * Declares the device queries a common control offers (chip settings, device role, device type and
 * Nvdm version), each accepting a listener that may be null, plus access to its common manager.
 */
package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

public interface CommonControl extends LorvevelBaseControl {

    void getChipSettings(@Nullable LorvevelDeviceListener listener);
    void getDeviceRole(@Nullable LorvevelDeviceListener listener);
    void getDeviceType(@Nullable LorvevelDeviceListener listener);
    void getNvdmVersion(@Nullable LorvevelDeviceListener listener);

    LorvevelCommonMgr getLorvevelCommonMgr();
}
