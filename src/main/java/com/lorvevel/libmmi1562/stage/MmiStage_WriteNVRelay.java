/*
 * Writes one NV key and value through the relay path. genRacePackets builds a RaceCmdWriteNv, and
 * placeCmd wraps it with wrapInRelay before queuing and storing it in mPktMap. As in
 * MmiStage_WriteNV, the manager's response timeout is set to 5000 when the command is built. It
 * goes back to LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP once a reply is parsed, whatever its
 * status.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStage_WriteNVRelay extends MmiStage {
    private int mNvKey;
    private byte[] mNvValue;

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue, int maxRetryCount) {
        super(mgr);
        setNvKeyAndValue(nvKey, nvValue);
        this.mMaxRetryCount = maxRetryCount;
    }

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue) {
        super(mgr);
        setNvKeyAndValue(nvKey, nvValue);
    }

    /**
     * Both constructors call this method. Besides storing the key and value, it sets
     * mExpectedCmdId 0x0D01, type 0x5D, mRelayRaceId 0x0A01, mRelayRaceType 0x5B and mRelayMode on
     * every call, so calling it again changes only the key and value.
     */
    public final void setNvKeyAndValue(int nvKey, byte[] nvValue) {
        mExpectedCmdId = 0x0D01;
        mExpectedType = 0x5D;
        mRelayRaceId = 0x0A01;
        mRelayRaceType = 0x5B;
        mRelayMode = true;

        this.mNvKey = nvKey;
        this.mNvValue = nvValue;
        this.mStopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        RacePacket raceCmd = new RaceCmdWriteNv(mNvKey, mNvValue);
        this.placeCmd(raceCmd);
        mMgr.setRespTimeout(5000);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "RACE_NVKEY_WRITEFULLKEY resp status: " + status);

        RacePacket packet = mPktMap.get(mStageName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        mMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
    }

    public final void placeCmd(RacePacket raceCmd) {
        // Every packet passed in is wrapped here, and the wrapped packet is what the response
        // handler later finds in mPktMap.
        raceCmd = this.wrapInRelay(raceCmd);
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }
}
