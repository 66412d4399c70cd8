/*
 * Sends the command built by RaceCmdResumeDsp with race id 3586 and records the result from the
 * reply status. genRacePackets creates the packet, and enqueuePacket both queues it and stores it
 * under TAG. parsePayloadAndCheckCompeted uses TAG to find the packet again, marking it Success on
 * status 0 and NotSend on any other status.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdResumeDsp;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStage_ResumeDsp extends MmiStage {

    public MmiStage_ResumeDsp(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3586;
        mRaceRespType = 91;
        mIsRespRequired = true;
    }

    /**
     * The queue and the map are filled together because the parser finds the packet only through
     * mCmdPacketMap under TAG.
     */
    public void enqueuePacket(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }
    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdResumeDsp();
        enqueuePacket(packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        // Only the status byte decides the outcome; the payload content is not inspected.
        gLogger.d(TAG, "RACE_RESUME_DSP resp status: " + pktStatus);

        RacePacket packet = mCmdPacketMap.get(TAG);

        if (pktStatus == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else { // fail or unknown packet status
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
