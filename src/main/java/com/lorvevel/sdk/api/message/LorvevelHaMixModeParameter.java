package com.lorvevel.sdk.api.message;

import com.lorvevel.libha.model.HaMixModeParameter;

/**
 * One mix mode (A2DP, SCO or VP): on or off, and of each side DRC and MFA on or off and gain; the
 * hearing aid library's mix mode parameter under the SDK's name.
 */
public class LorvevelHaMixModeParameter extends HaMixModeParameter {

    public LorvevelHaMixModeParameter(boolean onOff, boolean leftDrcOnOff, boolean leftMfaOnOff, int leftGain, boolean rightDrcOnOff, boolean rightMfaOnOff, int rightGain) {
        super(onOff, leftDrcOnOff, leftMfaOnOff, leftGain, rightDrcOnOff, rightMfaOnOff, rightGain);
    }
}
