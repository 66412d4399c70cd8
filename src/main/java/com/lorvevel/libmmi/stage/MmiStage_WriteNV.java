/*
 * Writes a value to an NV key. The key and bytes are held until genRacePackets wraps them in
 * RaceCmdWriteNv with race id 2561. While the command is pending, the manager's response timeout
 * is raised to 5000. parsePayloadAndCheckCompeted marks the packet Success on status 0 and NotSend
 * otherwise. It then restores LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP, so the longer timeout lasts
 * only until a reply is parsed.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_WriteNV extends MmiStage {

    private int mNvKey;
    private byte[] mNvValue;

    /**
     * The timeout argument overrides mTimeout after setNvData runs; the other constructor keeps
     * the inherited value.
     */
    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] value, int timeout) {
        super(mgr);
        setNvData(nvKey, value);
        this.mTimeout = timeout;
    }

    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] value) {
        super(mgr);
        setNvData(nvKey, value);
    }

    public final void setNvData(int nvKey, byte[] value) {
        mRaceId = 2561;
        mRaceRespType = 91;
        mNvKey = nvKey;
        // The array reference is kept as given, so changes the caller makes before genRacePackets
        // appear in the packet.
        mNvValue = value;
        mIsRespRequired = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }
    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdWriteNv(mNvKey, mNvValue);
        enqueuePacket(packet);
        // The longer timeout is set on the manager itself, not just this stage.
        mMmiMgr.setRespTimeout(5000);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        gLogger.d(TAG, "RACE_NVKEY_WRITEFULLKEY resp status: " + pktStatus);

        RacePacket packet = mCmdPacketMap.get(TAG);

        if (pktStatus == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else { // fail or unknown packet status
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        // This runs after every parsed reply, success or failure, which returns the manager to its
        // usual timeout.
        mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
    }
}
