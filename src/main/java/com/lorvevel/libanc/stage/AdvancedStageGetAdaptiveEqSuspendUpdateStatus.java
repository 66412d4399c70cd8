/*
 * Requests the adaptive EQ suspend-update status. genRacePackets queues a raceId 2305 command
 * carrying the public moduleId (0x001a by default) and records it under the stage name. The parse
 * step retrieves that packet, validates the response, and on success passes the byte at index 9 to
 * the listener. The response checks match the other module queries: raceId 2305, a length of at
 * least 10, 0 at index 8, and the same module id.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ suspend update status.
 */
public class AdvancedStageGetAdaptiveEqSuspendUpdateStatus extends AncStage {
    public AgentPartnerEnum agentPartner;
    /**
     * Public: a new value changes the request payload and also the id the response must echo.
     */
    public short moduleId = 0x001a;

    public AdvancedStageGetAdaptiveEqSuspendUpdateStatus(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqSuspendUpdateStatus";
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
            // Uses the literal 2305, equal to the mRaceId the constructor sets.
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

            // The byte at index 9 is read as the suspend reason and forwarded without any range
            // check.
            byte suspendReason = payload[9];
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // payload[8], passed first, is always 0 here, since the earlier check rejects any
            // other value.
            gLorvevelAncListenerMgr.notifyAdaptiveEqSuspendUpdateStatus(payload[8], suspendReason);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
