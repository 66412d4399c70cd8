/*
 * Reads the sidetone state byte and forwards it to the listener manager. genRacePackets encodes
 * item id 7 low byte first, queues the packet and keeps it in packetMap.
 * parsePayloadAndCheckCompeted retrieves that packet by stageName. It marks it Success only when
 * the id matches, the payload reaches 10 bytes, bytes 7 and 8 echo the item id and ack is 0.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetSidetoneState extends MmiStage {
    public final short itemId = 7;

    public MmiStageGetSidetoneState(LorvevelMmiMgr1568 manager) {
        super(manager);
        stageName = "MmiStageGetSidetoneState";
        raceId = 11395;
        raceType = 91;
    }

    @Override
    public final void genRacePackets() {
        // 7 yields {0x07, 0x00}.
        byte[] payload = new byte[]{(byte) itemId, (byte) (itemId >> 8)};
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        // This local shadows the inherited status field, which the failure paths reach through
        // this.status.
        byte status = 0;
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = packetMap.get(stageName);

        if(packetid != raceId ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            this.status = -1;
            return;
        }

        // Byte 9 is read on success, so 10 bytes are required.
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
            status = payload[9];
            // Only the local is assigned, so the inherited status field is not updated on success.
            gLorvevelMmiListenerMgr.notifySidetoneState(status);
        } else {
            // A nonzero ack sends no notification and leaves respSuccess unchanged.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
