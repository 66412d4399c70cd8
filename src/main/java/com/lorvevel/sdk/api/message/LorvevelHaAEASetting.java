package com.lorvevel.sdk.api.message;

/**
 * Hearing aid AEA: on or off, its noise reduction on or off and level, and the detection period.
 */
public class LorvevelHaAEASetting {
    private boolean aeaOnOff;
    private boolean aeaNrOnOff;
    private int aeaNrLevel;
    private int aeaDetectionPeriod;

    public LorvevelHaAEASetting(boolean aeaOnOff, boolean aeaNrOnOff, int aeaNrLevel, int aeaDetectionPeriod) {
        this.aeaOnOff = aeaOnOff;
        this.aeaNrOnOff = aeaNrOnOff;
        this.aeaNrLevel = aeaNrLevel;
        this.aeaDetectionPeriod = aeaDetectionPeriod;
    }

    public boolean getAeaOnOff() {
        return aeaOnOff;
    }

    public boolean getAeaNrOnOff() {
        return aeaNrOnOff;
    }

    public int getAeaNrLevel() {
        return aeaNrLevel;
    }

    public int getAeaDetectionPeriod() {
        return aeaDetectionPeriod;
    }
}
