/*
 * Reads the share mode state and reports it to the listener manager. genRacePackets sends the
 * value 12 converted by shortToBytes, queues the packet and records it in packetMap.
 * parsePayloadAndCheckCompeted silently ignores responses whose id differs from raceId or whose
 * module id in bytes 6 and 7 is not 12, and leaves the packet status as it was. Otherwise byte 8
 * decides between Success and Error.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage {

    public final short itemId = 12;

    
    public MmiStageGetShareMode(LorvevelMmiMgr1568 manager) {
        super(manager);
        stageName = "MmiStageGetShareMode";
        raceId = 2305;
        raceType = 91;
    }

    @Override
    public final void genRacePackets() {
        // The literal 12 equals itemId's value.
        byte[] payload = Converter.shortToBytes((short)12);
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(p);
        packetMap.put(stageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        if(packetid != raceId)
            return;

        short moduleID = Converter.bytesToShort(payload[7],  payload[6]);
        gLogger.d(stageName, "module id = " + moduleID);

        // A foreign module id returns before packetMap is read, so the stored packet keeps its
        // current status.
        if(moduleID != 12){
            return;
        }

        RacePacket p = packetMap.get(stageName);

        // Byte 8 acts as the result code, with 0 meaning byte 9 holds the state; the ack argument
        // is not consulted.
        if(payload[8] == 0){
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            byte status = payload[9];
            gLorvevelMmiListenerMgr.notifyShareModeState(status);

        }
        else{
            gLogger.d(stageName, "status= " + Converter.byte2HexStr(payload[8]));
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            // respSuccess is not changed on this path.
            this.status = -1;
        }
    }

}
