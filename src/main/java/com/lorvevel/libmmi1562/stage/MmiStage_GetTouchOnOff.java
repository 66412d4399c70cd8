/*
 * Sends a four-byte query and, when the reply passes two checks, forwards payload byte 8 to
 * listeners through notifyTouchOnOff. A reply whose length is not 9, or whose value built from
 * bytes 7 and 6 is not 1, sets mIsRespSuccess to false and mStatusCode to -1, and marks the stored
 * packet NotSend. The constructor sets mStopWhenFail.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_GetTouchOnOff extends MmiStage {

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_GetTouchOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        mStageName = "MmiStage_GetTouchOnOff";
        mExpectedCmdId = 0x0A00;
        mExpectedType = 0x5B;
        mStopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] idByte = Converter.shortToBytes((short) 0xF2F3);
        byte[] valueByte = Converter.shortToBytes((short) 0x0001);
        // The payload is the two bytes of 0xF2F3 followed by the two bytes of 0x0001, in the order
        // Converter.shortToBytes returns them.
        byte[] payload = new byte[]{idByte[0], idByte[1], valueByte[0], valueByte[1]};


        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "MmiStage_GetTouchOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = mPktMap.get(mStageName);

        if (payload.length != 9) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Because the length was checked to be 9, index 8 is the last byte. It is read only after
        // this value, from bytesToShort(payload[7], payload[6]), equals 1.
        int returnValue = Converter.bytesToShort(payload[7], payload[6]);
        if (returnValue != 0x01) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;
        byte mode = payload[8];
        mListenerMgr.notifyTouchOnOff(mode);

    }

}
