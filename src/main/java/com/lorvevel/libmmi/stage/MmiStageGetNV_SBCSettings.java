/*
 * Reads the SBC settings NV key from the device and lets the shared FieldTrialRelatedNV instance
 * parse the reply. genRacePackets builds a read-NV packet for sbcNvId and stores it under TAG, and
 * the response handler fetches it by that key, sets its status and records mIsRespSuccess and
 * mStatusCode.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_SBCSettings extends MmiStage {

    public int sbcNvId = 0xf502;
    public AgentPartnerEnum partner;


    public MmiStageGetNV_SBCSettings(LorvevelMmiMgr mgr) {
        super(mgr);
        this.TAG = "MmiStageGetNV_SBCSettings";
        this.partner = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {
        // The NV id is sent as two bytes through genReadNvKeyPacket.
        byte[] payload = Converter.shortToBytes((short) sbcNvId);
        RacePacket p = this.genReadNvKeyPacket(payload);
        this.mCmdPacketQueue.offer(p);

        this.mCmdPacketMap.put(this.TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int peerId, byte[] payload, byte status, int raceStatus) {
        // A reply whose length field in bytes 2 and 3 is under 6 marks the packet NotSend and
        // returns early, leaving mIsRespSuccess and mStatusCode as they were.
        short len = Converter.bytesToShort(payload[3], payload[2]);
        this.gLogger.d(TAG, "resp length: " + len);
        RacePacket p = this.mCmdPacketMap.get(this.TAG);
        if (len < 6) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        boolean b = FieldTrialRelatedNV.getInst().parseSBCSettingPacket(payload);
        this.mIsRespSuccess = b;
        if (!b) {
            this.mStatusCode = -1;
            p.setPacketStatusEnum(PacketStatusEnum.Error);
        } else {
            this.mStatusCode = 0;
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        }

    }
}
