/*
 * Reads the stored value of key NVKEY_ID from the local side. genRacePackets queues one request
 * holding the two bytes of NVKEY_ID and the two bytes of the short 100, and records it under TAG.
 * parsePayloadAndCheckCompeted handles only replies whose command id equals mRaceId. It reports
 * the value or -1 to the listener manager, passing true in both cases.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndex extends MmiStage {
    private final short NVKEY_ID = (short)0xF2EA;
    public MmiStageGetVaIndex(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] idByte = Converter.shortToBytes(NVKEY_ID);
        byte[] lenByte = Converter.shortToBytes((short)100);
        byte[] payload = {idByte[0], idByte[1], lenByte[0], lenByte[1]};
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        if ( commandId == this.mRaceId) {

            // The length field is built from bytes 7 and 6, with byte 7 passed to bytesToShort
            // first.
            short nvkeyLength = Converter.bytesToShort(payload[7], payload[6]);

            // A non-zero length is accepted only with a 9-byte payload. For example, length 1 with
            // 10 bytes returns here and leaves the stage state unchanged.
            if (nvkeyLength != 0 && payload.length != 9)
                return;

            gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " nvkeyLength: " + nvkeyLength);

            // Only a one-byte value is reported, taken from byte 8. Length 0, or a 9-byte reply
            // declaring another length, reports -1 but still marks success.
            if (nvkeyLength == 1) {
                byte vaIndex = payload[8];
                gLorvevelMmiListenerMgr.notifyGetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT).getId(), true, vaIndex);
            }
            else
                gLorvevelMmiListenerMgr.notifyGetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT).getId(), true, (byte)-1);
            mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        }
    }

}
