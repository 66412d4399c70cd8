/*
 * Relays the reload request to the partner side. The inner command 0x0A09 carries the key id's two
 * bytes and is wrapped by genRelayPacket in the outer command 0x0D01; the wrapped packet is what
 * is queued and stored under TAG. mIsRelay is set here, so the listener receives the PARTNER id
 * together with the raw status. The handler ignores commandId and payload and sets the packet
 * status by status alone.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStage {
    public MmiStageReloadNvRelay(LorvevelMmiMgr mgr, short nvkeyId) {
        super(mgr);
        // A distinct TAG keeps this stage's mCmdPacketMap entry apart from the non-relay stage's.
        TAG = "MmiStageReloadNvRelay";
        nvKeyId = nvkeyId;
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        mRelayRaceId = 0x0A09;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    public short nvKeyId;

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(nvKeyId);
        // The inner packet must carry mRelayRaceId, the reload command, and not mRaceId, which is
        // the outer relay command.
        RacePacket p = genRelayPacket(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload));
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + status);

        RacePacket p = mCmdPacketMap.get(TAG);

        gLorvevelMmiListenerMgr.notifyReloadNv((mIsRelay? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT).getId(), status);
        if (status ==0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        }
        else {
            // A failure leaves mIsRespSuccess and mStatusCode unchanged.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
