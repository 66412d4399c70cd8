/*
 * Asks for wind information by sending a one-byte request of type 0x02 under race id 3605, and
 * passes three bytes of a matching reply to the ANC listener manager. genRacePackets queues the
 * request and stores it in mPacketMap under the stage name. parsePayloadAndCheckCompeted later
 * fetches that same packet from the map to mark it Success or NotSend.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetWindInfo extends AncStage {
    private int mType = 0x02;

    public AncStageGetWindInfo(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        stageName   = "AncStageGetWindInfo";
        mRaceId    = 3605;
        mRespType  = 91;
    }

    @Override
    public final void genRacePackets() {
        // payload
        byte[] payload = new byte[]{
                (byte)mType
        };
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(dataBytes));
        RacePacket pkt = mPacketMap.get(stageName);
        // The reply must hold at least 13 bytes because index 12 is read below, and byte 7 must
        // echo the requested type 0x02.
        if (raceId == mRaceId && dataBytes.length >= 13 && dataBytes[7] == mType) {
            byte[] windInfo = new byte[] {
                    dataBytes[8],
                    dataBytes[9],
                    dataBytes[12]
            };
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // Byte 6 of the reply is passed as the first argument, and the listener gets bytes 8,
            // 9 and 12 in that order.
            gLorvevelAncListenerMgr.notifyWindInfo(dataBytes[6], windInfo);
        } else {
            // A mismatch sets the packet back to NotSend and mStatus to -1, so the failure shows
            // in mRespSuccess and mStatus.
            mRespSuccess = false;
            mStatus = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
