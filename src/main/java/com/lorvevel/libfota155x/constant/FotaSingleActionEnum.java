package com.lorvevel.libfota155x.constant;

/** What a single-device update does next, as the queried state decides. */
public enum FotaSingleActionEnum {
    UNKNOWN,
    StartFota,
    Commit,
    FotaComplete
}
