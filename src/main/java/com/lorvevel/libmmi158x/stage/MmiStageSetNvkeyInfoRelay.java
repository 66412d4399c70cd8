/*
 * Relay form of the NV key write. The inner command, built from relayRaceId and the nvId bytes
 * followed by nvData, is wrapped into an outer packet that uses raceId and raceType. The wrapped
 * packet is then queued and stored under logTag. Parsing checks the reply against the inner id
 * 2573, requires at least 9 bytes and a matching echoed nvId, and then notifies the listener with
 * the PARTNER id.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetNvkeyInfoRelay extends MmiStage{
    public short nvId;
    public byte[] nvData;

    /**
     * The outer relay id and type go into raceId and raceType, and the inner command's into the
     * relay fields. isRelay is set true.
     */
    public MmiStageSetNvkeyInfoRelay(LorvevelMmiMgr158x mMmiMgr, short nvId, byte[] data){
        super(mMmiMgr);
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 2573;
        this.relayRaceType = 91;
        this.isRelay = true;

        this.nvId = nvId;
        this.nvData = data;
        logTag = "MmiStageSetNvkeyInfoRelay";
    }


    @Override
    public final void genRacePackets() {
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        for(byte b: nvIdBytes){
            payloadBytes.write(b);
        }
        // nvData must not be null, since every byte of it is appended after the id.
        for(byte b: nvData){
            payloadBytes.write(b);
        }
        byte[] payload = payloadBytes.toByteArray();
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payload);
        // packetMap holds the wrapped packet, and the parse step updates that one.
        packet = wrapInRelay(packet);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {
        short payloadLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + payloadLen);
        gLogger.d(logTag, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = packetMap.get(logTag);


        // Matched against the inner command id. Indices up to 8 are read below, hence the 9-byte
        // minimum.
        if(eventId != 2573 || payload.length < 9){
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        else{
            short idInPayload = Converter.bytesToShort(payload[8], payload[7]);
            if(nvId != idInPayload){
                gLogger.d(logTag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + idInPayload);
                respSuccess = false;
                this.status = -1;
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
            else{
                // Success needs only a matching echoed id. No data length is checked for a write.
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                respSuccess = true;
                this.status = 0;

                AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
                // The reported data is nvData as sent, and the id is PARTNER because isRelay is
                // true.
                gLorvevelMmiListenerMgr.notifyNvkeyInfo(agentPartner.getId(), payload[6], nvId, nvData);
            }
        }
    }

}
