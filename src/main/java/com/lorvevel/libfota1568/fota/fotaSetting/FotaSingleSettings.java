package com.lorvevel.libfota1568.fota.fotaSetting;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;

/**
 * Settings of a single-device update. programSlidingWindow is how many write commands go out
 * before the first reply; programInterval is the pause in ms before each send.
 */
public class FotaSingleSettings {
    public int batteryThreshold = 50;
    public FotaModeId fotaMode = FotaModeId.Active;
    public int pageCountOfWriteFlashCmd = 2;
    public int programInterval = 0;
    public int programSlidingWindow = 4;
}
