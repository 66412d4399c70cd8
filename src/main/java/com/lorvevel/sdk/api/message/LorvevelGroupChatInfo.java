/*
 * Immutable record of one group chat entry, filled through an eleven-argument constructor and read
 * through getters; there are no setters.
 */
package com.lorvevel.sdk.api.message;

/**
 * One group chat the device knows.
 */
public class LorvevelGroupChatInfo {
    /**
     * role, groupIndex, packed, state, maxSpeaker and addressType are signed bytes, so raw values
     * above 127 read back negative, for example 255 as -1; mask with & 0xFF to get the unsigned
     * value.
     */
    private byte role;
    private byte groupIndex;
    private byte packed;
    private byte state;
    private int localGcid;
    private int gchGcid;
    private byte maxSpeaker;
    private byte addressType;
    /**
     * The three arrays are stored by reference without length checks, so their sizes are whatever
     * the caller passed.
     */
    private byte[] address;
    private byte[] reserved;
    private byte[] groupName;

    /**
     * Eleven positional arguments, several of them the same byte type, so a swapped order compiles
     * without error.
     */
    public LorvevelGroupChatInfo(byte role, byte groupIndex, byte packed, byte state, int localGcid, int gchGcid, byte maxSpeaker, byte addressType, byte[] address, byte[] reserved, byte[] groupName) {
        this.role = role;
        this.groupIndex = groupIndex;
        this.packed = packed;
        this.state = state;
        this.localGcid = localGcid;
        this.gchGcid = gchGcid;
        this.maxSpeaker = maxSpeaker;
        this.addressType = addressType;
        this.address = address;
        this.reserved = reserved;
        this.groupName = groupName;
    }

    public byte getRole() {
        return role;
    }

    public byte getGroupIndex() {
        return groupIndex;
    }

    public byte getPacked() {
        return packed;
    }

    public byte getState() {
        return state;
    }

    public int getLocalGcid() {
        return localGcid;
    }

    public int getGchGcid() {
        return gchGcid;
    }

    public byte getMaxSpeaker() {
        return maxSpeaker;
    }

    public byte getAddressType() {
        return addressType;
    }

    public byte[] getAddress() {
        return address;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public byte[] getGroupName() {
        return groupName;
    }
}
