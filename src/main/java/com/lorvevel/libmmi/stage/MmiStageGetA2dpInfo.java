package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetA2dpInfo extends MmiStage {

    public MmiStageGetA2dpInfo(LorvevelMmiMgr mgr) {
        super(mgr);

        TAG = "MmiStageGetA2dpInfo";
        mRaceId = 3279;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        // The literal 3279 must stay equal to mRaceId, since the response filter below compares
        // against it. The request has no payload.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 3279);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    /**
     * parse and check race packets resp
     * @param packetId resp id
     * */
    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(resp));
        if(packetId != 3279) {
            return;
        }

        // Status is not checked. Any response with this id counts as success and is parsed into
        // A2dpInfo.
        mStatusCode = 0;
        mIsCompleted = true;

        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);

        A2dpInfo info = new A2dpInfo(resp);
        gLorvevelMmiListenerMgr.notifyA2dpInfo(info);
    }
}
