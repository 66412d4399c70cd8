/*
 * Requests the full adaptive ANC report and hands two capability bytes to listeners. The request
 * is four bytes, with reportType in the second slot. A reply is accepted only when its race id is
 * 3622, it has at least 12 bytes, byte 6 is zero and byte 7 equals reportType. Any other reply
 * fails the stage, and the status byte is not checked.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetFullAdaptiveAncReport extends AncStage {

    public byte reportType =  14;

    public AncStageGetFullAdaptiveAncReport(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetFullAdaptiveAncReport";
        mRaceId = 3622;
        mRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        /**
         * [AGENT]
         *  ---------------------------------------
         *         |Reservce | Report Type   |  Unused   |
         *         |1  Byte |     1  Byte     | 2  Bytes |
         *         ---------------------------------------
         *   CMD   | 0x00 |   0x0E     |   0x0000   |
         */
        byte[] payload = {
                (byte) 0x00, // reserve
                reportType,
                0x00,
                0x00
        };

        // The payload is always 00 0E 00 00.
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        if (raceId == 3622
                && payload.length >= 0x0C && payload[6] == 0x00 && payload[7] == reportType) {
            // Bytes 8 and 9 are copied in order into a new array for the listener.
            byte[] caps_bits = {payload[8], payload[9]};

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;

            // The first argument is always zero here, since the check above requires byte 6 to be
            // 0x00.
            gLorvevelAncListenerMgr.notifyFullAdaptiveAncReport(payload[6], caps_bits);
        }else{
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
