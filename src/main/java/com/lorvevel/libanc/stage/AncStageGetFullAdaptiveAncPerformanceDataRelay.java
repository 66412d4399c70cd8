/*
 * Fetches the same performance data chunk as the agent-side stage, but from the partner side. The
 * six-byte request is built under race id 3622 and passed through wrapInRelay, and the outer
 * packet uses race id 3329. Replies are matched against the inner id 3622, not mRaceId. They must
 * be at least 12 bytes, with dataType, subId and index echoed at bytes 7, 10 and 11. The length at
 * bytes 8 and 9 bounds the copy, and accepted data reaches listeners tagged PARTNER because the
 * constructor sets mIsRelay.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageGetFullAdaptiveAncPerformanceDataRelay extends AncStage{

    public byte dataType = 15;
    public byte subId;
    public byte index;
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.PARTNER;


    public AncStageGetFullAdaptiveAncPerformanceDataRelay(
            LorvevelAncMgr LorvevelAncMgr, byte subId, byte index) {
        super(LorvevelAncMgr);

        this.stageName = "AncStageGetFullAdaptiveAncPerformanceDataRelay";
        // Outer command id and response type; mRelayRaceId and mRelayRaceType describe the inner
        // request that is relayed.
        mRaceId = 3329;
        mRespType = 93;
        mRelayRaceId = 3622;
        mRelayRaceType = 91;
        mIsRelay = true;
        this.subId = subId;
        this.index = index;
    }

    @Override
    public final void genRacePackets() {
        /**
         * [PARTNER]
         * ------------------------------------------------------------------------------
         *        |Type  | DataType | DataMode | Reserved | SubID  |  Index |
         *        |1Byte |  1Byte   |  1Byte   | 1 Byte   |  1Byte | 1  Byte|
         *        -----------------------------------------------------------------------
         *  CMD   | 0x00 |   0x0F   |   0x02   |   0x00   | subId  | index  |
         */
        byte[] payload;

        byte[] payload_frame = new byte[]{
                (byte) 0x00, // reserve
                dataType,
                (byte) 0x02,

                (byte) 0x00, //reserve
                subId,
                index
        };

        payload = payload_frame;

        // The inner packet carries mRelayRaceId; what is queued and stored under stageName is the
        // wrapped result.
        RacePacket racePacket = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload));
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        // Compared with the relayed id 3622, because the reply is checked against the inner
        // request rather than 3329.
        if (raceId == 3622
                && payload.length >= 0x0C && payload[7] == dataType && payload[10] == subId && payload[11] == index) {
            int data_length = Converter.bytesToU16(payload[9], payload[8]);
            // A zero length, or one longer than the bytes after offset 10, fails the stage; a
            // 14-byte reply allows at most 4.
            if (data_length == 0 || data_length > payload.length - 10) {
                gLogger.d(stageName, "data_len = " + data_length);
                mRespSuccess = false;
                mStatus = -1;
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
                return;
            }

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;

            byte[] buffer = new byte[data_length];
            System.arraycopy(payload, 10, buffer, 0, data_length);
            // mIsRelay is true here, so the PARTNER tag is always chosen.
            gLorvevelAncListenerMgr.notifyFullAdaptiveAncPerformanceData(mIsRelay? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT, index, buffer);
        }else{
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
