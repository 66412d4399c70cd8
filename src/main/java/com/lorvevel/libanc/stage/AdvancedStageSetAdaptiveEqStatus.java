/*
 * Sends type byte 0xFE plus the requested mode under race ID 0x0E03. When a reply of at least 8
 * bytes echoes 0xFE in byte 7, it marks the stored packet successful and passes the reply's byte 6
 * and the requested mode to notifyAdaptiveEqStatus. Any other reply sets status -1 and NotSend.
 * The handler depends on genRacePackets having stored the packet under stageName first.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AdvancedStageSetAdaptiveEqStatus extends AncStage {
    private byte mType = (byte) 0xFE;
    private byte mMode;

    public AdvancedStageSetAdaptiveEqStatus(LorvevelAncMgr mgr, int mode) {
        super(mgr);
        stageName = "AdvancedStageSetAdaptiveEqStatus";
        mRaceId = 0x0E03;
        mRespType = 0x5B;
        // The narrowing cast keeps only the low 8 bits of mode, so 257 is sent as 1.
        mMode = (byte) mode;
    }

    @Override
    public final void genRacePackets() {
        byte[] raceCmd = {mType, mMode};
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, raceCmd);   //race_type, race_id, payload
        mCmdQueue.offer(packet);
        mPacketMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int evt_id, byte[] payload, byte role, int ext) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        RacePacket packet = mPacketMap.get(stageName);
        if (evt_id == mRaceId && payload.length >= 8 && payload[7] == mType) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            gLorvevelAncListenerMgr.notifyAdaptiveEqStatus(payload[6], mMode);
        } else {
            mRespSuccess = false;
            mStatus = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
