/*
 * Reads the audio channel with a request from buildRequest and records whether the agent is the
 * right side.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageGetAudioChannel extends MmiStage {

    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public MmiStageGetAudioChannel(LorvevelMmiMgr mgr) {
        super(mgr);
        // Custom stage name, used as the mPktMap key.
        mStageName = "00_GetAudioChannel";
        mAgentOrClient = AgentPartnerEnum.AGENT.getId();

        mExpectedCmdId = 0x0A00;
        mExpectedType = (byte) 0x5B;
    }
    @Override
    public final void genRacePackets() {
        byte[] rawWithoutFragmentHdr = new byte[]{(byte) 0xB5, (byte) 0xF2};
        // buildRequest also sets the expected reply to id 0x0A00 and type 0x5B.
        RacePacket agentPkt = buildRequest(rawWithoutFragmentHdr);
        mCmdPacketQueue.offer(agentPkt);
        mPktMap.put(this.mStageName, agentPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "resp status: " + statusCode);

        RacePacket cmdPkt = mPktMap.get(mStageName);
        // Replies under 13 bytes still count as success with status 0, but leave agentIsRight
        // unchanged.
        if (response.length < 13) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
            return;
        }

        byte channel = response[9];
        // Byte 9 equal to 0x02 sets agentIsRight true and any other value sets it false; the
        // result goes to the static field and to the manager.
        if (channel == (byte) 0x02)
            agentIsRight = true;
        else
            agentIsRight = false;

        mMgr.setAgentIsRight(agentIsRight);

        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;
    }
}
