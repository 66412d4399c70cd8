/*
 * Turns sidetone on or off via race id 0x2C82 and module id 0x0007, then checks the device reply.
 * genRacePackets sends the module id low byte first, followed by the stored 1 or 0. It queues the
 * packet and files it in packetMap under stageName. parsePayloadAndCheckCompeted fetches the
 * packet by that name, so the two methods must run in that order.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetSidetoneState extends MmiStage
{
    public final short     moduleId        = 0x0007;
    public byte    sidetoneState;

    public MmiStageSetSidetoneState(LorvevelMmiMgr1568 mmiMgr, boolean sidetoneState)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetSidetoneState";
        // The boolean is stored as the byte 1 or 0 so it can go straight into the payload and to
        // the listener.
        this.sidetoneState = (byte)(sidetoneState?0x01:0x00);

        this.raceId = 0x2C82;
        this.raceType = 0x5b;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[3];

        payload[0] = (byte) (moduleId & 0x000000ff);        //featureId
        payload[1] = (byte) ((moduleId & 0x0000ff00) >> 8);
        payload[2] = sidetoneState;

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {
        gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = this.packetMap.get(this.stageName);

        // The conditions short-circuit from left to right, so the length check guards the reads of
        // bytes 7 and 8.
        if(raceId != this.raceId || payload.length < 9 || payload[7] != (byte) (moduleId & 0x000000ff) || payload[8] != (byte) ((0x0000ff00 & moduleId) >> 8))
        {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        // Byte 6 is the status. Any non-zero value marks the packet Error, and only 0 reaches the
        // listener with the stored state.
        if(payload[6] != 0)
        {
            gLogger.d(this.stageName, "status= " + Converter.byte2HexStr(payload[6]));
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        this.gLorvevelMmiListenerMgr.notifySidetoneState(this.sidetoneState);
    }
}
