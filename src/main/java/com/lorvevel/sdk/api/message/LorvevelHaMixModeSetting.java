/*
 * Immutable group of three mix mode parameters, one each for A2DP, SCO and VP, which the
 * constructor takes in that order.
 */
package com.lorvevel.sdk.api.message;

/**
 * The A2DP, SCO and VP mix modes.
 */
public class LorvevelHaMixModeSetting {
    private LorvevelHaMixModeParameter a2dpParam;
    private LorvevelHaMixModeParameter scoParam;
    private LorvevelHaMixModeParameter vpParam;

    /**
     * Stored by reference without null checks, so a mode passed as null comes back as null from
     * its getter.
     */
    public LorvevelHaMixModeSetting(LorvevelHaMixModeParameter a2dpParam, LorvevelHaMixModeParameter scoParam, LorvevelHaMixModeParameter vpParam) {
        this.a2dpParam = a2dpParam;
        this.scoParam = scoParam;
        this.vpParam = vpParam;
    }

    public LorvevelHaMixModeParameter getA2dpParam() {
        return a2dpParam;
    }

    public LorvevelHaMixModeParameter getScoParam() {
        return scoParam;
    }

    public LorvevelHaMixModeParameter getVpParam() {
        return vpParam;
    }
}
