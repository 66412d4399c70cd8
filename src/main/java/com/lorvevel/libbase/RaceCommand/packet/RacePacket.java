package com.lorvevel.libbase.RaceCommand.packet;

import com.lorvevel.libutils.Converter;

/**
 * A RACE packet. Wire format: [0] channel 0x05 (0x15 in FOTA mode, bit 0x10), [1] race type
 * (0x5A command wanting a reply, 0x5B reply, 0x5C command without reply, 0x5D notification),
 * [2..3] length little-endian = 2 + payload length, [4..5] race id little-endian, [6..] payload.
 * In replies the payload starts with the status (0 = OK), except ids 0x0900/0x0901 where the
 * status is at [8].
 */
public class RacePacket {
    public static final byte CHANNEL = 0x05;
    public static final byte FOTA_MODE_BIT = 0x10;
    public static final byte TYPE_CMD_NEED_RESP = 0x5A;
    public static final byte TYPE_RESPONSE = 0x5B;
    public static final byte TYPE_CMD_NO_RESP = 0x5C;
    public static final byte TYPE_NOTIFICATION = 0x5D;
    /** Times a packet is queued again before isRetryUpperLimit. */
    private static final int MAX_RETRY_COUNT = 3;

    private static volatile boolean gIsFotaStarted = false;

    private final byte mChannel;
    private final byte mRaceType;
    private final int mRaceId;
    private byte[] mPayload = new byte[0];
    private volatile PacketStatusEnum mPacketStatusEnum = PacketStatusEnum.NotSend;
    private int mRetryCounter = 0;
    private volatile boolean mIsRespStatusSuccess = false;
    private byte[] mAddr;
    private byte[] mClientAddr;
    private String mQueryKey;

    public RacePacket(byte raceType, int raceId) {
        this(CHANNEL, raceType, raceId);
    }

    public RacePacket(byte raceType, int raceId, byte[] payload) {
        this(CHANNEL, raceType, raceId);
        setPayload(payload);
    }

    /** lead is the channel byte; callers pass 0 for the default channel 0x05. */
    public RacePacket(byte lead, byte raceType, int raceId) {
        mChannel = lead == 0 ? CHANNEL : lead;
        mRaceType = raceType;
        mRaceId = raceId;
    }

    /** FOTA mode: while on, getRaw sends on the FOTA channel and replies come back on it. */
    public static void setIsFotaStarted(boolean isFotaStarted) {
        gIsFotaStarted = isFotaStarted;
    }

    public static boolean isFotaStarted() {
        return gIsFotaStarted;
    }

    public final void setPayload(byte[] payload) {
        mPayload = payload == null ? new byte[0] : payload;
    }

    public final int getRaceId() {
        return mRaceId;
    }

    public final boolean isNeedResp() {
        return mRaceType == TYPE_CMD_NEED_RESP;
    }

    /** The packet's bytes, on the FOTA channel while FOTA mode is on. */
    public final byte[] getRaw() {
        return toRaw(gIsFotaStarted ? (byte) (mChannel | FOTA_MODE_BIT) : mChannel);
    }

    /** The packet's bytes on the FOTA channel. */
    public final byte[] getRawFotaMode() {
        return toRaw((byte) (mChannel | FOTA_MODE_BIT));
    }

    private byte[] toRaw(byte channel) {
        byte[] raw = new byte[6 + mPayload.length];
        raw[0] = channel;
        raw[1] = mRaceType;
        byte[] len = Converter.shortToBytes((short) (2 + mPayload.length));
        raw[2] = len[0];
        raw[3] = len[1];
        byte[] id = Converter.shortToBytes((short) mRaceId);
        raw[4] = id[0];
        raw[5] = id[1];
        System.arraycopy(mPayload, 0, raw, 6, mPayload.length);
        return raw;
    }

    public final String toHexString() {
        return Converter.byte2HexStr(getRaw());
    }

    public final PacketStatusEnum getPacketStatusEnum() {
        return mPacketStatusEnum;
    }

    public final void setPacketStatusEnum(PacketStatusEnum packetStatusEnum) {
        mPacketStatusEnum = packetStatusEnum;
    }

    public final boolean isRetryUpperLimit() {
        return mRetryCounter >= MAX_RETRY_COUNT;
    }

    public final void increaseRetryCounter() {
        mRetryCounter++;
    }

    public final boolean isRespStatusSuccess() {
        return mIsRespStatusSuccess;
    }

    public final void setIsRespStatusSuccess() {
        mIsRespStatusSuccess = true;
    }

    /** The flash address a storage command is about, as sent (little-endian). */
    public final byte[] getAddr() {
        return mAddr;
    }

    public final void setAddr(byte[] addr) {
        mAddr = addr;
    }

    /** The partner's flash address when one command covers both earbuds. */
    public final byte[] getClientAddr() {
        return mClientAddr;
    }

    public final void setClientAddr(byte[] clientAddr) {
        mClientAddr = clientAddr;
    }

    /** The key the sending stage tracks this packet under. */
    public final void setQueryKey(String queryKey) {
        mQueryKey = queryKey;
    }
}
