/*
 * Asks for the state of module 5 with command 0x0901 and reports the mode and parameter found in
 * the reply.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAncStatus extends MmiStage {
    /**
     * Sent as two bytes from Converter.shortToBytes and compared with the id echoed in the reply.
     */
    public final short moduleId = 5;

    public MmiStageGetAncStatus(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0901;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "MmiStageGetAncStatus resp packet: " + Converter.byte2HexStr(response));
        RacePacket cmdPkt = mPktMap.get(mStageName);
        if (cmdId != mExpectedCmdId) {
            return;
        }

        // This reply puts the module id at indices 6 and 7, a status at 8, the mode at 9 and an
        // optional parameter at 10 and 11. The index-6 value handleResp took as status is a module
        // id byte here.
        int status = response[8];
        if (status != 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        short id = Converter.bytesToShort(response[7], response[6]);
        mLogger.d(mStageName, "module id = " + id);
        // On a different module id the packet is left unchanged and mStatusCode keeps the index-6
        // value from handleResp.
        if (id != moduleId) {
            return;
        }

        mIsRespSuccess = true;
        mStatusCode = 0;
        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        byte mode = response[9];

        // Replies shorter than 12 bytes report a parameter of 100.
        if (response.length >= 12) {
            short anc_param = Converter.bytesToShort(response[11], response[10]);
            mListenerMgr.notifyAncStatus(mode, anc_param);
        } else {
            mListenerMgr.notifyAncStatus(mode, (short) 100);
        }

    }

}
