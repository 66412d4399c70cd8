package com.lorvevel.sdk.api.message;

/**
 * Downlink hearing compensation DRC on or off on each side.
 */
public class LorvevelDlhcDrcSwitchSetting {
    private byte leftOnOff;
    private byte rightOnOff;

    public LorvevelDlhcDrcSwitchSetting(byte leftOnOff, byte rightOnOff) {
        this.leftOnOff = leftOnOff;
        this.rightOnOff = rightOnOff;
    }

    public byte getLeftOnOff() {
        return leftOnOff;
    }

    public byte getRightOnOff() {
        return rightOnOff;
    }
}
