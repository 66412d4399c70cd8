package com.lorvevel.libfota1568.fota.statemachine;

/**
 * The link library's state, under the name this package's machines use.
 */
public class State extends com.lorvevel.liblinker.statemachine.State {
}
