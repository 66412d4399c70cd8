/*
 * Holds the battery threshold and the next action for a single-device update, starting at 50 and
 * UNKNOWN.
 */
package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;

/** Settings of a single-device update. */
public class FotaSingleSettings {
    public int batteryThreshold = 50;
    public FotaSingleActionEnum actionEnum = FotaSingleActionEnum.UNKNOWN;
}
