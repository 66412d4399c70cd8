package com.lorvevel.libfota155x.constant;

/** What a two-earbud update does next, as the queried states decide. */
public enum FotaDualActionEnum {
    UNKNOWN,
    StartFota,
    RoleSwitch,
    TwsCommit,
    FotaComplete
}
