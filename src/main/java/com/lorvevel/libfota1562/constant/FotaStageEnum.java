package com.lorvevel.libfota1562.constant;

/** The stage an error or notice is about; listeners receive the ordinal. */
public enum FotaStageEnum {
    Unknown,
    None,
    GetBatery,
    GetRofsVersion,
    QueryState,
    Start,
    ErasePartition,
    WriteFlash,
    TwsErasePartition,
    TwsWriteFlash,
    ComparePartition,
    CheckIntegrity,
    Commit,
    Reset
}
