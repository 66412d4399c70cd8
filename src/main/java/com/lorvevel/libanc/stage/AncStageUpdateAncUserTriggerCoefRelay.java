/*
 * Does the same coefficient or filter-index exchange as the direct stage, but for the partner
 * side. It wraps an inner race id 3604 packet in a relay packet. Outer replies are expected as
 * race id 3329 with type 93, and mRelayRaceId and mRelayRaceType record the inner 3604 and 91.
 * genRacePackets queues the wrapped packet under the stage name. parsePayloadAndCheckCompeted
 * applies the same status and mode checks before storing the filter index.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageUpdateAncUserTriggerCoefRelay extends AncStage {
    public AgentPartnerEnum partner;
    public byte mode = 0x02;
    public byte[] payloadBytes;
    public boolean includeCoef;
    public AncUserTriggerSettings settings;

    public AncStageUpdateAncUserTriggerCoefRelay(LorvevelAncMgr ancMgr, int retryLimit, boolean bWrite) {
        super(ancMgr);
        stageName  = "AncStageUpdateAncUserTriggerCoefRelay";
        mRaceId    = 3329;
        mRespType  = 93;
        mRelayRaceId = 3604;
        mRelayRaceType = 91;

        mRetryLimit = retryLimit;
        // Marking the stage as relay from construction on, together with the PARTNER target, sets
        // it apart from the direct variant.
        mIsRelay = true;
        partner = AgentPartnerEnum.PARTNER;
        includeCoef = bWrite;
    }

    /**
     * Only this constructor supplies settings. Building with includeCoef true through the shorter
     * constructor leaves settings null for genRacePackets.
     */
    public AncStageUpdateAncUserTriggerCoefRelay(LorvevelAncMgr ancMgr, int retryLimit, boolean bWrite, AncUserTriggerSettings settings) {
        super(ancMgr);
        stageName  = "AncStageUpdateAncUserTriggerCoefRelay";
        mRaceId    = 3329;
        mRespType  = 93;
        mRelayRaceId = 3604;
        mRelayRaceType = 91;

        mRetryLimit = retryLimit;
        mIsRelay = true;
        partner = AgentPartnerEnum.PARTNER;
        includeCoef = bWrite;
        this.settings = settings;
    }

    @Override
    public final void genRacePackets() {
        if (includeCoef) {
            // The layout matches the direct stage: 10 header bytes, then 4 offset bytes at index
            // 10, then 188 data bytes at index 14, for 202 in all.
            payloadBytes = new byte[202];
            payloadBytes[0] = 0x00;
            payloadBytes[1] = mode;
            payloadBytes[2] = 0x11;
            payloadBytes[3] = 0x02;
            payloadBytes[4] = 0x00;
            payloadBytes[5] = 0x00;
            payloadBytes[6] = 0x00;
            payloadBytes[7] = 0x12;
            payloadBytes[8] = (byte)0xC0;
            payloadBytes[9] = 0x00;
            // The sides are swapped compared with the direct stage, so sEnabled true sends the
            // left side's offset and data here. Used together, the two stages send one side each
            // for the same flag value.
            if (AncStage.sEnabled) {
                System.arraycopy(Converter.intToByteArray(settings.getLeftAncOffset()), 0, payloadBytes, 10, 4);
                System.arraycopy(settings.getLeftAncData(), 0, payloadBytes, 14, 188);
            } else {
                System.arraycopy(Converter.intToByteArray(settings.getRightAncOffset()), 0, payloadBytes, 10, 4);
                System.arraycopy(settings.getRightAncData(), 0, payloadBytes, 14, 188);
            }
        } else {
            payloadBytes = new byte[10];
            payloadBytes[0] = 0x00;
            payloadBytes[1] = mode;
            payloadBytes[2] = 0x13;
            payloadBytes[3] = 0x00;
            payloadBytes[4] = 0x00;
            payloadBytes[5] = 0x00;
            payloadBytes[6] = 0x00;
            payloadBytes[7] = 0x12;
            payloadBytes[8] = 0x00;
            payloadBytes[9] = 0x00;
        }

        // The inner race id is written as the literal 3604, which must stay equal to mRelayRaceId
        // set in both constructors.
        RacePacket pkt = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP,
                3604, payloadBytes));

        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp status: " + status);
        RacePacket pkt = mPacketMap.get(stageName);
        // A nonzero status marks the wrapped packet NotSend and leaves mStatus unchanged.
        if (status != 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 7 is expected to echo mode 0x02 and byte 8 to carry the filter index, the same
        // positions the direct stage reads.
        byte respMode = dataBytes[7];
        gLogger.d(stageName, "mode = " + respMode);

        // A mismatched mode returns without touching the packet status or mStatus.
        if (respMode != mode) {
            gLogger.d(stageName, "expected mode = " + mode);
            return;
        }

        // This writes the same static index as the direct stage, so whichever reply is parsed last
        // sets the value.
        AncUserTriggerUtils.gAncUserTriggerFilterIndex = dataBytes[8];

        mStatus = 0;
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
