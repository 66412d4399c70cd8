package com.lorvevel.libfota1562.constant;

/** What a two-earbud update does next, as the queried states decide. */
public enum FotaDualActionEnum {
    UNKNOWN,
    StartFota,
    TwsCommit,
    Reset,
    Cancel,
    RestoreNewFileSystem,
    FotaComplete
}
