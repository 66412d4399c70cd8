/*
 * Sets a sidetone level through race id 0x2C82 with module id 0x0006 and validates the reply.
 * genRacePackets encodes the module id and the level into four bytes, each low byte first, then
 * queues the packet and keeps it in packetMap under stageName. parsePayloadAndCheckCompeted
 * retrieves the packet by that name, so genRacePackets must have run first. A reply with the wrong
 * race id, fewer than 9 bytes or a different module id at bytes 7–8 marks the packet NotSend. A
 * non-zero byte 6 marks it Error. Otherwise listeners receive the requested level.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetSidetoneLevel extends MmiStage
{
    public final short     moduleId        = 0x0006;
    public short    sidetoneLevel;


    public MmiStageSetSidetoneLevel(LorvevelMmiMgr1568 mmiMgr,short sidetoneLevel)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetSidetoneLevel";
        this.sidetoneLevel   = sidetoneLevel;

        this.raceId = 0x2C82;
        this.raceType = 0x5b;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[4];



        payload[0] = (byte) (moduleId & 0x000000ff);        //featureId
        payload[1] = (byte) ((moduleId & 0x0000ff00) >> 8);
        // The level goes out low byte first, so 0x0102 becomes 0x02, 0x01, and a negative value
        // such as -1 becomes 0xFF, 0xFF.
        payload[2] = (byte) (sidetoneLevel & 0x000000ff);
        payload[3] = (byte) ((sidetoneLevel & 0x0000ff00) >> 8);

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {
        gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = this.packetMap.get(this.stageName);

        if(raceId != this.raceId || payload.length < 9 || payload[7] != (byte) (moduleId & 0x000000ff) || payload[8] != (byte) ((0x0000ff00 & moduleId) >> 8))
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
        // The value passed on is the one that was requested, since none of the reply bytes read
        // here carry the level.
        this.gLorvevelMmiListenerMgr.notifySidetoneLevel(this.sidetoneLevel);

    }

}
