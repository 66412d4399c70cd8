/*
 * Requests a battery value through the relay path. A one-byte request built under mRelayRaceId is
 * wrapped by wrapInRelay, queued and stored in mPktMap under "GetBatteryRelay". On a reply with
 * status 0, payload byte 8 goes to listeners together with agentOrClient. Any other status marks
 * the stored packet NotSend and notifies no one.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.util.Locale;

public class MmiStageTwsGetBatteryRelay extends MmiStage {
    /**
     * Defaults to the partner id and is passed unchanged with every battery notification; it is
     * public, so a caller can change it before the reply is parsed.
     */
    public byte agentOrClient = AgentPartnerEnum.PARTNER.getId();

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStageTwsGetBatteryRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mStageName = "GetBatteryRelay";
        mExpectedCmdId = 0x0D01;
        mExpectedType = 0x5D;
        mRelayRaceId = 0x0CD6;
        mRelayRaceType = 0x5D;
        mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[]{0x00};
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        packet = this.wrapInRelay(packet);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {

        mLogger.d(mStageName, "resp status: " + status);
        RacePacket packet = mPktMap.get(mStageName);
        // If nothing is stored under the stage name, for example because genRacePackets has not
        // run, the reply is ignored and no state changes.
        if (packet == null)
            return;
        if (status == 0) {

            byte batteryStatus = payload[8];
            mLogger.d(mStageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", agentOrClient, batteryStatus));
            mIsRespSuccess = true;
            this.mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            mListenerMgr.notifyBattery(agentOrClient, batteryStatus);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
