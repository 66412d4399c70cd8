package com.lorvevel.sdk.api.message;

/**
 * Beamforming on or off, and its mode control on or off.
 */
public class LorvevelBeamformingSetting {
    private boolean beamformingOnOff;
    private boolean beamformingModeControlOnOff;

    public LorvevelBeamformingSetting(boolean beamformingOnOff, boolean beamformingModeControlOnOff) {
        this.beamformingOnOff = beamformingOnOff;
        this.beamformingModeControlOnOff = beamformingModeControlOnOff;
    }

    public boolean getBeamformingOnOff() {
        return beamformingOnOff;
    }

    public boolean getbeamformingModeControlOnOff() {
        return beamformingModeControlOnOff;
    }
}
