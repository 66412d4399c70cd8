/*
 * Runs the same NV key query as the direct stage but sends it to the partner through a relay. The
 * inner command uses relayRaceId and the same nvId-plus-timeout payload. wrapInRelay then puts it
 * inside an outer packet that carries the id and type set in the constructor. The wrapped packet
 * is the one queued and stored in packetMap under logTag. Parsing checks the reply against the
 * inner id 2572, not the outer raceId, and then applies the same length, id and data-length checks
 * as the direct stage.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageGetNvkeyInfoRelay extends MmiStage{
    public short nvId;

    /**
     * raceId and raceType describe the outer relay packet, while relayRaceId and relayRaceType
     * describe the inner command. isRelay is set true here.
     */
    public MmiStageGetNvkeyInfoRelay(LorvevelMmiMgr158x mMmiMgr, short nvId){
        super(mMmiMgr);
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 2572;
        this.relayRaceType = 91;
        this.isRelay = true;

        this.nvId = nvId;
        logTag = "MmiStageGetNvkeyInfoRelay";
    }


    @Override
    public final void genRacePackets() {
        // 1000 fits in a short, so the cast leaves it unchanged.
        final int timeOut = 1000;
        final short timeoutIn16Bit = (short) timeOut;
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        byte[] timeoutBytes = Converter.shortToBytes(timeoutIn16Bit);
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        for(byte b: nvIdBytes){
            payloadBytes.write(b);
        }
        for(byte b: timeoutBytes){
            payloadBytes.write(b);
        }
        byte[] payload = payloadBytes.toByteArray();


        // The inner command is built with relayRaceId, not raceId.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payload);
        // The wrapped packet replaces the inner one. It is the packet stored in packetMap, so the
        // status updates made during parsing apply to it.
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


        // The reply is matched against the inner command id. Fewer than 11 bytes cannot hold the
        // id, length and data fields read below.
        if(eventId != 2572 || payload.length < 11){
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        else{
            // Bytes 7 and 8 echo the nvId the partner answered for.
            short idInPayload = Converter.bytesToShort(payload[8], payload[7]);
            if(nvId != idInPayload){
                gLogger.d(logTag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + idInPayload);
                respSuccess = false;
                this.status = -1;
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
            else{
                // Success is marked here and reverted if dataLen turns out to be out of range.
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                respSuccess = true;
                this.status = 0;

                int dataLen = Converter.bytesToU16(payload[10], payload[9]);
                // The data begins at byte 11. For example, a 20-byte reply allows a dataLen of 1
                // to 9, and 0 is always rejected.
                if (dataLen == 0 || dataLen > payload.length - 11){
                    respSuccess = false;
                    this.status = -1;
                    packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                }
                else {
                    byte[] data = new byte[dataLen];
                    System.arraycopy(payload, 11, data, 0, dataLen);

                    // The constructor sets isRelay true, so the notification carries the PARTNER
                    // id.
                    AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
                    gLorvevelMmiListenerMgr.notifyNvkeyInfo(agentPartner.getId(), payload[6], nvId, data);
                }
            }
        }
    }

}
