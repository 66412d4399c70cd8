/*
 * Queues one 0x1102 request with no payload under its TAG. MmiStage.handleResp hands this stage
 * byte 6 of the reply as the status, and the stage succeeds only when that byte is 0 and byte 7 is
 * present.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Reads the game mode state (0 off, 1 on) with 0x1102: status at byte 6, state at byte 7.
 */
public class MmiStageGetGameMode extends MmiStage {

    public MmiStageGetGameMode(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x1102;
        mRaceRespType = RacePacket.TYPE_RESPONSE;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A nonzero status, or a reply too short to hold byte 7, leaves the packet NotSend, so
        // isCompleted stays false and doRetry would queue it again.
        if (status != 0 || packet.length < 8) {
            mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
        // Byte 7 is handed on raw, without checking that it is 0 or 1.
        gLorvevelMmiListenerMgr.notifyGameModeState(packet[7]);
    }
}
