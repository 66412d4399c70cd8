package com.lorvevel.libfota1568.fota.actionEnum;

/**
 * The next step of a single-device update, picked from the queried FOTA state.
 */
public enum SingleActionEnum {
    UNKNOWN,
    StartFota,
    Commit,
    RestoreNewFileSystem
}
