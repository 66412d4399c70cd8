package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Asks for the available destinations (0x0D00) and gives the manager the partner among them, the
 * one the relay stages address.
 */
public class MmiStageGetAvaDst extends MmiStage {

    public MmiStageGetAvaDst(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D00;
        mRaceRespType = RacePacket.TYPE_RESPONSE;
    }

    /**
     * The reply lists (type, id) pairs from byte 6 on; the first of type 5 is the partner, null if
     * none.
     */
    public static Dst findPartner(byte[] packet) {
        for (int i = 6; i < packet.length - 1; i += 2) {
            if (packet[i] == 0x05) {
                Dst dst = new Dst();
                dst.Type = packet[i];
                dst.Id = packet[i + 1];
                return dst;
            }
        }
        return null;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdGetAvaDst();
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        mMmiMgr.setAwsPeerDst(findPartner(packet));
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
