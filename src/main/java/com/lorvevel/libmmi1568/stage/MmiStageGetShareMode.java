package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage {

    public final short itemId = 12;

    
    public MmiStageGetShareMode(LorvevelMmiMgr1568 manager) {
        super(manager);
        TAG = "MmiStageGetShareMode";
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes((short)12);
        RacePacket p = new RacePacket((byte) 90, (int)mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

        if(packetid != (int)mRaceId)
            return;

        short moduleID = Converter.bytesToShort(payload[7],  payload[6]);
        gLogger.d(TAG, "module id = " + moduleID);

        if(moduleID != 12){
            return;
        }

        RacePacket p = (RacePacket) mCmdPacketMap.get(TAG);

        if(payload[8] == 0){
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            byte status = payload[9];
            gLorvevelMmiListenerMgr.notifyShareModeState(status);

        }
        else{
            gLogger.d(TAG, "status= " + Converter.byte2HexStr((byte) payload[8]));
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        }
    }

}
