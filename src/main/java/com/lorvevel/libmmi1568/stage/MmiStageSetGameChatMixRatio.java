/*
 * Sets the game/chat mix ratio and, once the device reports success, echoes the requested value to
 * the listener manager. The constructor truncates the ratio to a byte. genRacePackets sends item
 * id 11 followed by that byte, queues the packet and records it in packetMap.
 * parsePayloadAndCheckCompeted rejects wrong ids, payloads under 9 bytes and mismatched item
 * echoes, then uses byte 6 as the result code.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetGameChatMixRatio extends MmiStage {
    public final short itemId = 11;
    public byte ratio;

    public MmiStageSetGameChatMixRatio(LorvevelMmiMgr1568 manager, int ratio) {
        super(manager);
        stageName = "MmiStageSetGameChatMixRatio";

        // Only the low 8 bits are kept, so 300 becomes 44, and values from 128 to 255 are stored
        // as negative bytes.
        this.ratio = (byte)(ratio & 0xFF);

        raceId = 11394;
        raceType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[3];
        payload[0] = (byte) itemId;
        payload[1] = (byte) (itemId >> 8);
        // A ratio of 50 gives {0x0B, 0x00, 0x32}.
        payload[2] = ratio;

        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = packetMap.get(stageName);

        if(packetid != raceId ||  payload.length < 9){
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            status = -1;
            return;
        }

        if (payload[7] != (byte) itemId || payload[8] != (byte) (itemId >> 8)) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            status = -1;
            return;
        }

        // The ack argument is not consulted; byte 6 alone decides the outcome.
        if (payload[6] == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            // This is the same notification the read stage uses, but it passes the requested
            // ratio, not a value from the response.
            gLorvevelMmiListenerMgr.notifyGameChatMixRatio(ratio);
        }
        else {
            gLogger.d(stageName, "status= " + Converter.byte2HexStr(payload[6]));
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            // respSuccess is left unchanged on this error path.
            status = -1;
        }
    }
}
