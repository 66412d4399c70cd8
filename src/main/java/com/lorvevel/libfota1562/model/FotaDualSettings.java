/*
 * Holds the battery threshold and the next action for a two-device update, starting at 50 and
 * UNKNOWN.
 */
package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;

/** Settings of a two-device update. */
public class FotaDualSettings {
    public int batteryThreshold = 50;
    public FotaDualActionEnum actionEnum = FotaDualActionEnum.UNKNOWN;
}
