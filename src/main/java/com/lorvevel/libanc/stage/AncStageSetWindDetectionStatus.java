/*
 * Turns wind detection on or off by sending the two-byte payload {0x00, flag} under race id 3607,
 * and reports the resulting state to the listener manager. The constructor maps the boolean to 1
 * or 0. genRacePackets queues the packet and stores it in mPacketMap by stage name so the parser
 * can mark it later.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageSetWindDetectionStatus extends AncStage {
    private int mType = 0x00;
    private int mIsEnable;

    public AncStageSetWindDetectionStatus(LorvevelAncMgr ancMgr, boolean isEnable) {
        super(ancMgr);
        stageName   = "AncStageSetWindDetectionStatus";
        mRaceId    = 3607;
        mRespType  = 91;

        mIsEnable   = isEnable ? 1 : 0;
    }

    @Override
    public final void genRacePackets() {
        // payload
        byte[] payload = new byte[]{
                (byte)mType,
                (byte)mIsEnable
        };
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(dataBytes));
        RacePacket pkt = mPacketMap.get(stageName);
        // Byte 8 may be read, so at least 9 bytes are required. Byte 7 must echo type 0x00, which
        // separates these replies from the environment-detection stage's type 0x03 on the same
        // race id.
        if (raceId == mRaceId && dataBytes.length >= 9 && dataBytes[7] == mType) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // A zero status reports the requested flag. A nonzero status reports byte 8 of the
            // reply.
            if (status == 0) {
                gLorvevelAncListenerMgr.notifyWindDetectionStatus(dataBytes[6], (byte)mIsEnable);
            } else {
                gLorvevelAncListenerMgr.notifyWindDetectionStatus(dataBytes[6], dataBytes[8]);
            }
        } else {
            mRespSuccess = false;
            mStatus = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
