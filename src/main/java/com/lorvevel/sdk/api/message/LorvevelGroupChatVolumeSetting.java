package com.lorvevel.sdk.api.message;

/**
 * Group chat volume of one direction: mute state and level; maxVolLevel is the highest level.
 */
public class LorvevelGroupChatVolumeSetting {
    private byte direction;
    private byte muteState;
    private byte volumeLevel;

    public LorvevelGroupChatVolumeSetting(byte direction, byte muteState, byte volumeLevel) {
        this.direction = direction;
        this.muteState = muteState;
        this.volumeLevel = volumeLevel;
    }

    public byte getDirection() {
        return direction;
    }

    public byte getMuteState() {
        return muteState;
    }

    public byte getVolumeLevel() {
        return volumeLevel;
    }

    public byte maxVolLevel;
}
