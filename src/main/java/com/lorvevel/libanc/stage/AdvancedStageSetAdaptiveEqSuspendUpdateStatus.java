/*
 * Turns module 0x1A on or off through race ID 0x0900, using a payload of the module ID bytes
 * followed by a 0 or 1 flag. The reply handler accepts only a reply of at least 9 bytes with 0 in
 * byte 8 and the module ID echoed in bytes 6 and 7. It then marks the packet successful and
 * notifies listeners; otherwise status becomes -1 and the packet NotSend.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AdvancedStageSetAdaptiveEqSuspendUpdateStatus extends AncStage {

    public short moduleId = 0x1A;
    public int enabled;

    public AdvancedStageSetAdaptiveEqSuspendUpdateStatus(LorvevelAncMgr mgr, boolean enabled) {
        super(mgr);
        stageName = "AdvancedStageSetAdaptiveEqSuspendUpdateStatus";
        mRaceId = 0x0900;
        mRespType = 0x5B;
        this.enabled = enabled ? 1 : 0;;
    }

    @Override
    public final void genRacePackets() {
        byte[] param = Converter.shortToBytes(moduleId);
        // With enabled true and the module ID split by shortToBytes, the payload is three bytes:
        // param[0], param[1], 1.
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
                // payload[8] is always 0 at this point because the outer check required it, so
                // listeners receive 0 together with the flag that was sent.
                gLorvevelAncListenerMgr.notifyAdaptiveEqSuspendUpdateStatus(payload[8], (byte)enabled);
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
