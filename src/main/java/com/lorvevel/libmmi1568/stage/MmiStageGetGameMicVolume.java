package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetGameMicVolume extends MmiStage{
    public final short itemId = 12;

    public MmiStageGetGameMicVolume(LorvevelMmiMgr1568 manager) {
        super(manager);
        TAG = "MmiStageGetGameMicVolume";
        mRaceId = 11395;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] noPayload = new byte[]{};
        RacePacket p = new RacePacket((byte) 90, mRaceId, noPayload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int packetid, byte[] payload, byte ack, int error)
    {
        byte status = 0;
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = (RacePacket) mCmdPacketMap.get(TAG);

        if(packetid != mRaceId ) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        if (payload.length < 9) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        if (payload[7] != (byte) itemId || payload[8] != (byte) (itemId >> 8)) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        if (ack == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            status = payload[9];
            gLorvevelMmiListenerMgr.notifyGameMicVolume(status);
        } else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
