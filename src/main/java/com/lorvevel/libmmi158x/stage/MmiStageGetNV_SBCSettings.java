/*
 * Reads the SBC settings record and lets FieldTrialRelatedNV parse the whole payload, without
 * notifying a listener. genRacePackets builds the request from commandId through
 * buildPayloadPacket and stores it under logTag. The parse method updates that packet's status
 * and, once the parser has run, sets respSuccess and status.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_SBCSettings extends MmiStage {

    public int commandId = 6200;
    public AgentPartnerEnum agentPartner;

    public MmiStageGetNV_SBCSettings(LorvevelMmiMgr158x mgr) {
        super(mgr);
        this.logTag = "MmiStageGetNV_SBCSettings";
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
        short length = Converter.bytesToShort(payloadRcv[3], payloadRcv[2]);
        this.gLogger.d(this.logTag, "resp length: " + length);
        RacePacket pkt = packetMap.get(logTag);
        // A length field (bytes 3 and 2) below 6 marks the packet NotSend and stops before the
        // parser runs.
        if (length < 6) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // A false result from the parser marks the packet Error rather than NotSend, with status
        // -1.
        boolean isSuccess = FieldTrialRelatedNV.getInst().parseSBCSettingPacket(payloadRcv);
        if (isSuccess) {
            respSuccess = true;
            status = 0;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            respSuccess = false;
            status = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.Error);
        }

    }

}
