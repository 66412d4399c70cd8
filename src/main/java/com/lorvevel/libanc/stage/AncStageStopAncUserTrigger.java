/*
 * Sends the two-byte payload {0x02, 0x01} under race id 3603 twice, once directly and once wrapped
 * in a relay packet, and allows up to 60000 for the reply. Both packets go onto mCmdQueue.
 * mPacketMap ends up holding only the relay packet, because the second put replaces the first
 * under the same stage name.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class AncStageStopAncUserTrigger extends AncStage {
    public byte[] payloadBytes = new byte[2];
    public byte mode = 0x02;
    public boolean enabled;

    public AncStageStopAncUserTrigger(LorvevelAncMgr ancMgr, boolean en) {
        super(ancMgr);
        stageName  = "AncStageStopAncUserTrigger";
        mRaceId    = 3603;
        mRespType  = 93;
        mRelayRaceId = 3603;
        mRelayRaceType = 93;
        enabled = en;
    }

    @Override
    public final void genRacePackets() {
        payloadBytes[0] = mode;
        payloadBytes[1] = 0x01;
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payloadBytes);

        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);

        RacePacket relayPkt = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payloadBytes));

        mCmdQueue.offer(relayPkt);
        mPacketMap.put(stageName, relayPkt);

        mAncMgr.setRespTimeout(60000);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp status: " + status);
        RacePacket pkt = mPacketMap.get(stageName);
        // A nonzero status leaves the packet status unchanged but is still stored in mStatus. In
        // either case the response timeout returns to TIMEOUT_RACE_CMD_NOT_RSP.
        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        mStatus = status;
        this.mAncMgr.setRespTimeout(LorvevelAncMgr.TIMEOUT_RACE_CMD_NOT_RSP);
    }
}
