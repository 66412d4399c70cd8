/*
 * Reads the NV item 0xF2D5 through the base class's buildRequest and hands the reply to the shared
 * FieldTrialRelatedNV instance. genRacePackets files the request in mPktMap under mStageName.
 * parsePayloadAndCheckCompeted first checks the length from bytes 2 and 3, then lets
 * parseA2dpParamPacket decide between Success and Error.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpParam extends MmiStage {

    public int a2dpParamNvId = 0xF2D5;

    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_A2dpParam(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetNV_A2dpParam";

    }

    @Override
    public final void genRacePackets() {
        // 0xF2D5 exceeds Short.MAX_VALUE, so the cast yields a negative short that keeps the same
        // 16 bits.
        RacePacket racePacket = buildRequest(Converter.shortToBytes((short) a2dpParamNvId));

        mCmdPacketQueue.offer(racePacket);
        mPktMap.put(mStageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        // Byte 3 is passed as the first argument and byte 2 as the second.
        short length = Converter.bytesToShort( payload[3],  payload[2] );
        mLogger.d(mStageName, "resp length: " + length);

        RacePacket racePacket = mPktMap.get(mStageName);

        // Below 0x53 (83) the reply is rejected before parsing: the status becomes -1 and the
        // packet goes back to NotSend.
        if (length < 0x0053) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Unlike the sink latency stage, success here sends no listener notification.
        boolean success = FieldTrialRelatedNV.getInst().parseA2dpParamPacket(payload);
        if (success) {
            mIsRespSuccess = true;
            this.mStatusCode = 0;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }

    }
}
