/*
 * Performs the same read of key NVKEY_ID, but for the partner side. The inner request uses
 * mRelayRaceId and is wrapped by genRelayPacket, and the wrapped result is what gets queued and
 * stored under TAG. The reply handler matches commandId against the inner id rather than the outer
 * one, then decodes the same length and value bytes. Because the constructor sets mIsRelay, the
 * listener receives the PARTNER id.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndexRelay extends MmiStage {
    private final short NVKEY_ID = (short)0xF2EA;
    public MmiStageGetVaIndexRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        // These describe the relayed read request itself. mRaceId and mRaceRespType describe the
        // outer relay command that carries it.
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] idByte = Converter.shortToBytes(NVKEY_ID);
        byte[] lenByte = Converter.shortToBytes((short)100);
        byte[] payload = {idByte[0], idByte[1], lenByte[0], lenByte[1]};
        // The inner request carries the relayed command id. genRelayPacket places it inside the
        // outer relay command set in the constructor.
        RacePacket p = genRelayPacket(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload));

        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        if ( commandId == this.mRelayRaceId) {

            short nvkeyLength = Converter.bytesToShort(payload[7], payload[6]);
            // A non-zero length needs a 9-byte payload. A length of 1 reports byte 8; any other
            // accepted length, including 0, reports -1 and still sets success.
            if (nvkeyLength != 0 && payload.length != 9)
                return;

            gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " nvkeyLength: " + nvkeyLength);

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
