/*
 * Requests the battery level for the agent side and forwards it to the listeners. genRacePackets
 * sends command 0x0cce with one zero byte and stores the packet under mStageName; the response
 * handler fetches it by that name, returns quietly if none is stored, and marks it NotSend on a
 * nonzero status or Success after reading the level.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.util.Locale;

public class MmiStageTwsGetBattery extends MmiStage {

    public byte partnerId;


    public MmiStageTwsGetBattery(LorvevelMmiMgr mgr) {
        super(mgr);
        this.mStageName = "GetBattery";
        this.mExpectedCmdId = 0x0cce;
        this.partnerId = AgentPartnerEnum.AGENT.getId();
        this.mExpectedType = 0x5d;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = 0;
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, payload);
        this.mCmdPacketQueue.offer(p);

        mPktMap.put(this.mStageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int peerId, byte[] payload, byte status, int raceStatus) {
        this.mLogger.d(this.mStageName, "resp status: " + status);
        RacePacket p = this.mPktMap.get(this.mStageName);
        if (p == null) return;
        if (status != 0) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 8 of the reply holds the level, which is passed on with partnerId, set to the
        // agent's id in the constructor.
        byte percent = payload[8];

        this.mLogger.d(this.mStageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", partnerId, percent));

        this.mIsRespSuccess = true;
        this.mStatusCode = 0;
        p.setPacketStatusEnum(PacketStatusEnum.Success);
        this.mListenerMgr.notifyBattery(partnerId, percent);
    }
}
