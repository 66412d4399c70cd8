/*
 * Sends one payload-free command 0x1700 and reports the reply to the listener manager as
 * AntennaInfo.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfo extends MmiStage {

    public MmiStageGetAntennaInfo(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x1700;
        // The reply is matched with type 0x5D rather than 0x5B.
        mExpectedType = (byte) 0x5D;
    }

    @Override
    public final void genRacePackets() {
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "MmiStageGetAntennaInfo " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(response));
        if (cmdId != mExpectedCmdId) {
            return;
        }
        mLogger.d(mStageName, "packet length= " + response.length);

        RacePacket cmdPkt = mPktMap.get(mStageName);
        // Unless mRelayMode is set, the result is tagged as the agent's. The packet becomes
        // Success on any matching reply, but handleResp still judges success from the status byte
        // at index 6, since mStatusCode is not changed here.
        mListenerMgr.notifyGetAntennaInfo(mRelayMode ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), new AntennaInfo(response));
        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
    }

}
