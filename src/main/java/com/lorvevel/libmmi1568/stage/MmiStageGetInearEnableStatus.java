package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetInearEnableStatus extends MmiStage {
    
    public short itemId = 2;   

    public MmiStageGetInearEnableStatus(LorvevelMmiMgr1568 manager)
    {
        super(manager);
        TAG = "MmiStageGetInearEnableStatus";

        mRaceId = 11395;
        mRaceRespType = 91;  
        
    }

    @Override
    public final void genRacePackets() {     
        byte[] payload = new byte[]{ (byte)(this.itemId & 0xFF) , (byte)((this.itemId >> 8) & 0xFF) };
        RacePacket p = new RacePacket((byte) 90, (int)mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error) 
    {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));  
        RacePacket p = (RacePacket) mCmdPacketMap.get(TAG);

        if(packetid != (int)mRaceId) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            return;
        }

        if (payload.length < 10)  {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            return;
        }

        if (payload[7] != (byte) (this.itemId & 0xFF) || payload[8] != (byte)((this.itemId>>8) & 0xFF) ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            return;
        }

        if (ack == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyIrOnOff(payload[9]);
        }
        else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
