/*
 * Builds and checks a single command that sets the game mic volume. The constructor fixes race id
 * 0x2C82 and keeps the low byte of the requested volume. genRacePackets encodes module id 0x000c
 * low byte first, followed by that byte, then queues the packet and stores it in packetMap under
 * stageName. parsePayloadAndCheckCompeted later fetches that packet by stageName, so it must run
 * after genRacePackets. It then marks the packet NotSend, Error or Success from the reply.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetGameMicVolume extends MmiStage
{

    public final short     moduleId        = 0x000c;
    public byte     micVolume;

    public MmiStageSetGameMicVolume(LorvevelMmiMgr1568 mmiMgr,int volume)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetGameMicVolume";
        // Only the low 8 bits survive, so a volume of 300 (0x12C) is sent as 0x2C, which is 44.
        this.micVolume = (byte) (volume & 0x000000ff);

        this.raceId = 0x2C82;
        this.raceType = 0x5b;
    }

    @Override
    public void genRacePackets()
    {
        byte[] payload = new byte[3];

        payload[0] = (byte) (moduleId & 0x000000ff);        //featureId
        payload[1] = (byte) ((moduleId & 0x0000ff00) >> 8);
        payload[2] = micVolume;


        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {
        gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = this.packetMap.get(this.stageName);

        // The reply must echo the race id and carry the module id at bytes 7–8 in the same
        // low/high order as sent. Any mismatch, or a reply shorter than 9 bytes, marks the packet
        // NotSend.
        if(raceId != this.raceId || payload.length < 9 || payload[7] != (byte) (moduleId & 0x000000ff) || payload[8] != (byte) ((0x0000ff00 & moduleId) >> 8))
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        // Byte 6 holds the device status. Only 0 counts as success and passes the stored volume to
        // the listener.
        if(payload[6] != 0)
        {
            gLogger.d(this.stageName, "status= " + Converter.byte2HexStr(payload[6]));
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        this.gLorvevelMmiListenerMgr.notifyGameMicVolume(this.micVolume);
    }

}
