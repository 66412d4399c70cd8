/*
 * Builds a single command-0x0E06 packet with payload 0, 11, 1. When the reply echoes 11 at index
 * 7, the device status goes to the listener manager and a status of 0 marks the packet Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOff extends MmiStage {

    public MmiStageAncOff(LorvevelMmiMgr mgr) {
        super(mgr);

        mExpectedCmdId = 0x0E06;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload;
        byte statusCode = 0;
        byte agentOrSp = 1;

        // Payload bytes in order: 0, then 11, then 1, giving 00 0B 01.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(statusCode);
        out.write(11);
        out.write(agentOrSp);

        payload = out.toByteArray();
        RacePacket cmdPkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(cmdPkt);
        mPktMap.put(this.mStageName, cmdPkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int type) {
        int cmd = response[7];
        RacePacket cmdPkt = mPktMap.get(mStageName);
        // A reply that does not echo 11 sets status -1, so handleResp counts it as a failure, and
        // leaves the packet NotSend for isRetryUpToLimit to re-queue.
        if (cmd != 11) {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        byte status = statusCode;
        mLogger.d(mStageName, "MmiStageAncOff resp status: " + status);
        mListenerMgr.notifyAncTurnOff(status);
        if (0 == status) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
