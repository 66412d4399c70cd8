/*
 * Reads the partner earbud's adaptive EQ index by relay. genRacePackets builds the same request as
 * the agent-side index query, raceId 2305 with module id 0x0015, wraps it with wrapInRelay, and
 * queues and records the wrapped packet. The response is validated just as for the agent query.
 * Its index byte is reported with agentPartner preset to PARTNER, which keeps the two results
 * distinguishable at the listener.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ index relay.
 */
public class AdvancedStageGetAdaptiveEqIndexRelay extends AncStage {
    public AgentPartnerEnum agentPartner;
    public short moduleId = 0x0015;

    public AdvancedStageGetAdaptiveEqIndexRelay(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqIndexRelay";
        // mRaceId and mRespType hold 3329 and 93, while the request built in genRacePackets uses
        // mRelayRaceId 2305. mIsRelay marks this stage as relayed.
        mRaceId = 3329;
        mRespType = 93;
        mRelayRaceId = 2305;
        mRelayRaceType = 0x5B;
        mIsRelay = true;
        agentPartner = AgentPartnerEnum.PARTNER;
    }

    @Override
    public final void genRacePackets() {
        byte[] subPayload = Converter.shortToBytes(moduleId);
        // The inner packet uses mRelayRaceId, not mRaceId. The packet that wrapInRelay returns is
        // the one queued and stored, so the parse step later updates that packet's status.
        RacePacket pkt = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, subPayload));
        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte type,
                                                   int arg) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket pkt = mPacketMap.get(stageName);
        do {
            // The check is against 2305, the inner id, not mRaceId 3329, so a response reported
            // under 3329 is treated as a failure here.
            if (raceId != 2305) {
                break;
            }
            // At least 10 bytes are needed because indexes 6 to 9 are read below.
            if (payload.length < 6 + 4) {
                break;
            }
            if (payload[8] != 0) {
                break;
            }

            short respModuleId = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(stageName, "module id = " + (int) respModuleId);
            if (respModuleId != moduleId) {
                break;
            }

            byte eqIndex = payload[9];
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            gLorvevelAncListenerMgr.notifyAdaptiveEqIndex(agentPartner, eqIndex);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
