/*
 * Relay form of the DSP resume. The empty inner command with relayRaceId is wrapped into an outer
 * packet that uses raceId and raceType, then queued and stored under logTag. Any reply marks the
 * stored packet successful and passes the status byte to the listener. Because the constructor
 * sets isRelay true, the PARTNER id is used.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageResumeDspRelay extends MmiStage{

    public MmiStageResumeDspRelay(LorvevelMmiMgr158x mMmiMgr){
        super(mMmiMgr);
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 3586;
        this.relayRaceType = 91;
        this.isRelay = true;

        logTag = "MmiStageResumeDspRelay";
    }


    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, null);
        // packetMap keeps the wrapped packet, and the parse step updates that packet.
        packet = wrapInRelay(packet);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {
        // Index 3 is read for the log, so the reply needs at least 4 bytes.
        short payloadLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + payloadLen);

        RacePacket packet = packetMap.get(logTag);

        // Set regardless of eventId or status. The status is only forwarded to the listener.
        respSuccess = true;
        this.status = 0;

        packet.setPacketStatusEnum(PacketStatusEnum.Success);

        AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
        gLorvevelMmiListenerMgr.notifyResumeDsp(agentPartner.getId(), status);
    }

}
