package com.lorvevel.liblinker.constant;

/**
 * Queue a scheduled Tx item joins in TxScheduler.
 */
public enum TxSchedulePriority {
    High,
    Middle,
    Low
}
