/*
 * Wraps a caller-supplied raw request as a custom stage and forwards the matching reply to
 * listeners. The constructor splits the request into command type, race id and payload, and
 * genRacePackets sends these unchanged. parsePayloadAndCheckCompeted completes the stage on a
 * response whose packet id equals that race id.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageCommon extends MmiStage {

    private byte mCmdType;
    private byte[] mPayload;

    public MmiStageCommon(LorvevelMmiMgr mgr, byte[] request, byte respType) {
        super(mgr);

        // A null request, or one shorter than six bytes, throws here; the exception is only
        // logged, and any fields not yet assigned keep their defaults.
        try {
            custom = true;
            // first 2 bytes [0x5A 0xXX] is race type
            mRaceId = Converter.bytesToU16(request[5], request[4]);
            mCmdType = request[1];
            this.mRaceRespType = respType;
            // Everything after the six-byte header becomes the payload; for example, a 9-byte
            // request yields a 3-byte payload taken from bytes 6 to 8.
            mPayload = new byte[request.length - 6];
            System.arraycopy(request, 6, mPayload, 0, mPayload.length);
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /**
     * Generate the race packets to send.
     * */
    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(mCmdType, mRaceId, mPayload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    /**
     * parse and check race packets resp
     * @param packetId resp id
    */
    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {
        gLogger.d(TAG, "MmiStageCommon resp: " + Converter.byte2HexStr(resp));
        if(mRaceId != packetId) {
            return;
        }

        RacePacket packet;
        packet = mCmdPacketMap.get(TAG);

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsCompleted = true;
        mStatusCode = 0;
        gLorvevelMmiListenerMgr.notifyCustomResp(resp);
    }
}
