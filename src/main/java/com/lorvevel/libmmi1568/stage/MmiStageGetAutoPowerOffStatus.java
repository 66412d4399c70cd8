/*
 * Queries the device for an auto power-off setting and reports it to the listener manager.
 * genRacePackets builds a two-byte item id payload, low byte first. It queues the packet and
 * stores it in packetMap under stageName, and parsePayloadAndCheckCompeted later fetches that same
 * packet to mark its status. A response is accepted only when its id equals raceId, it holds at
 * least 13 bytes and bytes 7 and 8 echo the item id.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAutoPowerOffStatus extends MmiStage {
    
    /**
     * Sent and matched as two bytes, low byte first, so 1 becomes {0x01, 0x00}.
     */
    public short itemId = 1;   

    public MmiStageGetAutoPowerOffStatus(LorvevelMmiMgr1568 manager)
    {
        super(manager);
        stageName = "MmiStageGetAutoPowerOffStatus";

        raceId = 11395;
        raceType = 91;  
        
    }

    @Override
    public final void genRacePackets() {     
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

        // Byte 12 is the last one read below, so 13 bytes is the minimum.
        if(packetid != raceId || payload.length < 13) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        // the response echoes the item id in little-endian order
        if (payload[7] != (byte) (this.itemId & 0xFF) || payload[8] != (byte)((this.itemId>>8) & 0xFF) ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        // Bytes 9 and 10 form the enable flag; 0x01, 0x00 gives 1.
        int enabled = payload[9] + (payload[10]<<8);
        // Bytes 11 (low) and 12 (high) are masked to unsigned before combining; 0x2C, 0x01 gives
        // 44 + 256 = 300 minutes.
        int timeout_in_minutes = (payload[11]&0xFF) + ((payload[12]<<8)&0xFF00);
        if (ack == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);

            // When the flag is 0, the timeout is reported as 0 whatever bytes 11 and 12 hold.
            if (enabled == 0) {
                gLorvevelMmiListenerMgr.notifyAutoPowerOffStatus((byte) enabled, 0);
                return;
            }
            gLorvevelMmiListenerMgr.notifyAutoPowerOffStatus((byte) enabled, timeout_in_minutes);
        }
        else {
            // A nonzero ack only marks the packet NotSend. No listener call is made, and
            // respSuccess and status keep their values.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
