/*
 * Sends a command without a payload and, on any reply, marks it successful and forwards the
 * received status byte to a listener. genRacePackets stores the packet in packetMap under logTag,
 * and the parse step reads it back from there.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageResumeDsp extends MmiStage{

    public MmiStageResumeDsp(LorvevelMmiMgr158x mMmiMgr){
        super(mMmiMgr);
        this.raceId = 3586;
        logTag = "MmiStageResumeDsp";
    }


    @Override
    public final void genRacePackets() {
        // A null payload makes the packet carry only its command id.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {
        // Bytes 2 and 3 are read only for logging, which means the reply must hold at least 4
        // bytes.
        short payloadLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + payloadLen);

        RacePacket packet = packetMap.get(logTag);

        // Success is set whatever the status byte holds. That byte only reaches the listener.
        respSuccess = true;
        this.status = 0;

        packet.setPacketStatusEnum(PacketStatusEnum.Success);

        AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
        gLorvevelMmiListenerMgr.notifyResumeDsp(agentPartner.getId(), status);
    }

}
