/*
 * Sends an on/off setting for item 8 and confirms it to the listener manager once the device
 * accepts it. The constructor stores the requested flag. genRacePackets encodes the item id and
 * the flag into three bytes, queues the packet and records it in packetMap.
 * parsePayloadAndCheckCompeted requires a matching id, at least 9 bytes and the item echo in bytes
 * 7 and 8, and byte 6 then decides between Success and Error.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetAdvancedPassthroughStatus extends MmiStage {

    public short itemId = 8;

    /**
     * Requested state, read both by genRacePackets and by the success notification.
     */
    public boolean enabled;

    public MmiStageSetAdvancedPassthroughStatus(LorvevelMmiMgr1568 manager, boolean enable)
    {
        super(manager);
        stageName = "MmiStageSetAdvancedPassthroughStatus";
        this.enabled = enable;

        raceId = 11394;
        raceType = 91;
        
    }

    @Override
    public final void genRacePackets() {
        // The layout is item id low byte, item id high byte, then 1 for enabled or 0 for disabled,
        // so enabled gives {0x08, 0x00, 0x01}.
        byte[] payload = new byte[3];
        payload[0] = (byte) (this.itemId & 0xFF);
        payload[1] = (byte) ((this.itemId >> 8) & 0xFF);
        if (enabled)
            payload[2] = (byte) 0x01;
        else
            payload[2] = (byte) 0x00;

        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = packetMap.get(stageName);

        // Byte 8 is the last one checked, so 9 bytes is the minimum.
        if(packetid != raceId || payload.length < 9) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        if (payload[7] == (byte) (this.itemId & 0xFF) && payload[8] == (byte) ((this.itemId >> 8) & 0xFF)) {
            // Byte 6 is treated as the result code; the ack argument is not read.
            if (payload[6] == 0) {
                p.setPacketStatusEnum(PacketStatusEnum.Success);
                // Reports the flag that was requested, not a value read from the response.
                gLorvevelMmiListenerMgr.notifyAdvancedPassthroughOnOff(enabled?(byte)0x01:(byte)0x00);
            } else {
                gLogger.d(stageName, "status= " + Converter.byte2HexStr(payload[6]));
                p.setPacketStatusEnum(PacketStatusEnum.Error);
                // respSuccess is left unchanged on this error path.
                status = -1;
            }
        } else {
            // A mismatched echo is handled like a malformed response (NotSend), not like a device
            // error.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
        }
    }
}
