/*
 * Sends one 0x1102 command without payload and waits for a 0x5B reply. On success it marks the
 * packet Success and passes the state byte to the listener manager; on failure it marks the packet
 * NotSend and sets the stage status to -1.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Reads the game mode state (0 off, 1 on) with 0x1102: the reply holds the status at byte 6 and the
 * state at byte 7.
 */
public class MmiStageGetGameMode extends MmiStage {

    public MmiStageGetGameMode(LorvevelMmiMgr mgr) {
        super(mgr);
        mStageName = "GetGameMode";
        mExpectedCmdId = 0x1102;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int respType) {
        mLogger.d(mStageName, "resp packet: " + Converter.byte2HexStr(response));
        RacePacket packet = mPktMap.get(mStageName);
        // A nonzero status, or a reply too short to hold byte 7 (for example a 7-byte reply),
        // counts as a failure.
        if (statusCode != 0 || response.length < 8) {
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mListenerMgr.notifyGameModeState(response[7]);
    }
}
