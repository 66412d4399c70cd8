/*
 * Sends a request with no payload under id 0x2C11. When the reply payload is exactly 7 bytes, the
 * stored packet is marked Success and byte 6 is forwarded to notifyIrOnOff. Any other length sets
 * mIsRespSuccess to false and mStatusCode to -1, marks the packet NotSend and notifies no one.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_GetOnOff extends MmiStage {

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_IR_GetOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        mStageName = "MmiStage_IR_GetOnOff";
        mExpectedCmdId = 0x2C11;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "MmiStage_IR_GetOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = mPktMap.get(mStageName);

        // The length check makes index 6 the last byte, so the read below stays in range; the
        // reply's cmdId and status are not looked at.
        if (payload.length != 7) {
            mIsRespSuccess = false;
            this.mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;
        byte mode = payload[6];
        mListenerMgr.notifyIrOnOff(mode);

    }

}
