/*
 * Reads the NV item 0x3821 via buildRequest and hands the reply to parseLmpFeaturePage0 on the
 * shared FieldTrialRelatedNV instance. genRacePackets files the request in mPktMap under
 * mStageName so the parser can set that packet's status: NotSend on a short reply, otherwise
 * Success or Error as the parse result says.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_LmpFeaturesPage0 extends MmiStage {

    public int lmpFeaturesPage0NvId = 0x3821;

    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_LmpFeaturesPage0(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetNV_LmpFeaturesPage0";

    }

    @Override
    public final void genRacePackets() {
        // 0x3821 fits in a positive short, so the cast keeps its value.
        RacePacket racePacket = buildRequest(Converter.shortToBytes((short) lmpFeaturesPage0NvId));

        mCmdPacketQueue.offer(racePacket);
        mPktMap.put(mStageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        // The length field is taken from payload bytes 2 and 3, with byte 3 passed first.
        short length = Converter.bytesToShort( payload[3],  payload[2] );
        mLogger.d(mStageName, "resp length: " + length);

        RacePacket racePacket = mPktMap.get(mStageName);

        // Under 0x0C (12) the reply is rejected with status -1 and nothing is parsed.
        if (length < 0x000C) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        boolean success = FieldTrialRelatedNV.getInst().parseLmpFeaturePage0(payload);
        // No listener is notified on success; the parsed data stays in the shared instance.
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
