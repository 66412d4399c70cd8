/*
 * Queries full adaptive ANC status with a four-byte request and converts the reply into a
 * FullAdaptiveAncInfo whose shape depends on the mode byte. The reply must match the race id, be
 * at least 13 bytes, and have zero at byte 6 and mType at byte 7; otherwise the stage fails. The
 * status byte is not checked.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetFullAdaptiveAncStatus extends AncStage {

    /**
     * Request selector 13, sent as 00 0D 00 00 and expected back at reply byte 7.
     */
    private byte mType = 13;

    public AncStageGetFullAdaptiveAncStatus(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetFullAdaptiveAncStatus";
        mRaceId = 3622;
        mRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = {
                (byte) 0x00, // reserve
                mType,
                0x00,
                0x00
        };

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        // The 13-byte minimum makes index 12 readable.
        if (raceId == mRaceId
                && payload.length >= 13 && payload[6] == 0x00 && payload[7] == mType) {

            FullAdaptiveAncInfo info;
            byte mode = payload[8];
            // Mode 2 uses only bytes 9 and 12; any other mode also passes bytes 11 and 10, in that
            // order.
            if (mode == (byte) 2) {
                info = new FullAdaptiveAncInfo(
                        mode, payload[9], payload[12]);
            } else
                info = new FullAdaptiveAncInfo(
                        mode, payload[9], payload[11], payload[10], payload[12]);

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;

            gLorvevelAncListenerMgr.notifyFullAdaptiveAncStatus(payload[6], info);
        }else{
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
