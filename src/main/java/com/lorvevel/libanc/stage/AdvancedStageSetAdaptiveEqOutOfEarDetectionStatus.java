/*
 * Asks the agent device to enable or disable module 0x19 through race ID 0x0900 by sending the
 * module ID followed by a 0 or 1 flag. The reply handler accepts only a reply that is at least 9
 * bytes long, has 0 in byte 8 and echoes the module ID in bytes 6 and 7. It then marks the stored
 * packet successful and tells listeners the agent now holds the flag that was sent. Any other
 * reply marks the packet NotSend with status -1.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus extends AncStage {
    public short moduleId = 0x19;
    public int enabled;
    public AgentPartnerEnum agentPartner;

    public AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus(
            LorvevelAncMgr mgr, boolean enabled) {
        super(mgr);
        stageName = "AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus";
        mRaceId = 0x0900;
        mRespType = 0x5B;
        agentPartner = AgentPartnerEnum.AGENT;
        // The flag is stored as 0 or 1 so that the payload's last byte is a plain flag; enabled
        // true gives the payload {param[0], param[1], 1}.
        this.enabled = enabled ? 1 : 0;;
    }

    @Override
    public final void genRacePackets() {
        byte[] param = Converter.shortToBytes(moduleId);
        byte[] raceCmd = {param[0], param[1], (byte)enabled};
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, raceCmd);   //race_type, race_id, payload
        mCmdQueue.offer(packet);
        mPacketMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int evt_id, byte[] payload, byte role, int ext) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket packet = mPacketMap.get(stageName);
        if (evt_id == mRaceId && payload.length >= 9 && payload[8] == 0) {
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
