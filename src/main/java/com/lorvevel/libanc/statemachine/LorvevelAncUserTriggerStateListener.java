package com.lorvevel.libanc.statemachine;

import com.lorvevel.libanc.model.AncUserTriggerSettings;

/**
 * Progress and result of LorvevelAncUserTriggerStateMachine.
 */
public interface LorvevelAncUserTriggerStateListener {
    /**
     * The step now running, one of the machine's STEP_ strings.
     */
    void onStateUpdate(String stateStr);

    void onResultUpdate(AncUserTriggerSettings result);
}
