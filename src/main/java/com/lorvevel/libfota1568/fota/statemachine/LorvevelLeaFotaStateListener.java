package com.lorvevel.libfota1568.fota.statemachine;

import com.lorvevel.libfota1568.fota.actionEnum.LeaActionEnum;

/**
 * Tells the LE audio state machine which step the manager has finished.
 */
public interface LorvevelLeaFotaStateListener {
    void onStateUpdate(LeaActionEnum action);
}
