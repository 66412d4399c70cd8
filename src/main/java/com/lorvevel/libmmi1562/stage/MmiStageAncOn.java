/*
 * Builds one command-0x0E06 packet whose payload is 0, 10, the filter, an optional mode byte and a
 * sync byte of 1. A reply echoing 10 at index 7 is reported through notifyPassThrough or
 * notifyAncTurnOn depending on the filter, and its status decides whether the packet becomes
 * Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOn extends MmiStage {

    private byte mFilter;
    /**
     * Set only by the three-argument constructor; decides whether mMode is written into the
     * payload.
     */
    private boolean mHasModeParam = false;
    private byte mMode;
    private byte syncMode = 1;

    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter) {
        super(mgr);
        this.mFilter = filter;

        mExpectedCmdId = 0x0E06;
        mExpectedType = (byte) 0x5B;
    }

    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter, byte mode) {
        super(mgr);
        mHasModeParam = true;
        this.mFilter = filter;
        this.mMode = mode;

        mExpectedCmdId = 0x0E06;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload;
        byte statusCode = 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(statusCode);
        out.write(10);
        out.write(mFilter);
        // Filter 9 without a mode gives 00 0A 09 01; with mode 2 it gives 00 0A 09 02 01.
        if (mHasModeParam) {
            out.write(mMode);
        }
        out.write(syncMode);

        payload = out.toByteArray();
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        int cmd = response[7];
        // A mismatched echo leaves mStatusCode and the packet state as they were, so handleResp
        // still judges the reply by its index-6 status.
        if (cmd != 10) {
            return;
        }

        byte status = statusCode;
        mLogger.d(mStageName, "MmiStageAncOn resp status: " + status);
        // filters 9, 10 and 11 are pass-through modes
        if (mFilter == 9 ||
                mFilter == 10 ||
                mFilter == 11) {
            mListenerMgr.notifyPassThrough(status);
        } else {
            mListenerMgr.notifyAncTurnOn(status);
        }

        RacePacket cmdPkt = mPktMap.get(mStageName);
        if (0 == status) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
