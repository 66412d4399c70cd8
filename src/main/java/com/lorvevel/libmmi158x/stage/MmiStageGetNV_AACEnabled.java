/*
 * Reads whether AAC is enabled and stores the result in the FieldTrialRelatedNV instance, with no
 * listener call. genRacePackets turns commandId into two bytes for buildPayloadPacket and records
 * the packet under logTag. The parse method fetches that packet to mark it Success or NotSend.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_AACEnabled extends MmiStage {

    public int commandId = 61956;
    public AgentPartnerEnum agentPartner;

    public MmiStageGetNV_AACEnabled(LorvevelMmiMgr158x mgr) {
        super(mgr);
        this.logTag = "MmiStageGetNV_AACEnabled";
        agentPartner = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {
        byte[] cmdBytes = Converter.shortToBytes((short) commandId);
        RacePacket pkt = buildPayloadPacket(cmdBytes);
        cmdQueue.offer(pkt);
        packetMap.put(this.logTag, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        // A length field built from bytes 3 and 2 that is below 5 rejects the reply with status -1
        // before byte 8 is read.
        short length = Converter.bytesToShort(payloadRcv[3], payloadRcv[2]);
        this.gLogger.d(this.logTag, "resp length: " + length);
        RacePacket pkt = packetMap.get(logTag);
        if (length < 5) {
            respSuccess = false;
            status = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Only 0x01 at byte 8 means enabled; every other value stores false.
        FieldTrialRelatedNV.getInst().setIsAACEnabled(payloadRcv[8] == 0x01);
        respSuccess = true;
        status = 0;
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
    }

}
