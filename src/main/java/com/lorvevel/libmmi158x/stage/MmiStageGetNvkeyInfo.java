/*
 * Asks the device for the data held under one NV key and passes a valid reply on to a listener.
 * genRacePackets queues a single command packet and stores it in packetMap under logTag.
 * parsePayloadAndCheckCompeted looks up that same entry, so genRacePackets has to run before it. A
 * reply counts as successful only if it has the expected event id, is long enough, echoes the
 * requested nvId and carries a non-empty data block that fits inside it.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageGetNvkeyInfo extends MmiStage{
    /**
     * The NV key id sent in the request and later compared with the id echoed in the reply.
     */
    public short nvId;

    public MmiStageGetNvkeyInfo(LorvevelMmiMgr158x mMmiMgr, short nvId){
        super(mMmiMgr);
        this.raceId = 2572;
        this.nvId = nvId;
        logTag = "MmiStageGetNvkeyInfo";
    }


    @Override
    public final void genRacePackets() {
        // 1000 lies within short range, so the cast to short keeps the value unchanged.
        final int timeOut = 1000;
        final short timeoutIn16Bit = (short) timeOut;
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        byte[] timeoutBytes = Converter.shortToBytes(timeoutIn16Bit);
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        // The payload is the nvId bytes followed by the timeout bytes.
        for(byte b: nvIdBytes){
            payloadBytes.write(b);
        }
        for(byte b: timeoutBytes){
            payloadBytes.write(b);
        }
        byte[] payload = payloadBytes.toByteArray();
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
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


        // Replies shorter than 11 bytes are rejected here, before any index from 7 to 10 is read
        // below.
        if(eventId != 2572 || payload.length < 11){
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        else{
            // Bytes 7 and 8 of the reply carry the nvId the device answered for.
            short idInPayload = Converter.bytesToShort(payload[8], payload[7]);
            if(nvId != idInPayload){
                gLogger.d(logTag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + idInPayload);
                respSuccess = false;
                this.status = -1;
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
            else{
                // Success is set first and is taken back below if the declared data length is
                // invalid.
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                respSuccess = true;
                this.status = 0;

                int dataLen = Converter.bytesToU16(payload[10], payload[9]);
                // The data starts at byte 11, so at most payload.length - 11 bytes are available.
                // For example, a 15-byte reply allows a length of 1 to 4, while a declared length
                // of 0 or 5 fails.
                if (dataLen == 0 || dataLen > payload.length - 11){
                    respSuccess = false;
                    this.status = -1;
                    packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                }
                else {
                    byte[] data = new byte[dataLen];
                    System.arraycopy(payload, 11, data, 0, dataLen);

                    AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
                    // Only the declared dataLen bytes are forwarded, so any bytes after them are
                    // dropped.
                    gLorvevelMmiListenerMgr.notifyNvkeyInfo(agentPartner.getId(), payload[6], nvId, data);
                }
            }
        }
    }

}
