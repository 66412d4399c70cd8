/*
 * Sends the command built by RaceCmdSuspendDsp with race id 3585 and judges the reply by its
 * status byte alone. Both constructors call initParams for the same RACE settings; the second also
 * sets a custom timeout. genRacePackets queues the packet and stores it under TAG.
 * parsePayloadAndCheckCompeted retrieves it by TAG and marks it Success or NotSend.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdSuspendDsp;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_SuspendDsp extends MmiStage {

    public MmiStage_SuspendDsp(LorvevelMmiMgr mgr) {
        super(mgr);
        initParams();
    }

    /**
     * mTimeout is set after initParams, so the value passed here replaces the inherited one.
     */
    public MmiStage_SuspendDsp(LorvevelMmiMgr mgr, int timeout) {
        super(mgr);
        initParams();
        this.mTimeout = timeout;
    }

    /**
     * Shared by both constructors, so the race id, response type and response flag stay identical.
     */
    public final void initParams() {
        mRaceId = 3585;
        mRaceRespType = 91;
        mIsRespRequired = true;
    }


    public void enqueuePacket(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }
    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdSuspendDsp();
        enqueuePacket(packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        gLogger.d(TAG, "RACE_SUSPEND_DSP resp status: " + pktStatus);

        RacePacket packet = mCmdPacketMap.get(TAG);

        // Zero counts as success; any other status value marks the packet NotSend.
        if (pktStatus == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else { // fail or unknown packet status
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
