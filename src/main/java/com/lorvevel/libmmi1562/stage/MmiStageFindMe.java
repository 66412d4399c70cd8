/*
 * Sends one command-0x2C01 packet carrying the blink, ring and target bytes, and marks it Success
 * only when the reply status is 0.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageFindMe extends MmiStage {

    private byte mBlink;
    private byte mRing;
    private byte mTarget;

    public MmiStageFindMe(LorvevelMmiMgr mgr, byte blink, byte ring, byte target) {
        super(mgr);
        mExpectedCmdId = 0x2C01;
        mExpectedType = (byte) 0x5B;

        this.mBlink = blink;
        this.mRing = ring;
        this.mTarget = target;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload;
        // Three-byte payload in constructor order: blink, ring, target.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mBlink);
        out.write(mRing);
        out.write(mTarget);

        payload = out.toByteArray();
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        int status = statusCode;
        mLogger.d(mStageName, "RACE_FIND_ME resp status: " + status);

        RacePacket cmdPkt = mPktMap.get(mStageName);
        // A nonzero status leaves the packet NotSend, so isRetryUpToLimit re-queues it without
        // raising its retry counter.
        if (0 == status) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
