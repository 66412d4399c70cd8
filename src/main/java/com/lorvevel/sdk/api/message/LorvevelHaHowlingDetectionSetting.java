/*
 * Immutable pair of an enable flag and a suppression frame size; the size is stored even when
 * detection is disabled, and its range is not checked.
 */
package com.lorvevel.sdk.api.message;

/**
 * Howling detection on or off and its suppression frame size.
 */
public class LorvevelHaHowlingDetectionSetting {
    private boolean enable;
    private int suppressionFrameSize;

    public LorvevelHaHowlingDetectionSetting(boolean enable, int suppressionFrameSize) {
        this.enable = enable;
        this.suppressionFrameSize = suppressionFrameSize;
    }

    public boolean getEnable() {
        return enable;
    }

    public int getSuppressionFrameSize() {
        return suppressionFrameSize;
    }
}
