/*
 * Sends a race id 3604 request in mode 0x02 and stores the filter index from a good reply in
 * AncUserTriggerUtils.gAncUserTriggerFilterIndex. includeCoef, taken from bWrite, chooses the
 * payload. It is either 202 bytes carrying a 4-byte offset and 188 data bytes from settings, or a
 * fixed 10-byte header. genRacePackets queues the packet and stores it by stage name.
 * parsePayloadAndCheckCompeted checks the status and the echoed mode before it updates the index.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageUpdateAncUserTriggerCoef extends AncStage {
    public AgentPartnerEnum partner;
    public byte mode = 0x02;
    public byte[] payloadBytes;
    public boolean includeCoef;
    public AncUserTriggerSettings settings;

    public AncStageUpdateAncUserTriggerCoef(LorvevelAncMgr ancMgr, int retryLimit, boolean bWrite) {
        super(ancMgr);
        stageName  = "AncStageUpdateAncUserTriggerCoef";
        mRaceId    = 3604;
        mRespType  = 91;

        mRetryLimit = retryLimit;
        partner = AgentPartnerEnum.AGENT;
        includeCoef = bWrite;
    }

    /**
     * The three-argument constructor leaves settings null. Only this one supplies settings, which
     * genRacePackets reads whenever includeCoef is true.
     */
    public AncStageUpdateAncUserTriggerCoef(LorvevelAncMgr ancMgr, int retryLimit, boolean bWrite, AncUserTriggerSettings settings) {
        super(ancMgr);
        stageName  = "AncStageUpdateAncUserTriggerCoef";
        mRaceId    = 3604;
        mRespType  = 91;

        mRetryLimit = retryLimit;
        partner = AgentPartnerEnum.AGENT;
        includeCoef = bWrite;
        this.settings = settings;
    }

    @Override
    public final void genRacePackets() {
        if (includeCoef) {
            // 10 header bytes, 4 offset bytes and 188 data bytes fill all 202 bytes. The side's
            // data array must hold at least 188 bytes, or System.arraycopy throws
            // IndexOutOfBoundsException.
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
            // When the static AncStage.sEnabled is true, the right side's offset and data are
            // sent, otherwise the left side's. The relay stage makes the opposite choice for the
            // same flag.
            if (AncStage.sEnabled) {
                System.arraycopy(Converter.intToByteArray(settings.getRightAncOffset()), 0, payloadBytes, 10, 4);
                System.arraycopy(settings.getRightAncData(), 0, payloadBytes, 14, 188);
            } else {
                System.arraycopy(Converter.intToByteArray(settings.getLeftAncOffset()), 0, payloadBytes, 10, 4);
                System.arraycopy(settings.getLeftAncData(), 0, payloadBytes, 14, 188);
            }
        } else {
            // Without coefficients the header differs only at byte 2 (0x13 instead of 0x11) and in
            // bytes 3 and 8, which are zero.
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

        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payloadBytes);

        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp status: " + status);
        RacePacket pkt = mPacketMap.get(stageName);
        // A nonzero status marks the packet NotSend and leaves mStatus as it was.
        if (status != 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 7 of the reply echoes the mode and byte 8 carries the filter index.
        byte respMode = dataBytes[7];
        gLogger.d(stageName, "mode = " + respMode);

        // On a mode mismatch the method returns with both the packet status and mStatus unchanged.
        if (respMode != mode) {
            gLogger.d(stageName, "expected mode = " + mode);
            return;
        }

        // The index is written to a static field, so it is shared with the relay stage, which
        // writes the same field.
        AncUserTriggerUtils.gAncUserTriggerFilterIndex = dataBytes[8];

        mStatus = 0;
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
