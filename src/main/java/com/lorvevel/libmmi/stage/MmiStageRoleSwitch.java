package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageRoleSwitch extends MmiStage {
    /**
     * Used as the mCmdPacketMap key in both methods instead of the inherited TAG; the two uses must
     * match.
     */
    private static final String TAG = "MmiStageRoleSwitch";
    public MmiStageRoleSwitch(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0CD7;
    }

    @Override
    public final void genRacePackets() {
        // This request has no payload.
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, null);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket p = mCmdPacketMap.get(TAG);
        // Only the packet status changes; mIsRespSuccess and mStatusCode are never set.
        if (status ==0)
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        else
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
