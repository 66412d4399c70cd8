/*
 * Asks the agent earbud for its adaptive EQ out-of-ear detection status. genRacePackets puts the
 * public moduleId (0x0019 by default) into a raceId 2305 command, queues it and stores it by stage
 * name. parsePayloadAndCheckCompeted reads that stored packet back to mark it Success or NotSend.
 * A response passes only with raceId 2305, a length of at least 10, 0 at index 8 and the matching
 * module id. The byte at index 9 is then passed to the listener together with agentPartner.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ out of ear detection status.
 */
public class AdvancedStageGetAdaptiveEqOutOfEarDetectionStatus extends AncStage {
    /**
     * Preset to AGENT and forwarded unchanged with the result; because it is public, a caller can
     * set it before the response arrives.
     */
    public AgentPartnerEnum agentPartner;
    public short moduleId = 0x0019;

    public AdvancedStageGetAdaptiveEqOutOfEarDetectionStatus(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqOutOfEarDetectionStatus";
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
            // Uses the literal 2305, which matches the mRaceId the constructor sets.
            if (raceId != 2305) {
                break;
            }
            if (payload.length < 6 + 4) {
                break;
            }
            if (payload[8] != 0) {
                break;
            }

            // The echoed module id occupies indexes 6 and 7. It must equal the id sent in
            // genRacePackets; otherwise the response is treated as belonging to another query.
            short respModuleId = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(stageName, "module id = " + (int) respModuleId);
            if (respModuleId != moduleId) {
                break;
            }

            // The status is taken as a raw byte with no range check, and the listener receives it
            // as is.
            byte outOfEarDetectionStatus = payload[9];
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            gLorvevelAncListenerMgr
                    .notifyAdaptiveEqOutOfEarDetectionStatus(agentPartner,
                            outOfEarDetectionStatus);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
