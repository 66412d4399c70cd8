/*
 * Sends the share mode byte under race id 0x0900 together with module id 0x000c, and checks the
 * device's answer. genRacePackets places the module id bytes from Converter.shortToBytes in front
 * of the mode byte, queues the packet and records it in packetMap under stageName.
 * parsePayloadAndCheckCompeted reacts only to replies that carry this race id, are at least 9
 * bytes long and echo the module id. Any other reply changes neither the packet nor the stage's
 * status.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetShareMode extends MmiStage
{

    public final short     moduleId        = 0x000c;

    public byte     shareMode;

    public MmiStageSetShareMode(LorvevelMmiMgr1568 mmiMgr,byte shareMode)
    {
        super(mmiMgr);

        this.stageName = "MmiStageSetShareMode";
        this.shareMode = shareMode;
        this.raceId = 0x0900;
        this.raceType = 0x5b;

    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload;
        byte[] moduleIdBytes = Converter.shortToBytes(moduleId);
        payload = new byte[3];

        // The first two bytes from shortToBytes become payload 0–1. payload[2] is the raw mode
        // value passed to the constructor.
        System.arraycopy(moduleIdBytes, 0, payload, 0, 2);
        payload[2] = shareMode;

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {
        gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(payload));

        if(raceId == this.raceId && payload.length >= 9)
        {
            // In this reply the module id sits at 6–7 and the status at 8, unlike the 0x2C82
            // stages. A reply shorter than 9 bytes is ignored.
            short respModuleId = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(this.stageName, "module id = " + respModuleId);

            // When the module id differs, the reply is dropped without effect and the packet keeps
            // its status.
            if(respModuleId == moduleId)
            {


                RacePacket packet = this.packetMap.get(this.stageName);

                if(payload[8] != 0)
                {
                     gLogger.d(this.stageName, "status= " + Converter.byte2HexStr(payload[8]));
                    packet.setPacketStatusEnum(PacketStatusEnum.Error);
                    this.status = -1;
                    return;
                }
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                // payload[8] is always 0 here, because any other value returned above, so
                // listeners are notified with 0.
                this.gLorvevelMmiListenerMgr.notifySetShareModeStatus(payload[8]);


            }
        }
    }
}
