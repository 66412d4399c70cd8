/*
 * Sends the same three-byte index payload as MmiStageSetVaIndex, but builds the packet under
 * mRelayRaceId and passes it through wrapInRelay before queuing it. The wrapped packet is the one
 * stored in mPktMap, and parsePayloadAndCheckCompeted later marks that stored packet. The stage's
 * own mExpectedCmdId and mExpectedType are 0x0D01 and 0x5D.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageSetVaIndexRelay extends MmiStage {
    public byte vaIndex;

    public MmiStageSetVaIndexRelay(LorvevelMmiMgr mgr, byte vaIndex) {
        super(mgr);
        this.mExpectedCmdId = 0x0D01;
        this.mExpectedType = 0x5D;
        this.vaIndex = vaIndex;
        // genRacePackets builds its packet with this id, 0x0A01, which is the same id
        // MmiStageSetVaIndex sends directly.
        this.mRelayRaceId = 0x0A01;
        this.mRelayRaceType = 0x5B;
        this.mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        byte action = (byte) 0xEA;
        byte mode = (byte) 0xF2;
        byte vaIndex = this.vaIndex;
        byte[] payload = {action, mode, vaIndex};
        RacePacket raceCmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        raceCmd = wrapInRelay(raceCmd);
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "MmiStageSetVaIndex " + (mRelayMode ? "Relay" : "") + " resp status: " + status);

        // mRelayMode is true from the constructor, so listeners are always told the result came
        // from the partner.
        mListenerMgr.notifySetVaIndex(mRelayMode ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), status);
        RacePacket packet = mPktMap.get(mStageName);
        // As in the non-relay stage, success is recorded for any status; a non-zero status is
        // visible only through the listener call above.
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;
    }
}
