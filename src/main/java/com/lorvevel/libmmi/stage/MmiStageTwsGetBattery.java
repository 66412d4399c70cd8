/*
 * Asks for the battery level of the side given by agentOrClient and passes the reported side and
 * level to listeners. genRacePackets queues a one-byte request and stores it under TAG. The reply
 * handler needs that stored packet and returns early without it, then uses status and payload[1]
 * to choose between reporting, completing and requesting a retry.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.util.Locale;

public class MmiStageTwsGetBattery extends MmiStage {
    private byte mAgentOrClient;
    private byte mBatterLevel;

    public MmiStageTwsGetBattery(LorvevelMmiMgr mgr, byte agentOrClient) {
        super(mgr);
        AgentPartnerEnum.AGENT.getId();
        this.mBatterLevel = 0;
        mRaceId = 3286;
        mAgentOrClient = agentOrClient;
        // This is 91, the same value payload[1] is compared against when status is 0.
        secondaryReplyCommandId = 91;
        mRaceRespType = 93;
    }

    @Override
    public final void genRacePackets() {
        byte[] paramBuf = {mAgentOrClient};
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, paramBuf);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(this.TAG, "resp status: " + status);
        RacePacket racePacket = mCmdPacketMap.get(this.TAG);
        // A reply that arrives before genRacePackets has stored a packet under TAG is dropped.
        if (racePacket == null)
            return;
        // On a nonzero status, 2 counts as done and reports level 0 for side 0. Other codes leave
        // mIsCompleted false. Neither case retries.
        if (status != 0) {
            if (status == 2) {
                racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
                mIsCompleted = true;
                progress = 0;
                gLorvevelMmiListenerMgr.notifyBattery((byte) 0, (byte) 0);
            } else {
                mIsCompleted = false;
            }
            needsRetry = false;
        } else {
            // mIsCompleted is set on status 0 even when a retry is requested below.
            mIsCompleted = true;
            // A reply whose byte 1 is 91 carries no level and requests a retry. The stored
            // packet's status is left unchanged on both status-0 paths.
            if (payload[1] == 91) {
                needsRetry = true;
            } else {
                // For example, payload[7] = 1 and payload[8] = 80 give notifyBattery(1, 80). Such
                // a reply needs at least 9 bytes.
                byte _agentOrClient = payload[7];
                byte _mBatterLevel = payload[8];
                gLogger.d(this.TAG, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", _agentOrClient, _mBatterLevel));
                gLorvevelMmiListenerMgr.notifyBattery(_agentOrClient, _mBatterLevel);
            }
        }

    }
}
