/*
 * Immutable record of one environment-detection reading: a level, an FF gain and an FB gain as
 * doubles, and stationary noise levels for the agent and partner earbuds. All values are fixed at
 * construction and only read back through getters.
 */
package com.lorvevel.libanc.model;

/**
 * Environment detection information
 */
public class EnvironmentDetectionInfo {

    private int mLevel;
    private double mFFGain;
    private double mFBGain;
    // Stationary noise level on the agent earbud
    private int mAgentStationaryNoise;
    // Stationary noise level on the partner earbud
    private int mPartnerStationaryNoise;

    /**
     * The mFFInput and mFBInput arguments become the FF and FB gains. No range or unit check is
     * made on any argument.
     */
    public EnvironmentDetectionInfo(int mLevel, double mFFInput, double mFBInput,
                                    int mAgentStatNoiseLvl, int mPartnerStatNoiseLvl) {
        this.mLevel = mLevel;
        this.mFFGain = mFFInput;
        this.mFBGain = mFBInput;
        this.mAgentStationaryNoise = mAgentStatNoiseLvl;
        this.mPartnerStationaryNoise = mPartnerStatNoiseLvl;
    }

    public final int getAgentStationaryNoise() {
        return mAgentStationaryNoise;
    }

    public final double getFBGain() {
        return mFBGain;
    }

    public final double getFFGain() {
        return mFFGain;
    }

    public final int getLevel() {
        return mLevel;
    }

    public final int getPartnerStationaryNoise() {
        return mPartnerStationaryNoise;
    }
}
