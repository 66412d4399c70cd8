/*
 * Asks the partner for antenna info by wrapping command 0x1700 in a relay packet. Replies come
 * back as 0x0D01 with type 0x5D, and the inner 0x1700 packet is handed to the parse.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfoRelay extends MmiStage {

    public MmiStageGetAntennaInfoRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0D01;
        mExpectedType = (byte) 0x5D;

        mRelayRaceId = 0x1700;
        mRelayRaceType = (byte) 0x5D;

        mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        RacePacket agentPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1700);
        RacePacket partnerPkt = wrapInRelay(agentPkt);

        mCmdPacketQueue.offer(partnerPkt);
        // The wrapped packet, not the inner one, is sent and tracked in mPktMap.
        mPktMap.put(this.mStageName, partnerPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "MmiStageGetAntennaInfo " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(response));
        // handleResp has already swapped cmdId and response for the inner packet's, so the inner
        // id is checked here and AntennaInfo is built from the inner bytes, tagged as the
        // partner's.
        if (cmdId != 0x1700) {
            return;
        }
        mLogger.d(mStageName, "packet length= " + response.length);

        RacePacket cmdPkt = mPktMap.get(mStageName);
        mListenerMgr.notifyGetAntennaInfo(mRelayMode ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), new AntennaInfo(response));
        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
    }

}
