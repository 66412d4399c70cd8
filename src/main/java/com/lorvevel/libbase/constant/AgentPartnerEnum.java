package com.lorvevel.libbase.constant;

/**
 * Which earbud a command is for: the agent (linked to the phone), its partner, or both. The id is
 * the role byte sent in commands.
 */
public enum AgentPartnerEnum {
    AGENT((byte) 0),
    PARTNER((byte) 1),
    BOTH((byte) 2);

    private final byte mId;

    AgentPartnerEnum(byte id) {
        mId = id;
    }

    public final byte getId() {
        return mId;
    }
}
