/*
 * Asks the device which side the agent is on and stores the answer. genRacePackets queues a
 * request with no payload and records it under the fixed TAG. parsePayloadAndCheckCompeted ignores
 * any response type other than 91, and on status 0 it reads byte 7 to set both
 * MmiStage.agentIsRight and the manager's copy.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageCheckAgentChannel extends MmiStage {
    /**
     * This fixed TAG, not the inherited TAG, is the mCmdPacketMap key, so both methods must use it.
     */
    private static final String TAG = "MmiStageCheckAgentChannel";

    public MmiStageCheckAgentChannel(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3284;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, null);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {

        if(type != 91) {
            return;
        }

        gLogger.d(TAG, "resp status: " + status);

        RacePacket packet = mCmdPacketMap.get(TAG);

        if(0 == status) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            byte isRight = resp[7];
            // Only 0x01 means right, and every other value sets false. The field is static, so
            // every MmiStage instance sees the same value.
            MmiStage.agentIsRight = (isRight == 0x01) ? true : false;
            mMmiMgr.setAgentIsRight(MmiStage.agentIsRight);
        }else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
