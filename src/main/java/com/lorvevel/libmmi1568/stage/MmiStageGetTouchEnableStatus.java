/*
 * Queries an enable flag for item 0 and reports it through notifyTouchOnOff. genRacePackets sends
 * the item id as two bytes, low first, queues the packet and stores it in packetMap under
 * stageName. parsePayloadAndCheckCompeted retrieves that packet to set Success or NotSend. A
 * response is rejected if its id differs from raceId, it has fewer than 10 bytes or bytes 7 and 8
 * do not echo the item id.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetTouchEnableStatus extends MmiStage {
    
    /**
     * The field is not final, but genRacePackets and the echo check both read it, so they stay
     * consistent.
     */
    public short itemId = 0;

    public MmiStageGetTouchEnableStatus(LorvevelMmiMgr1568 manager)
    {
        super(manager);
        stageName = "MmiStageGetTouchEnableStatus";

        raceId = 11395;
        raceType = 91;  
        
    }

    @Override
    public final void genRacePackets() {     
        // The value 0 gives {0x00, 0x00}.
        byte[] payload = new byte[]{ (byte)(this.itemId & 0xFF) , (byte)((this.itemId >> 8) & 0xFF) };
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error) 
    {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));  
        RacePacket p = packetMap.get(stageName);

        if(packetid != raceId) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        // Byte 9 is read on success, so 10 bytes is the minimum.
        if (payload.length < 10)  {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        if (payload[7] != (byte) (this.itemId & 0xFF) || payload[8] != (byte)((this.itemId>>8) & 0xFF) ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        if (ack == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            // Byte 9 is forwarded unchanged; respSuccess and status are not set on this path.
            gLorvevelMmiListenerMgr.notifyTouchOnOff(payload[9]);
        }
        else {
            // A nonzero ack only marks the packet NotSend, with no notification.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
