/*
 * Reads the game/chat mix ratio from the device and passes it to the listener manager.
 * genRacePackets sends item id 11 as two bytes, low first, and records the packet in packetMap.
 * parsePayloadAndCheckCompeted retrieves that packet by stageName and rejects responses with the
 * wrong id, fewer than 10 bytes or a mismatched item echo in bytes 7 and 8. On ack 0 it reports
 * byte 9.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetGameChatMixRatio extends MmiStage {
    public final short itemId = 11;

    public MmiStageGetGameChatMixRatio(LorvevelMmiMgr1568 manager) {
        super(manager);
        stageName = "MmiStageGetGameChatMixRatio";
        raceId = 11395;
        raceType = 91;
    }

    @Override
    public void genRacePackets() {
        // Casting to byte keeps the low 8 bits, so 11 yields {0x0B, 0x00}.
        byte[] payload = new byte[]{(byte) itemId, (byte) (itemId >> 8)};
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        // This local shadows the inherited status field; the failure paths use this.status to
        // reach the field.
        byte status = 0;
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = packetMap.get(stageName);

        if(packetid != raceId ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            this.status = -1;
            return;
        }

        // Byte 9 is the last one read, so 10 bytes is the minimum.
        if (payload.length < 10) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            this.status = -1;
            return;
        }

        if (payload[7] != (byte) itemId || payload[8] != (byte) (itemId >> 8)) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            this.status = -1;
            return;
        }

        if (ack == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            // Only the local is set here, so the inherited status field keeps its previous value
            // on success.
            status = payload[9];
            gLorvevelMmiListenerMgr.notifyGameChatMixRatio(status);
        } else {
            // A nonzero ack sends no notification and leaves respSuccess and the status field
            // unchanged.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
