package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Turns game mode on or off with the key event command 0x1101 (0xA4 on, 0xA5 off). The listeners
 * hear the state the device is left in: the requested one, or the other on a failure.
 */
public class MmiStageSetGameMode extends MmiStage {
    private final boolean mEnable;

    public MmiStageSetGameMode(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mEnable = enable;
        mRaceId = 0x1101;
        mRaceRespType = RacePacket.TYPE_RESPONSE;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, new byte[]{(byte) (mEnable ? 0xA4 : 0xA5), 0x00});
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        boolean success = status == 0;
        mCmdPacketMap.get(TAG).setPacketStatusEnum(success ? PacketStatusEnum.Success : PacketStatusEnum.Error);
        gLorvevelMmiListenerMgr.notifyGameModeStatueChanged(success == mEnable);
    }
}
