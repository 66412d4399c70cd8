/*
 * Queries the runtime status of adaptive EQ detection. genRacePackets builds one command with
 * raceId 2305 whose payload is module id 0x0018, queues it on mCmdQueue, and records it in
 * mPacketMap under the stage name. parsePayloadAndCheckCompeted later looks that packet up,
 * validates the response, and passes the status byte to the listener manager. A response is
 * accepted only if it carries raceId 2305, is at least 10 bytes long, has 0 at index 8, and echoes
 * the module id at indexes 6 and 7.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ detection runtime status.
 */
public class AdvancedStageGetAdaptiveEqDetectionRuntimeStatus extends AncStage {
    private short MODULE_ID = 0x0018;

    public AdvancedStageGetAdaptiveEqDetectionRuntimeStatus(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqDetectionRuntimeStatus";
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
        // The do-while(false) lets each failed check break to the shared failure tail, which sets
        // mStatus to -1, clears mRespSuccess and marks the packet NotSend.
        do {
            if (raceId != mRaceId) {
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
            if (respModuleId != MODULE_ID) {
                break;
            }

            byte detectionRuntimeStatus = payload[9];
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // payload[8] is always 0 at this point, because the earlier check rejects any other
            // value.
            gLorvevelAncListenerMgr.notifyAdaptiveEqDetectionRuntimeStatus(payload[8],
                    detectionRuntimeStatus);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
