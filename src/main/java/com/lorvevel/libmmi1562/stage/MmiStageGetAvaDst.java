package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Asks for the available destinations (0x0D00). The reply lists (type, id) pairs from byte 6 on; the
 * first of type 5 is the partner, which the manager keeps for relay commands (none: no partner).
 */
public class MmiStageGetAvaDst extends MmiStage {

    public MmiStageGetAvaDst(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0D00;
        mExpectedType = (byte) 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdGetAvaDst();
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int respType) {
        mLogger.d(mStageName, "resp packet: " + Converter.byte2HexStr(response));
        Dst partner = null;
        for (int i = 6; i < response.length - 1; i += 2) {
            if (response[i] == 0x05) {
                partner = new Dst();
                partner.Type = response[i];
                partner.Id = response[i + 1];
                break;
            }
        }
        mMgr.setAwsPeerDst(partner);
        // The reply carries the list where other replies carry a status.
        mStatusCode = 0;
        mPktMap.get(mStageName).setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
