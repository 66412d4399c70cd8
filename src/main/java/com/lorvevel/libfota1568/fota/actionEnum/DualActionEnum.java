package com.lorvevel.libfota1568.fota.actionEnum;

/**
 * The next step of an agent and partner update, picked from both queried FOTA states.
 */
public enum DualActionEnum {
    UNKNOWN,
    StartFota,
    RoleSwitch,
    TwsCommit,
    RestoreNewFileSystem
}
