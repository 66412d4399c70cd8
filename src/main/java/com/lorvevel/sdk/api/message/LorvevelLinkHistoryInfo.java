/*
 * Wraps a list of device status entries. The getter returns the same list object given to the
 * constructor, so changes made through either reference are shared.
 */
package com.lorvevel.sdk.api.message;

import java.util.List;

/**
 * The devices the earbuds were linked with.
 */
public class LorvevelLinkHistoryInfo {
    private List<LorvevelLinkDeviceStatus> deviceStatusList;

    public LorvevelLinkHistoryInfo(List<LorvevelLinkDeviceStatus> deviceStatusList) {
        this.deviceStatusList = deviceStatusList;
    }

    public List<LorvevelLinkDeviceStatus> getDeviceStatusList() {
        return deviceStatusList;
    }
}
