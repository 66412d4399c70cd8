package com.lorvevel.sdk.api.message;

/**
 * Find my buds: the behaviour and the channel of the target earbud.
 */
public class LorvevelMyBudsInfo {
    private int behavior;
    private int targetDeviceChannel;

    public LorvevelMyBudsInfo() {
    }

    public int getBehavior() {
        return behavior;
    }

    public int getTargetDeviceChannel() {
        return targetDeviceChannel;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setTargetDeviceChannel(int targetDeviceChannel) {
        this.targetDeviceChannel = targetDeviceChannel;
    }
}
