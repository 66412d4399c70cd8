/*
 * Builds and checks a single request that turns ANC off. genRacePackets assembles the payload,
 * queues the packet and records it in mCmdPacketMap under TAG. parsePayloadAndCheckCompeted later
 * fetches the packet by that key to set its status, so genRacePackets must have run first.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOff extends MmiStage {

    private byte mSyncMode;

    public MmiStageAncOff(LorvevelMmiMgr mgr, byte syncMode) {
        super(mgr);
        this.mSyncMode = syncMode;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(11); // ANC off
        // A sync mode of -1 leaves out the third byte, so the payload is either [0x00, 11] or
        // [0x00, 11, syncMode].
        if(mSyncMode != -1){
            baos.write(mSyncMode);
        }
        byte[] payload = baos.toByteArray();

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {
        // Response byte 7 echoes the action, and only 11 (the action sent above) is treated as the
        // answer to this request.
        byte action = resp[7];

        RacePacket packet = mCmdPacketMap.get(TAG);

        if(action == 11) {
            gLogger.d(TAG, "MmiStageAncOff resp status: " + status);
            gLorvevelMmiListenerMgr.notifyAncTurnOff(status);
            if(status == 0) {
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        } else {
            mIsCompleted = false;
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
