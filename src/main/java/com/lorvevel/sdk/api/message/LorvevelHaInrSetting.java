/*
 * Immutable INR setting with three values per side, set once by the six-argument constructor and
 * read through getters; the two sides never share fields.
 */
package com.lorvevel.sdk.api.message;

/**
 * Hearing aid INR of each side: on or off, sensitivity and intensity.
 */
public class LorvevelHaInrSetting {
    private boolean leftInrOnOff;
    /**
     * Sensitivity and intensity are stored as given, with no range check.
     */
    private int leftInrSensitivity;
    private int leftInrIntensity;
    private boolean rightInrOnOff;
    private int rightInrSensitivity;
    private int rightInrIntensity;

    /**
     * Arguments run left on/off, sensitivity and intensity, then the same three for the right;
     * sensitivity and intensity are both ints, so swapping them compiles without error.
     */
    public LorvevelHaInrSetting(boolean leftInrOnOff, int leftInrSensitivity, int leftInrIntensity, boolean rightInrOnOff, int rightInrSensitivity, int rightInrIntensity) {
        this.leftInrOnOff = leftInrOnOff;
        this.leftInrSensitivity = leftInrSensitivity;
        this.leftInrIntensity = leftInrIntensity;
        this.rightInrOnOff = rightInrOnOff;
        this.rightInrSensitivity = rightInrSensitivity;
        this.rightInrIntensity = rightInrIntensity;
    }

    public boolean getLeftInrOnOff() {
        return leftInrOnOff;
    }

    public int getLeftInrSensitivity() {
        return leftInrSensitivity;
    }

    public int getLeftInrIntensity() {
        return leftInrIntensity;
    }

    public boolean getRightInrOnOff() {
        return rightInrOnOff;
    }

    public int getRightInrSensitivity() {
        return rightInrSensitivity;
    }

    public int getRightInrIntensity() {
        return rightInrIntensity;
    }
}
