/*
 * Writes one NV key and value by building a RaceCmdWriteNv, then queuing it and storing it in
 * mPktMap through placeCmd. genRacePackets sets the manager's response timeout to 5000.
 * parsePayloadAndCheckCompeted marks the packet Success for status 0 or NotSend otherwise, then
 * sets the timeout to LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP. The four-argument constructor also
 * sets mMaxRetryCount.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStage_WriteNV extends MmiStage {
    private int mNvKey;
    private byte[] mNvValue;

    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue, int maxRetryCount) {
        super(mgr);
        setNvKeyAndValue(nvKey, nvValue);
        this.mMaxRetryCount = maxRetryCount;
    }

    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue) {
        super(mgr);
        setNvKeyAndValue(nvKey, nvValue);
    }

    /**
     * Called by both constructors. It also fixes the expected response id and type and sets
     * mStopWhenFail. A later call changes the key and value used by the next genRacePackets.
     */
    public final void setNvKeyAndValue(int nvKey, byte[] nvValue) {
        mExpectedCmdId = 0x0A01;
        mExpectedType = 0x5B;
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
        // The timeout is restored after either branch, so the 5000 value holds only from
        // genRacePackets until a reply is parsed.
        mMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
    }

    /**
     * Queues the packet as given and stores it under mStageName, replacing any packet stored
     * earlier under that name; the response handler marks the stored packet.
     */
    public final void placeCmd(RacePacket raceCmd) {
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }
}
