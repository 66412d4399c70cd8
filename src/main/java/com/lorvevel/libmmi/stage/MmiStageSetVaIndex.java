/*
 * Writes a single vaIndex byte behind a fixed two-byte prefix and passes the reply status to
 * listeners. The packet is queued and stored under TAG, and any reply handed to this stage
 * completes it.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageSetVaIndex extends MmiStage {
    public byte vaIndex;
    public MmiStageSetVaIndex(LorvevelMmiMgr mgr, byte vaIndex) {
        super(mgr);
        this.vaIndex = vaIndex;
        mRaceId = 2561;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        // two-byte data id, followed by the index
        byte[] payload = {(byte) 0xEA, (byte) 0xF2, vaIndex};
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        // Unlike the key map stage, this handler makes no cmdId check.
        gLogger.d(TAG, "MmiStageSetVaIndex " + (mIsRelay ? "Relay" : "") + " resp status: " + status);
        // The status is passed to listeners, but the packet is marked Success and the stage
        // mIsCompleted whatever the status.
        gLorvevelMmiListenerMgr.notifySetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsCompleted = true;
        progress = 0;
    }

}
