/*
 * Requests the adaptive EQ status. genRacePackets sends raceId 2305 with module id 0x0016 and
 * records the packet under the stage name so that the later parse can set its status. The parse
 * accepts a response of at least 10 bytes whose index 8 is 0 and whose indexes 6 and 7 echo the
 * module id. It then hands index 9 to the listener; any failed check instead sets mStatus to -1
 * and the packet to NotSend.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

/**
 * Adaptive EQ status.
 */
public class AdvancedStageGetAdaptiveEqStatus extends AncStage {
    /**
     * Private and only read: it is both written into the request and compared with the id echoed
     * in the response.
     */
    private short MODULE_ID = 0x0016;

    public AdvancedStageGetAdaptiveEqStatus(LorvevelAncMgr mgr) {
        super(mgr);
        stageName = "AdvancedStageGetAdaptiveEqStatus";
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
            // Compares with mRaceId, which the constructor sets to 2305.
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

            byte neocdEqStatus = payload[9];
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            // The first argument is payload[8], which is always 0 here because of the check above.
            gLorvevelAncListenerMgr.notifyAdaptiveEqStatus(payload[8], neocdEqStatus);
            return;
        } while (false);

        mRespSuccess = false;
        mStatus = -1;
        pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
