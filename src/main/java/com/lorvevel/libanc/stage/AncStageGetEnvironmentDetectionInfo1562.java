/*
 * Same request and decoding as the environment detection info stage, but sent under race id 3608
 * with its own stageName key in mPacketMap. The one-byte request carries mType. A reply with a
 * matching race id, at least 17 bytes and mType at byte 7 is decoded into wind level, speaker
 * count, wear status and two leak results, and reaches listeners only when its status is zero. Any
 * other reply marks the packet NotSend and sets mStatus to -1.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class AncStageGetEnvironmentDetectionInfo1562 extends AncStage {

    /**
     * Request byte 3, which is checked again at reply byte 7.
     */
    private int mType = 3;

    public AncStageGetEnvironmentDetectionInfo1562(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetEnvironmentDetectionInfo1562";
        mRaceId = 3608;
        mRespType = 91;
    }

    @Override
    public final void genRacePackets() {

        byte[] payload;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //type
        baos.write((byte) mType);
        payload = baos.toByteArray();
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);

        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {

        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPacketMap.get(stageName);
        if (raceId == mRaceId
                && payload.length >= 17 && payload[7] == mType) {

            double wind_level = (double) Converter.bytesToShort(payload[9], payload[8]) / 100;
            // Raw values are divided by 100 as doubles, so a raw 150 yields 1.5.
            double speaking_person_num = (double) Converter.bytesToShort(payload[11], payload[10]) / 100;
            byte wear_status = payload[12];
            short leak_result_left = Converter.bytesToShort(payload[14], payload[13]);
            short leak_result_right = Converter.bytesToShort(payload[16], payload[15]);

            EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(
                    wear_status, wind_level, speaking_person_num, leak_result_left, leak_result_right);

            // A non-zero status leaves the decoded info unused and marks the packet NotSend, while
            // mRespSuccess and mStatus stay as they were.
            if (status == 0x00) {

                racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
                mRespSuccess = true;
                mStatus = 0;
                gLorvevelAncListenerMgr.notifyEnvironmentDetectionInfo(info);
            }
            else
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        else {
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
