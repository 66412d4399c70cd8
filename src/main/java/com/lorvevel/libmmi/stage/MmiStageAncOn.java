/*
 * Builds and checks a single request that turns ANC on with a chosen filter, optionally followed
 * by a mode and a sync mode. genRacePackets queues the packet and stores it in mCmdPacketMap under
 * TAG, and parsePayloadAndCheckCompeted reads it back by that key, so generation must come first.
 * Depending on the filter, the reply is reported to listeners as either a pass-through result or
 * an ANC result.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOn extends MmiStage {

    private byte mFilter;
    private byte mMode;
    private boolean mHasModeParam;

    private byte mSyncMode;
    private boolean mHasSyncModeParam;

    /**
     * In this filter-only form the payload is three bytes; for example, filter 2 gives [0x00, 10,
     * 2].
     */
    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter) {
        super(mgr);
        mHasModeParam = false;
        mHasSyncModeParam = false;
        mFilter = filter;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    /**
     * In this full form the mode is always appended but the sync mode only when it is not -1, so
     * filter 2, mode 1 and sync -1 give [0x00, 10, 2, 1].
     */
    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter, byte mode, byte syncMode) {
        super(mgr);
        mHasModeParam = true;
        mHasSyncModeParam = true;
        mFilter = filter;
        mMode = mode;
        mSyncMode = syncMode;
        mRaceId = 3590;
        mRaceRespType = 91;
    }


    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(10); // ANC on
        baos.write(mFilter);

        if(mHasModeParam == true) {
            baos.write(mMode);
        }

        if(mHasSyncModeParam == true) {
            if(mSyncMode != -1){
                baos.write(mSyncMode);
            }
        }

        byte[] payload = baos.toByteArray();

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {

        // Response byte 7 must echo action 10; any other value leaves the stage incomplete with
        // status code -1.
        byte action = resp[7];

        RacePacket packet = mCmdPacketMap.get(TAG);

        if(action == 10) {
            gLogger.d(TAG, "MmiStageAncOn resp status: " + status);
            // filters from 5 upwards are pass-through
            if(mFilter >= 5) {
                gLorvevelMmiListenerMgr.notifyPassThrough(status);
            } else {
                gLorvevelMmiListenerMgr.notifyAncTurnOn(status);
            }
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
