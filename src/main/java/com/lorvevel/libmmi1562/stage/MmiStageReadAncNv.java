/*
 * Reads one ANC NV item (default id 0xE1E0, agent side) and hands its 12 data bytes to listeners.
 * genRacePackets builds the request through buildRequest and stores it under mStageName, which the
 * parser uses to look it up again.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage {
    public int ancNvId = 0xE1E0;
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageReadAncNv(LorvevelMmiMgr mgr) {
        super(mgr);
    }

    @Override
    public final void genRacePackets() {
        // The int id is cast to short before conversion, so only its low 16 bits are sent; 0xE1E0
        // fits unchanged.
        RacePacket packet = this.buildRequest(Converter.shortToBytes((short) this.ancNvId));
        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int race_type) {
        // The data length comes from payload bytes 6 and 7, and the data itself starts right after
        // them at offset 8.
        short nLen = Converter.bytesToShort(payload[7], payload[6]);
        mLogger.d(this.mStageName, "resp length: " + nLen);

        RacePacket packet = this.mPktMap.get(this.mStageName);

        // Only a 12-byte result is accepted, copied from offset 8. Any other length marks the
        // packet NotSend and leaves mIsRespSuccess and status as they were.
        if (nLen == 12) {
            byte[] tmpData = new byte[nLen];
            System.arraycopy(payload, 8, tmpData, 0, nLen);
            this.mIsRespSuccess = true;
            this.mStatusCode = 0x00;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            this.mListenerMgr.notifyReadAncNv(tmpData);
            return;
        }
        packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
