package com.lorvevel.libfota1568.fota.statemachine;

/**
 * The link library's hierarchical state machine, under the name this package's machines use.
 */
public class StateMachine extends com.lorvevel.liblinker.statemachine.StateMachine {
    protected StateMachine(String name) {
        super(name);
    }
}
