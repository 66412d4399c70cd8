/*
 * Sets the full adaptive ANC mode, and the mode value chooses both the race id and the packet
 * layout. Mode 12 uses race id 3622 with a four-byte payload that carries only the mode. Every
 * other mode uses race id 3590 with a fifteen-byte payload whose extra fields depend on whether
 * the mode is 10 or 11. genRacePackets queues the packet and stores it in mPacketMap by stage
 * name. parsePayloadAndCheckCompeted then checks the reply and reports a FullAdaptiveAncInfo built
 * from the constructor values.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageSetFullAdaptiveAncStatus extends AncStage {
    private byte mAncIndex             = 0x01;
    private byte mMode                 = 0x00;
    private byte mSyncMode             = 0x01;
    private byte mPowerSavingMode      = 0x00;
    private byte mActiveRate           = 0x00;
    private byte mPassiveRate          = 0x00;
    private byte mEngineeringMode      = 0x00;
    private byte mCoefUpdateTime       = 0x00;

    public AncStageSetFullAdaptiveAncStatus(LorvevelAncMgr ancMgr,
                                            byte ancIndex,
                                            byte mode,
                                            byte syncMode,
                                            byte powerSavingMode,
                                            byte activeRate,
                                            byte passiveRate,
                                            byte engineeringMode,
                                            byte coefUpdateTime) {
        super(ancMgr);
        stageName   = "AncStageSetFullAdaptiveAncStatus";
        // The race id is fixed here from the mode, so genRacePackets and the reply check must use
        // the same test, mode == 12.
        if (mode == 12) {
            mRaceId = 3622;
        } else {
            mRaceId = 3590;
        }

        mRespType  = 91;
        mAncIndex           = ancIndex;
        mMode               = mode;
        mSyncMode           = syncMode;
        mPowerSavingMode    = powerSavingMode;
        mActiveRate         = activeRate;
        mPassiveRate        = passiveRate;
        mEngineeringMode    = engineeringMode;
        mCoefUpdateTime     = coefUpdateTime;
    }

    @Override
    public final void genRacePackets() {
        RacePacket pkt;
        if (mMode == 12) {
            // Java zero-fills new arrays, so this loop changes nothing. For mode 12 the payload is
            // {0, 12, 0, 0}.
            byte[] payload = new byte[4];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = 0;
            }

            payload[0x01] = mMode;
            pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        } else {
            byte[] payload = new byte[15];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = 0;
            }
            payload[0x01] = 0x0A;
            payload[0x02] = mAncIndex;
            payload[0x03] = 0x05;
            payload[0x04] = mSyncMode;
            payload[0x05] = 0x00;
            payload[0x06] = mMode;

            // Mode 10 fills bytes 7, 9 and 10 with power saving mode, passive rate and active
            // rate. Mode 11 puts engineering mode at byte 7. Other modes leave bytes 7 to 10 at
            // zero, and byte 8 and bytes 12 to 14 stay zero in every case.
            if (mMode == 10) {
                payload[0x07] = mPowerSavingMode;
                payload[0x09] = mPassiveRate;
                payload[0x0A] = mActiveRate;
            } else if (mMode == 11) {
                payload[0x07] = mEngineeringMode;
            }

            payload[0x0B] = mCoefUpdateTime;

            pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        }

        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(dataBytes));
        RacePacket pkt = mPacketMap.get(stageName);
        if (mMode == 12) {
            // For mode 12 the mode is echoed at byte 7. The long layout echoes it at byte 12,
            // which is why 13 bytes are required there. Both layouts require byte 6 to be 0.
            if (!(raceId == mRaceId && dataBytes.length >= 9 && dataBytes[6] == 0 && dataBytes[7] == mMode)) {
                mRespSuccess = false;
                mStatus = -1;
                pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
                return;
            }
        } else if (!(raceId == mRaceId && dataBytes.length >= 13 && dataBytes[6] == 0 && dataBytes[12] == mMode)) {
            mRespSuccess = false;
            mStatus = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // The info repeats the requested settings rather than values read from the reply. The
        // listener's first argument is byte 6, which the checks above have required to be 0.
        FullAdaptiveAncInfo info = new FullAdaptiveAncInfo(mMode, mPowerSavingMode, mActiveRate, mPassiveRate, mCoefUpdateTime);
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        mRespSuccess = true;
        mStatus = 0;
        gLorvevelAncListenerMgr.notifyFullAdaptiveAncStatus(dataBytes[6], info);
    }
}
