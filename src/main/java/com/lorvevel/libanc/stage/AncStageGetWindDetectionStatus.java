/*
 * Sends a two-byte query of type 0 and action 2 under race id 3607, the same id the environment
 * detection status query uses, and forwards two reply bytes to listeners. Replies are told apart
 * by byte 7, which must be 0 here. With a matching race id and at least 9 bytes, the stage
 * succeeds whatever the status byte says.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class AncStageGetWindDetectionStatus extends AncStage {

    /**
     * The payload is always 00 02.
     */
    private int mType = 0;
    private int mAction = 2;

    public AncStageGetWindDetectionStatus(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetWindDetectionStatus";
        mRaceId = 3607;
        mRespType = 91;
    }

    @Override
    public final void genRacePackets() {

        byte[] payload;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //type
        baos.write((byte) mType);

        //action
        baos.write((byte) mAction);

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
                && payload.length >= 9 && payload[7] == mType) {

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // Bytes 6 and 8 are forwarded; the 9-byte minimum makes index 8 valid.
            gLorvevelAncListenerMgr.notifyWindDetectionStatus(payload[6],payload[8]);
        }
        else {
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
