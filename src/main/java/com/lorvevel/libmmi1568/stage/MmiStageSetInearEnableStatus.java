/*
 * Sends a command under race id 0x2C82 that switches a feature with id 0x0002 on or off, and
 * interprets the reply. genRacePackets writes the feature id low byte first and then 1 or 0 for
 * the flag, queues the packet and records it in packetMap under stageName.
 * parsePayloadAndCheckCompeted looks that packet up again, so genRacePackets must have run first.
 * The reply is checked in three steps: length and race id, then the echoed feature id, then the
 * status byte. Only when all three pass is the listener told the requested state.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetInearEnableStatus extends MmiStage
{
    public boolean         inearEnabled;
    public short           featureId       = 0x0002;


    public MmiStageSetInearEnableStatus(LorvevelMmiMgr1568 mmiMgr, boolean enable)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetInearEnableStatus";
        this.inearEnabled = enable;
        this.raceId = 0x2C82;
        this.raceType = 0x5b;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[3];
        // With featureId 0x0002 this gives payload 0x02, 0x00, followed by the flag byte.
        payload[0] = (byte) (featureId & 0x00ff);
        payload[1] = (byte) ((featureId >> 8) & 0x00ff);

        if (inearEnabled)
            payload[2] = 1;
        else
            payload[2] = 0;


        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {

        gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = this.packetMap.get(this.stageName);


        if(raceId != this.raceId || payload.length < 9)
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }


        // Bytes 7 and 8 must echo featureId in the order it was sent. A mismatch is handled like a
        // wrong packet and marks it NotSend rather than Error.
        if(payload[7] != (byte) (featureId & 0x00ff) || payload[8] != (byte) ((0x0000ff00 & featureId)>>8))
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }


        // A non-zero byte 6 is a device-side failure, so the packet is marked Error and status is
        // set to -1.
        if(payload[6] != 0)
        {
            gLogger.d(this.stageName, "status= " + Converter.byte2HexStr(payload[6]));
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
            return;
        }
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        this.gLorvevelMmiListenerMgr.notifyIrOnOff((byte)(inearEnabled?0x01:0x00));

    }
}
