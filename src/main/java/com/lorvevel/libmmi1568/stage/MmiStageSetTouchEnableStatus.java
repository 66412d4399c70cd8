/*
 * Enables or disables a feature with id 0x0000 through race id 0x2C82 and reports the result to
 * listeners. genRacePackets writes the two feature id bytes and a 1 or 0 flag, then queues the
 * packet and puts it in packetMap under stageName. parsePayloadAndCheckCompeted reads the packet
 * back from there, so the command must be generated before any reply is parsed. The reply checks
 * run in order: length and race id, then the echoed feature id, then the status byte.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetTouchEnableStatus extends MmiStage
{
    public boolean         touchEnabled;
    /**
     * This field is not final, and both genRacePackets and the reply check read its current value.
     * With 0x0000 the command starts with two zero bytes, and the reply must carry zeros at bytes
     * 7 and 8.
     */
    public short           featureId       = 0x0000;


    public MmiStageSetTouchEnableStatus(LorvevelMmiMgr1568 mmiMgr, boolean enable)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetTouchEnableStatus";
        this.touchEnabled = enable;
        this.raceId = 0x2C82;
        this.raceType = 0x5b;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[3];
        payload[0] = (byte) (featureId & 0x00ff);
        payload[1] = (byte) ((featureId >> 8) & 0x00ff);

        if (touchEnabled)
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


        // Checking the length first keeps the later reads of indices 6 to 8 within bounds.
        if(raceId != this.raceId || payload.length < 9)
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }


        if(payload[7] != (byte) (featureId & 0x00ff) || payload[8] != (byte) ((0x0000ff00 & featureId)>>8))
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }


        if(payload[6] != 0)
        {
            gLogger.d(this.stageName, "status= " + Converter.byte2HexStr(payload[6]));
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
            return;
        }
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        // Listeners get the requested flag as 1 or 0, and only after the reply's status byte is 0.
        this.gLorvevelMmiListenerMgr.notifyTouchOnOff((byte)(touchEnabled?0x01:0x00));

    }
}
