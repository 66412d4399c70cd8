/*
 * Requests the link history with an empty-payload 0x2C86 command and splits the reply into fixed
 * 37-byte records. isExpectedResp accepts only type 0x5B replies to 0x2C86 whose bytes 7, 8 and 9
 * match commandType, subCommandId and zero. parsePayloadAndCheckCompeted then reads the count at
 * byte 10 and the records after it before notifying the listener.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MmiStageGetLinkHistory extends MmiStage {

    /**
     * Compared with payload[8] in isExpectedResp; the byte is widened to int for the comparison,
     * so only 0x01 matches.
     */
    public final short subCommandId = (short) 0x0001;
    public final byte commandType = (byte) 0x02;

    public MmiStageGetLinkHistory(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetLinkHistory";

        // The same id serves as the request command and as the expected response id.
        mExpectedCmdId = 0x2C86;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        // opcode = 90
        RacePacket raceCmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, new byte[]{});
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final boolean isExpectedResp(int cmdId, int type, byte[] payload) {
        if( type != mExpectedType){return false;}
        if( cmdId != mExpectedCmdId ){return false;}

        // bytes up to index 9 are read below
        if(payload.length < 10)
            return false;

        if (payload[7] != commandType) {
            return false;
        }

        if (payload[8] != subCommandId) {
            return false;
        }

        if (payload[9] != 0x00) {

            return false;
        }
        return true;

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        mLogger.d(mStageName , "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket racePacket = mPktMap.get(mStageName);

        if (status == 0 && payload.length > 10) {
            // Read as a signed byte, so a count above 0x7F is negative and the loop below adds no
            // records.
            byte linkHistoryCount = payload[10];
            List<byte[]> linkHistoryInfoList = new LinkedList<>();
            int startIndex = 11;
            int perLinkHistoryInfoLength = 37;
            // Stops at the count or when the next record would pass the payload end. For example,
            // 85 bytes with a count of 3 gives records at 11–47 and 48–84 only, since 85+37
            // exceeds 85.
            for (int i = 0; i < linkHistoryCount && startIndex + perLinkHistoryInfoLength <= payload.length; i++) {
                byte[] linkHistoryInfo = Arrays.copyOfRange(payload, startIndex, startIndex + perLinkHistoryInfoLength);
                linkHistoryInfoList.add(linkHistoryInfo);
                startIndex += perLinkHistoryInfoLength;
            }
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;

            // The count is passed as read, even if fewer records fit in the payload.
            mListenerMgr.notifyLinkHistory(linkHistoryCount, linkHistoryInfoList);

        } else {
            // A non-zero status or a payload of 10 bytes or fewer lands here, and mIsRespSuccess
            // is not set.
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
