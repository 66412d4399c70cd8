/*
 * Requests the same full adaptive ANC report from the partner. The four-byte request is built
 * under the inner id 3622, wrapped by wrapInRelay and queued under the outer id 3329. The reply
 * check uses the inner id 3622 and needs at least 12 bytes, a zero at byte 6 and reportType at
 * byte 7; capability bytes 8 and 9 then go to listeners. Other replies mark the packet NotSend and
 * set mStatus to -1.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageGetFullAdaptiveAncReportRelay extends AncStage {

    public byte reportType =  14;
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.PARTNER;

    public AncStageGetFullAdaptiveAncReportRelay(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetFullAdaptiveAncReportRelay";
        // Outer id 3329 with response type 93 carries the inner id 3622 with type 91, as the
        // diagram below lists.
        mRaceId = 3329;
        mRespType = 93;
        mRelayRaceId = 3622;
        mRelayRaceType = 91;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        /**
         * [PARTNER]
         * --------------------------------------
         *  CMD ID:           3329
         *  CMD RESP TYPE:  93
         *  ---------------------------------------
         *   NOTFY ID:       3622
         *  NOTFY RESP TYPE:  91
         *  ---------------------------------------
         *         |Reservce | Report Type   |  Unused   |
         *         |1  Byte |     1  Byte     | 2  Bytes |
         *         ---------------------------------------
         *   CMD   | 0x00 |   0x0E     |   0x0000   |
         */
        byte payload[] = new byte[]{
                (byte) 0x00, // reserve
                reportType,
                0x00,
                0x00
        };

        // Only the wrapped packet is queued and stored, so the parse step updates that outer
        // packet's status.
        RacePacket racePacket = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload));
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        // Matches against 3622, the relayed id, not mRaceId.
        if (raceId == 3622
                && payload.length >= 0x0C && payload[6] == 0x00 && payload[7] == reportType) {
            byte[] caps_bits = {payload[8], payload[9]};

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;

            // Listeners are not told the reply came through the relay; the call is the same as on
            // the agent side.
            gLorvevelAncListenerMgr.notifyFullAdaptiveAncReport(payload[6], caps_bits);
        }else{
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
