/*
 * Writes data to one NV key, using the nvId bytes followed by nvData as the payload.
 * genRacePackets queues the command and stores it in packetMap under logTag. The parse step reads
 * that entry back and requires the expected event id, a reply of at least 9 bytes and a matching
 * echoed nvId. Only then does it mark success and notify the listener.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetNvkeyInfo extends MmiStage{
    public short nvId;
    /**
     * The bytes written after the id. genRacePackets iterates over them, so they must not be null.
     */
    public byte[] nvData;

    public MmiStageSetNvkeyInfo(LorvevelMmiMgr158x mMmiMgr, short nvId, byte[] data){
        super(mMmiMgr);
        this.raceId = 2573;
        this.nvId = nvId;
        this.nvData = data;
        logTag = "MmiStageSetNvkeyInfo";
    }


    @Override
    public final void genRacePackets() {
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        for(byte b: nvIdBytes){
            payloadBytes.write(b);
        }
        for(byte b: nvData){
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
        // Bytes 2 and 3 are used only for the log line.
        short payloadLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + payloadLen);
        gLogger.d(logTag, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = packetMap.get(logTag);


        // 9 bytes is the minimum needed to read the echoed id at indices 7 and 8. Unlike the read
        // stage, no data block is expected after it.
        if(eventId != 2573 || payload.length < 9){
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        else{
            // Bytes 7 and 8 echo the nvId the device wrote.
            short idInPayload = Converter.bytesToShort(payload[8], payload[7]);
            if(nvId != idInPayload){
                gLogger.d(logTag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + idInPayload);
                respSuccess = false;
                this.status = -1;
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
            else{
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                respSuccess = true;
                this.status = 0;

                AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
                // The listener receives nvData as it was sent, not bytes taken from the reply.
                gLorvevelMmiListenerMgr.notifyNvkeyInfo(agentPartner.getId(), payload[6], nvId, nvData);
            }
        }
    }

}
