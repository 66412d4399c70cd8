/*
 * Names the step of an update that an error or notice is about. Listeners get the ordinal, so
 * adding or reordering constants changes the numbers they see.
 */
package com.lorvevel.libfota155x.constant;

/** The stage an error or notice is about; listeners receive the ordinal. */
public enum FotaStageEnum {
    /**
     * Ordinal 0, then None is 1, and so on in declaration order.
     */
    Unknown,
    None,
    Cancel,
    CheckIntegrity,
    GetAgentClientVersion,
    GetLeLinkStatus,
    GetModelName,
    SetLeConnectionParam,
    Start,
    TwsActiveFotaPreparation,
    WriteState,
    QueryState,
    StartTranscation,
    GetEraseStatus,
    ComparePartition,
    ErasePartition,
    WriteFlash,
    Commit,
    CheckAgentChannel,
    GetAvaDst,
    TwsQueryPartition,
    TwsQueryState,
    TwsStartTranscation,
    TwsWriteState,
    TwsGetEraseStatus,
    TwsComparePartition,
    TwsErasePartition,
    RoleSwitch,
    TwsCommit
}
