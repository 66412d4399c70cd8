package com.lorvevel.libbase.RaceCommand.packet;

/**
 * Where a tracked command stands: not sent (or to be sent again), sent, answered OK, or failed.
 */
public enum PacketStatusEnum {
    NotSend,
    Sent,
    Success,
    Error
}
