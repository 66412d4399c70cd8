/*
 * Requests one chunk of full adaptive ANC performance data, selected by subId and index, and
 * passes the returned bytes to listeners. The six-byte request holds dataType, subId and index. A
 * reply is accepted when it has the expected race id, at least 12 bytes, and dataType, subId and
 * index echoed at bytes 7, 10 and 11. A two-byte length at bytes 8 and 9 then sets how many bytes
 * are copied out, and a zero or oversized length fails the stage. The status byte is never
 * consulted.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageGetFullAdaptiveAncPerformanceData extends AncStage {

    /**
     * Request selector 15; the reply must carry the same value at byte 7.
     */
    public byte dataType = 15;
    public byte subId;
    public byte index;
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public AncStageGetFullAdaptiveAncPerformanceData(
            LorvevelAncMgr LorvevelAncMgr, byte subId, byte index) {
        super(LorvevelAncMgr);

        this.stageName = "AncStageGetFullAdaptiveAncPerformanceData";
        mRaceId = 3622;
        mRespType = 91;
        this.subId = subId;
        this.index = index;
    }

    @Override
    public final void genRacePackets() {
        /**
         * [AGENT]
         * ------------------------------------------------------------------------------
         *        |Type  | DataType | DataMode | Reserved | SubID  |  Index |
         *        |1Byte |  1Byte   |  1Byte   | 1 Byte   |  1Byte | 1  Byte|
         *        -----------------------------------------------------------------------
         *  CMD   | 0x00 |   0x0F   |   0x02   |   0x00   | subId  | index  |
         */

        byte payload[] = new byte[]{
                (byte) 0x00, // reserve
                dataType,
                (byte) 0x02,

                (byte) 0x00, //reserve
                subId,
                index
        };

        // With subId 1 and index 2 the payload is 00 0F 02 00 01 02.
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        // The literal 3622 equals the mRaceId set in the constructor.
        if (raceId == 3622
                && payload.length >= 0x0C && payload[7] == dataType && payload[10] == subId && payload[11] == index) {
            // Read as unsigned, so values run from 0 to 65535 and never go negative.
            int data_length = Converter.bytesToU16(payload[9], payload[8]);
            // Data starts at offset 10, so at most payload.length - 10 bytes exist; with a 30-byte
            // reply, any length above 20 is rejected.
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
            // The copy starts at offset 10, where the echoed subId sits, so the buffer's first two
            // bytes are subId and index.
            System.arraycopy(payload, 10, buffer, 0, data_length);
            // The agent or partner tag depends on mIsRelay, which this constructor does not set.
            gLorvevelAncListenerMgr.notifyFullAdaptiveAncPerformanceData(mIsRelay? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT, index, buffer);
        }else{
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
