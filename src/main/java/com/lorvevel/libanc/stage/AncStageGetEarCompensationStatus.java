/*
 * Requests ear-canal compensation status with a fixed six-byte payload and reports three result
 * bytes to listeners. A reply counts only if its race id matches, it has at least 18 bytes and
 * byte 10 echoes mSubMode. Any other reply leaves the packet, mRespSuccess and mStatus as they
 * were.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class AncStageGetEarCompensationStatus extends AncStage {


    /**
     * Both values are constant at 2, so the payload is always 02 03 00 02 00 01.
     */
    private int mMode =  2;
    private int mSubMode =  2;

    public AncStageGetEarCompensationStatus(LorvevelAncMgr LorvevelAncMgr) {
        super(LorvevelAncMgr);

        this.stageName = "AncStageGetEarCompensationStatus";
        mRaceId = 3606;
        mRespType = 93;
    }


    @Override
    public final void genRacePackets() {

        byte[] payload;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //mode
        baos.write((byte) mMode);

        //fixed code
        baos.write((byte) 0x03);
        baos.write((byte) 0x00);

        //sub mode
        baos.write((byte) mSubMode);

        //fixed code
        baos.write((byte) 0x00);

        baos.write((byte) 0x01);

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
                && payload.length>=18 && payload[10]== mSubMode ) {

            if (status == 0x00) {
                racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
                mRespSuccess = true;
                mStatus = 0;

                gLorvevelAncListenerMgr.notifyEarCanalCompensationStatus(payload[15],payload[16],payload[17]);
            } else {
                // A non-zero status marks the packet NotSend without touching mRespSuccess or
                // mStatus.
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }

    }




}
