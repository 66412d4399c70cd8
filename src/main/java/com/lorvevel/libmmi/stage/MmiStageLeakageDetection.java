/*
 * Turns a detection mode on or off with command 0x0E13 and reports the device's result.
 * genRacePackets fills the two-byte payload with mode and enabled, raises the manager's response
 * timeout, and then queues the packet under TAG. The handler accepts only a 21-byte reply with
 * this command id and response type, and with result byte 7 equal to zero.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageLeakageDetection extends MmiStage{

    /**
     * This is passed to setRespTimeout before the request is queued. Only the successful-reply
     * path sets the timeout back to TIMEOUT_RACE_CMD_NOT_RSP.
     */
    private int TIMEOUT_LEAKAGE_DETECTION = 10000;
    /**
     * The same public array is refilled from mode and enabled on each genRacePackets call.
     */
    public byte[] payload = new byte[2];
    public byte mode, enabled;

    public MmiStageLeakageDetection(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mRaceId = 0x0E13;
        mRaceRespType = 0x5D;
        mode = 0;
        if (enable) enabled = 1;
        else      enabled = 0;
    }

    @Override
    public final void genRacePackets() {
        payload[0] = mode;
        payload[1] = enabled;
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mMmiMgr.setRespTimeout(TIMEOUT_LEAKAGE_DETECTION);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "resp status: " + status);
        if (commandId == this.mRaceId && packetType == this.mRaceRespType && payload.length == 21) {
            byte result = payload[7];
            if (result == 0x00) {
                byte l_mode = payload[19];
                byte l_status = payload[20];
                // The listener gets a three-byte array: a fixed 1, then the mode from byte 19,
                // then the status from byte 20.
                byte[] result_data = new byte[3];
                result_data[0] = 1;
                result_data[1] = l_mode;
                result_data[2] = l_status;
                gLorvevelMmiListenerMgr.notifyLeakageDetectionStatus(result, (byte)0x00, result_data, null);
                mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
                mIsRespSuccess = true;
                mStatusCode = 0;
                mMmiMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
            }
        }
    }

}
