/*
 * Reads the A2DP sink latency settings and lets the FieldTrialRelatedNV instance parse them. On
 * success it passes that instance to the listener under the AGENT id. genRacePackets builds the
 * request from commandId and stores it under logTag for the parse method to update.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpSinkLatency extends MmiStage {

    /**
     * commandId is public and not final, so a caller may change it before genRacePackets runs; the
     * request uses its value at that moment.
     */
    public int commandId = 58432;
    public AgentPartnerEnum agentPartner;

    public MmiStageGetNV_A2dpSinkLatency(LorvevelMmiMgr158x mgr) {
        super(mgr);
        this.logTag = "MmiStageGetNV_A2dpSinkLatency";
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
        // A length field (bytes 3 and 2) below 25 marks the packet NotSend. A long enough reply
        // that the parser rejects is marked Error instead, so the two failures can be told apart.
        if (length < 25) {
            respSuccess = false;
            status = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        boolean isSuccess = FieldTrialRelatedNV.getInst().parseA2dpSinkLatencyPacket(payloadRcv);
        if (isSuccess) {
            respSuccess = true;
            status = 0;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyFieldTrialRelatedNV(this.agentPartner.getId(), FieldTrialRelatedNV.getInst());
        } else {
            respSuccess = false;
            status = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }

}
