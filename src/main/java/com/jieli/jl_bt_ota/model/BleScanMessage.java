package com.jieli.jl_bt_ota.model;

/**
 * 扫描到的设备广播信息, handed through OnBtAssistantCallback.onDiscovery.
 */
public class BleScanMessage {
}
