/*
 * Sends one packet built from a caller-supplied header and forwards the reply to the listener
 * manager as raw bytes.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageCommon extends MmiStage {

    private byte mCmdType;
    private byte[] mPayload;

    /**
     * The header gives the command type at index 1, the id from bytes 5 and 4, and the payload
     * from index 6 onward. It must be at least 6 bytes, so an 8-byte header yields a 2-byte
     * payload. respType becomes the expected reply type.
     */
    public MmiStageCommon(LorvevelMmiMgr mgr, byte[] rawDataPrefixHeader, byte respType) {
        super(mgr);
        this.mExpectedCmdId = Converter.bytesToU16(rawDataPrefixHeader[5], rawDataPrefixHeader[4]);
        this.mCmdType = rawDataPrefixHeader[1];
        this.mExpectedType = respType;
        mPayload = new byte[rawDataPrefixHeader.length - 6];
        System.arraycopy(rawDataPrefixHeader, 6, mPayload, 0, mPayload.length);
    }

    @Override
    public final void genRacePackets() {
        RacePacket cmdPkt = new RacePacket(mCmdType, mExpectedCmdId, mPayload);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        mLogger.d(mStageName, "MmiStageCommon resp: " + Converter.byte2HexStr(response));
        // Any reply with the expected id counts as success with status 0, whatever status byte the
        // device sent.
        if (mExpectedCmdId != cmdId) {
            return;
        }

        RacePacket cmdPkt = mPktMap.get(mStageName);
        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        mListenerMgr.notifyCustomResp(response);
    }


}
