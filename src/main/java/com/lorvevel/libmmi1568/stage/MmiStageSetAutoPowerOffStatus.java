package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetAutoPowerOffStatus extends MmiStage {

    public short itemId = 1;   

    public boolean enabled;
    public int timeout;

    public MmiStageSetAutoPowerOffStatus(LorvevelMmiMgr1568 manager, boolean enable, int timeout_in_minutes)
    {
        super(manager);
        TAG = "MmiStageSetAutoPowerOffStatus";
        this.enabled = enable;
        this.timeout = timeout_in_minutes;

        mRaceId = 11394;
        mRaceRespType = 91;  
        
    }

    @Override
    public final void genRacePackets() {     
        // item id, enable flag (2 bytes) and timeout (2 bytes), all little-endian
        byte[] payload = new byte[6];
        payload[0] = (byte)(this.itemId & 0xFF);
        payload[1] = (byte)((this.itemId >> 8) & 0xFF);        
        if (enabled) {
            payload[2] = (byte)0x01;
            payload[3] = (byte)0x00;
        } else {
            payload[2] = (byte)0x00;
            payload[3] = (byte)0x00;
        }
        payload[4] = (byte)(timeout & 0xFF);
        payload[5] = (byte)((timeout>>8) & 0xFF);        
        RacePacket p = new RacePacket((byte) 90, (int)mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error) 
    {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));  
        RacePacket p = (RacePacket) mCmdPacketMap.get(TAG);

        if(packetid != (int)mRaceId ||  payload.length < 9){
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            return;            
        }

        if (payload[7] != (byte) (this.itemId & 0xFF) || payload[8] != (byte) ((this.itemId >> 8) & 0xFF)) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            return;
        }
        
        if (payload[6] == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifySetAutoPowerOffStatus(payload[6]);
        }
        else {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr((byte) payload[6]));            
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            this.mStatusCode = -1;
        }
    }

}
