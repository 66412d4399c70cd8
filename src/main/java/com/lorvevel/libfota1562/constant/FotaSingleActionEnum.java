package com.lorvevel.libfota1562.constant;

/** What a single-device update does next, as the queried state decides. */
public enum FotaSingleActionEnum {
    UNKNOWN,
    StartFota,
    Commit,
    Reset,
    Cancel,
    RestoreNewFileSystem,
    FotaComplete
}
