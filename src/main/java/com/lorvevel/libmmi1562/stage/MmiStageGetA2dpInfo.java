/*
 * Sends one payload-free command 0x0CCF and passes the whole reply, wrapped in an A2dpInfo, to the
 * listener manager.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetA2dpInfo extends MmiStage {

    public MmiStageGetA2dpInfo(LorvevelMmiMgr mgr) {
        super(mgr);
        // Same text as the class's simple name, which the base constructor already uses; it is
        // also the mPktMap key.
        mStageName = "MmiStageGetA2dpInfo";
        mExpectedCmdId = 0x0CCF;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "resp packet: " + Converter.byte2HexStr(response));
        if (mExpectedCmdId != cmdId) {
            return;
        }

        // Status is forced to 0 on any reply with the expected id, so handleResp counts it a
        // success regardless of the device's status byte.
        mStatusCode = 0;
        mIsRespSuccess = true;
        RacePacket cmdPkt = mPktMap.get(mStageName);
        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        mListenerMgr.notifyA2dpInfo(new A2dpInfo(response));
    }

}
