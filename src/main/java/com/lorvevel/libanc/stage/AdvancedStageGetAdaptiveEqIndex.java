/*
 * Fetches the adaptive EQ index from the agent earbud. genRacePackets sends raceId 2305 with the
 * module id held in the public moduleId field (0x0015 by default), queues the packet and records
 * it under the stage name for the parse step. The response must be at least 10 bytes long, have 0
 * at index 8 and echo moduleId. Index 9 is then reported as the EQ index, tagged with
 * agentPartner.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ index.
 */
public class AdvancedStageGetAdaptiveEqIndex extends AncStage {
    /**
     * Public and preset to AGENT. It is only forwarded to the listener alongside the index, so
     * changing it changes which earbud the result is attributed to.
     */
    public AgentPartnerEnum agentPartner;
    /**
     * Public: changing it after construction alters both the request built in genRacePackets and
     * the id the response must echo, since both read this field.
     */
    public short moduleId = 0x0015;

    public AdvancedStageGetAdaptiveEqIndex(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqIndex";
        mRaceId = 2305;
        mRespType = 0x5B;
        agentPartner = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {
        byte[] subPayload = Converter.shortToBytes(moduleId);
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, subPayload);
        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte type,
                                                   int arg) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket pkt = mPacketMap.get(stageName);
        do {
            // Compared against the literal 2305 rather than mRaceId; the two agree only as long as
            // the constructor's value is unchanged.
            if (raceId != 2305) {
                break;
            }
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
