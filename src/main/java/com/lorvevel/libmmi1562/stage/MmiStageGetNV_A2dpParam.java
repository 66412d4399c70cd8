package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpParam extends MmiStage {

    public int a2dpParamNvId = 0xF2D5;

    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_A2dpParam(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        stageName = "MmiStageGetNV_A2dpParam";

    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = buildRequest(Converter.shortToBytes((short) a2dpParamNvId));

        cmdQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        short length = Converter.bytesToShort( payload[3],  payload[2] );
        logger.d(stageName, "resp length: " + length);

        RacePacket racePacket = packetMap.get(stageName);

        if (length < 0x0053) {
            respSuccess = false;
            this.status = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        boolean success = FieldTrialRelatedNV.getInst().parseA2dpParamPacket(payload);
        if (success) {
            respSuccess = true;
            this.status = 0;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            respSuccess = false;
            this.status = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }

    }
}
