/*
 * Sends a three-byte command carrying vaIndex and, on any reply, reports the reply status to
 * listeners and marks the stage successful. genRacePackets queues the packet and files it in
 * mPktMap under mStageName, which parsePayloadAndCheckCompeted reads back.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageSetVaIndex extends MmiStage {
    public byte vaIndex;

    public MmiStageSetVaIndex(LorvevelMmiMgr mgr, byte vaIndex) {
        super(mgr);
        this.vaIndex = vaIndex;
        mExpectedCmdId = 0x0A01;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte action = (byte) 0xEA;
        byte mode = (byte) 0xF2;
        byte vaIndex = this.vaIndex;
        // Payload order is action, mode, then the index given to the constructor; for example,
        // vaIndex 2 gives {0xEA, 0xF2, 0x02}.
        byte[] payload = {action, mode, vaIndex};
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "MmiStageSetVaIndex " + (mRelayMode ? "Relay" : "") + " resp status: " + status);

        // mRelayMode is never set in this class, so the result is tagged as coming from the agent.
        mListenerMgr.notifySetVaIndex(mRelayMode ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), status);
        // The packet is marked Success and mStatusCode is set to 0 whatever status the reply
        // carried; the status reaches listeners only.
        RacePacket packet = mPktMap.get(mStageName);
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;
    }
}
