/*
 * Read-only set of full adaptive ANC parameters: the constructor stores six bytes, the getters
 * return them unchanged, and there are no setters.
 */
package com.lorvevel.sdk.api.message;

/**
 * Full adaptive ANC settings.
 */
public class LorvevelFullAdaptiveAncInfo {
    /**
     * Every field is a signed byte, so a raw value above 127 reads back negative; for example, 200
     * reads back as -56, and a caller needing the unsigned value should use value & 0xFF.
     */
    private byte mode;
    private byte powerSavingMode;
    private byte activeRate;
    private byte passiveRate;
    private byte freezeEngineeringMode;
    private byte coefficientUpdateTime;

    public LorvevelFullAdaptiveAncInfo(byte mode, byte powerSavingMode, byte activeRate, byte passiveRate, byte freezeEngineeringMode, byte coefficientUpdateTime) {
        this.mode = mode;
        this.powerSavingMode = powerSavingMode;
        this.activeRate = activeRate;
        this.passiveRate = passiveRate;
        this.freezeEngineeringMode = freezeEngineeringMode;
        this.coefficientUpdateTime = coefficientUpdateTime;
    }

    public byte getMode() {
        return mode;
    }

    public byte getPowerSavingMode() {
        return powerSavingMode;
    }

    public byte getActiveRate() {
        return activeRate;
    }

    public byte getPassiveRate() {
        return passiveRate;
    }

    public byte getFreezeEngineeringMode() {
        return freezeEngineeringMode;
    }

    public byte getCoefficientUpdateTime() {
        return coefficientUpdateTime;
    }
}
