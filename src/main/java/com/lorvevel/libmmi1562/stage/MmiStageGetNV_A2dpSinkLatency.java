/*
 * Reads the NV item 0xE004 with buildRequest and parses the reply into the shared
 * FieldTrialRelatedNV instance, the same one the A2dpParam and LmpFeaturesPage0 stages parse into.
 * After a length check on bytes 2 and 3, a successful parse marks the packet Success and passes
 * the whole instance to notifyFieldTrialRelatedNV.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpSinkLatency extends MmiStage {

    public int a2dpSinkLatencyNvId = 0xE004;

    /**
     * Its id is what notifyFieldTrialRelatedNV receives; it starts as AGENT.
     */
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_A2dpSinkLatency(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetNV_A2dpSinkLatency";

    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = buildRequest(Converter.shortToBytes((short) a2dpSinkLatencyNvId));

        mCmdPacketQueue.offer(racePacket);
        mPktMap.put(mStageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        short length = Converter.bytesToShort( payload[3],  payload[2] );
        mLogger.d(mStageName, "resp length: " + length);

        RacePacket racePacket = mPktMap.get(mStageName);

        // Replies whose length field is under 0x0D (13) fail before parsing, with status -1 and
        // the packet reset to NotSend.
        if (length < 0x000D) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        boolean success = FieldTrialRelatedNV.getInst().parseA2dpSinkLatencyPacket(payload);
        if (success) {
            mIsRespSuccess = true;
            this.mStatusCode = 0;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

            // The whole shared instance is sent, not just the field this stage parsed.
            mListenerMgr.notifyFieldTrialRelatedNV(agentPartner.getId(), FieldTrialRelatedNV.getInst());
        } else {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }

    }
}
