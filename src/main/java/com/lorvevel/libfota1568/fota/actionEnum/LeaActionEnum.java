package com.lorvevel.libfota1568.fota.actionEnum;

/**
 * Steps of an LE audio update, reported by the manager to its state machine.
 */
public enum LeaActionEnum {
    Initialize,
    AgentQuery,
    AgentFota,
    AgentDisconnect,
    AgentReconnect,
    PartnerConnect,
    CheckConnectedRolePass,
    PartnerQuery,
    PartnerFota,
    PartnerDisconnect,
    Commit,
    Finish
}
