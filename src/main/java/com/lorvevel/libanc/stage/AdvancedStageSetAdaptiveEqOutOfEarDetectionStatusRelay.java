/*
 * Sends the same module 0x19 enable or disable command as the agent-side stage, but wrapped in a
 * relay packet with outer race ID 0x0D01. The inner command keeps race ID 0x0900 and type 0x5B in
 * mRelayRaceId and mRelayRaceType, and mIsRelay marks the stage as relayed. When a matching reply
 * arrives, listeners learn that the partner now holds the flag that was sent.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay extends AncStage {
    public short moduleId = 0x19;
    public int enabled;
    public AgentPartnerEnum agentPartner;

    public AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay(
            LorvevelAncMgr mgr, boolean enabled) {
        super(mgr);
        stageName = "AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay";
        mRaceId = 0x0D01;
        mRespType = 0x5D;
        mRelayRaceId = 0x0900;
        mRelayRaceType = 0x5B;
        mIsRelay = true;
        // This is fixed to PARTNER, which is the side the success notification reports.
        agentPartner = AgentPartnerEnum.PARTNER;
        this.enabled = enabled ? 1 : 0;
    }

    @Override
    public final void genRacePackets() {
        byte[] param = Converter.shortToBytes(moduleId);
        byte[] raceCmd = {param[0], param[1], (byte)enabled};
        // The inner packet carries the relayed ID 0x0900. wrapInRelay adds the outer relay layer,
        // and only the wrapped packet is queued and stored under stageName.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, raceCmd);   //race_type, race_id, payload
        packet = wrapInRelay(packet);
        mCmdQueue.offer(packet);
        mPacketMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int evt_id, byte[] payload, byte role, int ext) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket packet = mPacketMap.get(stageName);
        // Success requires evt_id to equal the inner ID 0x0900 rather than the outer 0x0D01. As in
        // the direct stage, the payload needs at least 9 bytes, 0 in byte 8 and the module ID in
        // bytes 6 and 7.
        if (evt_id == mRelayRaceId && payload.length >= 9 && payload[8] == 0) {
            short res = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(stageName, "module id = " + res);
            if (res == moduleId) {
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
                mRespSuccess = true;
                mStatus = 0;
                gLorvevelAncListenerMgr.notifyAdaptiveEqOutOfEarDetectionStatus(
                        agentPartner,(byte)enabled);
            } else {
                mRespSuccess = false;
                mStatus = -1;
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        } else {
            mRespSuccess = false;
            mStatus = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
