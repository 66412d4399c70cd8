/*
 * Reads the share mode state with a no-payload 0x1401 command and passes byte 7 of the reply to
 * notifyShareModeState. The request is filed in mPktMap under mStageName so the parser can mark it
 * Success or Error.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage {

    public MmiStageGetShareMode(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetShareMode";

        mExpectedCmdId = 0x1401;
        mExpectedType = 0x5B;

    }

    @Override
    public final void genRacePackets() {
        // opcode = 90
        RacePacket raceCmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId);
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {

        mLogger.d(mStageName, "resp packet: " + Converter.byte2HexStr(payload));

        // Replies to other commands are ignored.
        if( cmdId != mExpectedCmdId) {return;}
        RacePacket racePacket = mPktMap.get(mStageName);

        // Byte 6 acts as the reply's status; a non-zero value marks Error, sets status -1 and
        // skips the notification.
        if(payload[6] != 0x00){
            mLogger.d(mStageName,"status= "+Converter.byte2HexStr(payload[6]));
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
            this.mStatusCode = -1;
            return;
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }

        // Read only after byte 6 was zero; mIsRespSuccess is not set on this path.
        byte shareModeState = payload[7];

        mListenerMgr.notifyShareModeState(shareModeState);

    }
}
