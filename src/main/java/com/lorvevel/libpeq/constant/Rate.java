/*
 * Maps sample-rate codes 0 to 9 to enum constants, and each constant to its rate in hertz. The
 * static block fills a code-to-constant table when the enum is initialized. valueOf(short) then
 * returns the constant for a code, for example 2 gives R48, and returns null for a code that has
 * no constant.
 */
package com.lorvevel.libpeq.constant;

import java.util.HashMap;
import java.util.Map;

public enum Rate {
    R32((short) 0x0),
    R441((short) 0x01),
    R48((short) 0x02),
    R16((short) 0x03),
    R8((short) 0x04),
    R882((short) 0x05),
    R96((short) 0x06),
    R24 ((short) 0x07),
    R50 ((short) 0x08),
    R192 ((short) 0x09);

    /**
     * This raw map is keyed by the boxed Short code, so lookups must pass a short, as
     * valueOf(short) does; an int key would box to Integer and never match.
     */
    private static Map sMap = new HashMap<>();
    static {
        for (Rate rate : Rate.values()) {
            sMap.put(rate.value, rate);
        }
    }

    public static Rate valueOf(short value) {
        return (Rate) sMap.get(value);
    }

    private short value;

    Rate(short value) {
        this.value = value;
    }

    /**
     * Every constant has its own case, for example R441 gives 44100 and R882 gives 88200, so the
     * final return of 0 is not reached for any existing constant.
     */
    public int getSampleRateValue() {
        switch (this) {
            case R32:
                return 32000;
            case R441:
                return 44100;
            case R48:
                return 48000;
            case R16:
                return 16000;
            case R8:
                return 8000;
            case R882:
                return 88200;
            case R96:
                return 96000;
            case R24:
                return 24000;
            case R50:
                return 50000;
            case R192:
                return 192000;
        }
        return 0;
    }

    public short getValue() {
        return value;
    }
}
