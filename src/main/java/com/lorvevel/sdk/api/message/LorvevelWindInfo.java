/*
 * Pairs a wind speed, held as a double, with a byte wind level. Both are set only in the
 * constructor.
 */
package com.lorvevel.sdk.api.message;

/**
 * Wind detection: wind speed and level.
 */
public class LorvevelWindInfo {
    private double windSpeed;
    private byte windLevel;

    public LorvevelWindInfo(double windSpeed, byte windLevel) {
        this.windSpeed = windSpeed;
        this.windLevel = windLevel;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public byte getWindLevel() {
        return windLevel;
    }
}
