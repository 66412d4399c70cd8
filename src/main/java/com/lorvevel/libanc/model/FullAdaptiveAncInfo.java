/*
 * Bundles six byte settings for full adaptive ANC that are set only through one of four
 * constructors and read back through getters. Each constructor takes a different subset of the
 * settings. Any field a constructor does not assign keeps Java's default of 0, so a getter returns
 * 0 both for an explicit 0 and for a value never supplied.
 */
package com.lorvevel.libanc.model;

public class FullAdaptiveAncInfo {
    private byte mMode;
    private byte mPowerSavingMode;
    private byte mActiveRate;
    private byte mPassiveRate;
    private byte mEngineeringMode;
    private byte mCoefUpdateTime;

    public FullAdaptiveAncInfo(byte mode, byte powerSavingMode, byte activeRate,
                               byte passiveRate, byte engineeringMode, byte coefUpdateTime) {
        this.mMode = mode;
        this.mPowerSavingMode = powerSavingMode;
        this.mActiveRate = activeRate;
        this.mPassiveRate = passiveRate;
        this.mEngineeringMode = engineeringMode;
        this.mCoefUpdateTime = coefUpdateTime;
    }

    /**
     * Assigns 0 to the engineering mode explicitly, which is the same value the field would get by
     * default.
     */
    public FullAdaptiveAncInfo(byte mode, byte powerSavingMode, byte activeRate,
                               byte passiveRate, byte coefUpdateTime) {
        this.mMode = mode;
        this.mPowerSavingMode = powerSavingMode;
        this.mActiveRate = activeRate;
        this.mPassiveRate = passiveRate;
        this.mEngineeringMode = 0;
        this.mCoefUpdateTime = coefUpdateTime;
    }

    /**
     * The power saving mode and the active and passive rates are left at 0.
     */
    public FullAdaptiveAncInfo(byte mode, byte engineeringMode, byte coefUpdateTime) {
        this.mMode = mode;
        this.mEngineeringMode = engineeringMode;
        this.mCoefUpdateTime = coefUpdateTime;
    }

    /**
     * Only the mode and the coefficient update time are set, so the other four getters return 0.
     */
    public FullAdaptiveAncInfo(byte mode, byte coefUpdateTime) {
        this.mMode = mode;
        this.mCoefUpdateTime = coefUpdateTime;
    }

    public final byte getActiveRate() {
        return mActiveRate;
    }

    public final byte getCoefficientUpdateTime() {
        return mCoefUpdateTime;
    }

    public final byte getFreezeEngineeringMode() {
        return mEngineeringMode;
    }

    public final byte getMode() {
        return mMode;
    }

    public final byte getPassiveRate() {
        return mPassiveRate;
    }

    public final byte getPowerSavingMode() {
        return mPowerSavingMode;
    }
}
