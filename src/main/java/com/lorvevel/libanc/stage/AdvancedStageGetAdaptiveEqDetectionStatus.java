/*
 * Queries the adaptive EQ detection status with a single command. genRacePackets sends raceId 2305
 * carrying module id 0x0017 and stores the packet under the stage name. The parse method must run
 * after that, since it fetches the same packet to mark it. A valid response is at least 10 bytes
 * long, has 0 at index 8 and echoes the same module id. Its byte at index 9 is forwarded to the
 * listener, and any other response marks the stage failed.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ detection status.
 */
public class AdvancedStageGetAdaptiveEqDetectionStatus extends AncStage {
    private short MODULE_ID = 0x0017;

    public AdvancedStageGetAdaptiveEqDetectionStatus(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqDetectionStatus";
        mRaceId = 2305;
        mRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] subPayload = Converter.shortToBytes(MODULE_ID);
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
            if (raceId != mRaceId) {
                break;
            }
            // A 10-byte payload is the smallest that passes, and it is just long enough for index
            // 9, the status byte read below.
            if (payload.length < 6 + 4) {
                break;
            }
            if (payload[8] != 0) {
                break;
            }

            short respModuleId = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(stageName, "module id = " + (int) respModuleId);
            if (respModuleId != MODULE_ID) {
                break;
            }

            byte detectionStatus = payload[9];
            // The packet, mRespSuccess and mStatus are all set to success before the listener is
            // notified. The listener receives payload[8], which is 0 here, and the status byte.
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            gLorvevelAncListenerMgr.notifyAdaptiveEqDetectionStatus(payload[8], detectionStatus);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
