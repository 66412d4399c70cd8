/*
 * Sends one request whose payload is three caller-given bytes and records whether it was accepted.
 * genRacePackets stores the packet under TAG. parsePayloadAndCheckCompeted marks it Success on
 * status 0 and NotSend otherwise, without checking the packet id or the response bytes.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageFindMe extends MmiStage{

    private byte mBlink;
    private byte mRing;
    private byte mTarget;

    public MmiStageFindMe(LorvevelMmiMgr mgr, byte doBlink, byte doRing, byte target) {
        super(mgr);
        mRaceId = 11265;
        mRaceRespType = 91;

        mBlink = doBlink;
        mRing = doRing;
        mTarget = target;
    }

    @Override
    public final void genRacePackets() {
        // The payload order is fixed as blink, ring, target; for example, (1, 0, 2) gives [1, 0,
        // 2].
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(mBlink);
        baos.write(mRing);
        baos.write(mTarget);

        byte[] payload = baos.toByteArray();

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {
        gLogger.d(TAG, "RACE_FIND_ME resp status: " + status);

        RacePacket packet = mCmdPacketMap.get(TAG);

        if(status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        }else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
