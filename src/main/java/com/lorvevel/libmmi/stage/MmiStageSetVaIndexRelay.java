package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Relay form of the vaIndex write. mIsRelay is set here, so listeners always get PARTNER.
 */
public class MmiStageSetVaIndexRelay extends MmiStage {
    public byte vaIndex;

    public MmiStageSetVaIndexRelay(LorvevelMmiMgr mgr, byte vaIndex) {
        super(mgr);
        mRaceId = 3329; // 0x0D01
        mRaceRespType = 93; // 0x5D
        this.vaIndex = vaIndex;
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91; // 0x5B
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        // two-byte data id, followed by the index
        byte[] payload = {(byte) 0xEA, (byte) 0xF2, vaIndex};
        // The inner packet uses mRelayRaceId 2561. Only the wrapped packet is queued.
        RacePacket racePacket_ = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        RacePacket racePacket = genRelayPacket(racePacket_);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetVaIndex " + (mIsRelay ? "Relay" : "") + " resp status: " + status);
        // Listeners get the status, yet Success and mIsCompleted are set for any status value.
        gLorvevelMmiListenerMgr.notifySetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsCompleted = true;
        progress = 0;
    }
}
