/*
 * Sends a two-byte command (a type byte and the requested mode) under race ID 0x0E03, and when the
 * reply echoes that type byte, marks the packet successful and reports the reply's byte 6 and the
 * requested mode to listeners. genRacePackets must run before parsePayloadAndCheckCompeted,
 * because the reply handler looks up the packet that genRacePackets stored under stageName.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AdvancedStageSetAdaptiveEqDetectionStatus extends AncStage {
    private byte mType = (byte) 0xFD;
    private byte mMode;

    public AdvancedStageSetAdaptiveEqDetectionStatus(LorvevelAncMgr mgr, int mode) {
        super(mgr);
        stageName = "AdvancedStageSetAdaptiveEqDetectionStatus";
        mRaceId = 0x0E03;
        mRespType = 0x5B;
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
        // A reply must be at least 8 bytes long so that index 7 exists, and byte 7 must echo
        // mType. A reply that carries a different type byte under the same ID fails here and marks
        // the packet NotSend with status -1.
        if (evt_id == mRaceId && payload.length >= 8 && payload[7] == mType) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            gLorvevelAncListenerMgr.notifyAdaptiveEqDetectionStatus(payload[6], mMode);
        } else {
            mRespSuccess = false;
            mStatus = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
