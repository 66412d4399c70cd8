/*
 * Queries a state byte with command 0x2C00, which carries no payload, and passes it to
 * notifyFindMeState. The handler checks neither commandId nor packetType. Any reply routed here
 * with status 0 marks the packet Success and reports byte 7. Any other status marks it NotSend
 * without notifying the listener.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageQueryFindMeState extends MmiStage {

    public MmiStageQueryFindMeState(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x2C00;
        mRaceRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "RACE_FIND_ME_QUERY_STATE resp status: " + status);
        RacePacket p = mCmdPacketMap.get(TAG);
        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            // The state is byte 7. mIsRespSuccess and mStatusCode are never set, only the packet status.
            byte findMeState = payload[7];
            gLorvevelMmiListenerMgr.notifyFindMeState(findMeState);
        }else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
