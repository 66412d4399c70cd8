/*
 * Writes a value to an NV key by relay. The RaceCmdWriteNv packet is wrapped by genRelayPacket
 * before queueing. The outer command uses race id 3329 with response type 93. The inner command's
 * race id 2561 and response type 91 are kept in mRelayRaceId and mRelayRaceRespType, and mIsRelay
 * is set. Only the wrapper is queued and stored under TAG, so the parser marks that outer packet.
 * The manager's response timeout is raised to 5000 on sending and reset after a reply.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_WriteNVRelay extends MmiStage {

    private int mNvKey;
    private byte[] mNvValue;

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] value, int timeout) {
        super(mgr);
        setNvData(nvKey, value);
        this.mTimeout = timeout;
    }

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] value) {
        super(mgr);
        setNvData(nvKey, value);
    }

    public final void setNvData(int nvKey, byte[] value) {
        // These ids describe the outer relay command; the inner command's ids follow.
        mRaceId = 3329;
        mRaceRespType = 93;
        // cmd
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mNvKey = nvKey;
        mNvValue = value;
        mIsRespRequired = true;
        mIsRelay = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        // The inner packet itself is never queued; only its relay wrapper is sent and tracked.
        RacePacket tempPacket = genRelayPacket(packet);
        mCmdPacketQueue.offer(tempPacket);
        mCmdPacketMap.put(TAG, tempPacket);
    }
    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdWriteNv(mNvKey, mNvValue);
        enqueuePacket(packet);
        mMmiMgr.setRespTimeout(5000);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        gLogger.d(TAG, "RACE_NVKEY_WRITEFULLKEY resp status: " + pktStatus);

        RacePacket packet = mCmdPacketMap.get(TAG);

        // Zero marks the wrapper Success; any other status marks it NotSend.
        if (pktStatus == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else { // fail or unknown packet status
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        // The default timeout is restored after every parsed reply, whatever its status.
        mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
    }
}
