package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Asks the device to reclaim NV key space for a value of the given length (0x0A03, the length as a
 * little-endian 16-bit value), ahead of writing it. The relay subclass asks the partner.
 */
public class MmiStage_ReclaimNvkey extends MmiStage {
    private final short mLength;

    public MmiStage_ReclaimNvkey(LorvevelMmiMgr mgr, short length) {
        super(mgr);
        mLength = length;
        mExpectedCmdId = 0x0A03;
        mExpectedType = (byte) 0x5B;
        mStopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] len = Converter.shortToBytes(mLength);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A03, new byte[]{len[0], len[1]});
        if (mRelayMode) {
            packet = wrapInRelay(packet);
        }
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int respType) {
        mLogger.d(mStageName, "reclaim nvkey resp status: " + statusCode);
        mPktMap.get(mStageName).setPacketStatusEnum(statusCode == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
    }
}
