/*
 * Sends a two-byte query (type 3, action 2) and reports two bytes of the reply to listeners.
 * Success depends only on the race id, a length of at least 9 and byte 7 echoing mType; the status
 * byte is not consulted. Any other reply marks the packet NotSend and sets mStatus to -1.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class AncStageGetEnvironmentDetectionStatus extends AncStage {

    /**
     * The payload is always 03 02.
     */
    private int mType = 3;
    private int mAction = 2;

    public AncStageGetEnvironmentDetectionStatus(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageGetEnvironmentDetectionStatus";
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
            // Bytes 6 and 8 are forwarded; the length check guarantees that index 8 exists.
            gLorvevelAncListenerMgr.notifyEnvironmentDetectionStatus(payload[6],payload[8]);
        }
        else {
            mRespSuccess = false;
            mStatus = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
