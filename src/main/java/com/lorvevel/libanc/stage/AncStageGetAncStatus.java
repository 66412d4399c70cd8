/*
 * Queries ANC state for one module and forwards mode and gain to listeners. The request payload is
 * just the two bytes of moduleId. The reply is handled only when its race id matches, byte 8 is
 * zero and bytes 6–7 echo the module id; any other reply leaves the stage state untouched.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetAncStatus extends AncStage {

    /**
     * Sent as the whole request, and compared against the id echoed in reply bytes 6 and 7.
     */
    public final short moduleId = 0x0005;

    public AncStageGetAncStatus(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        mRaceId = 2305;
        mRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        if (raceId == mRaceId) {
            byte chipType = payload[8];
            if (chipType == 0x00) {
                // The higher-index byte is passed first, the same way the gain at bytes 10 and 11
                // is read below.
                short respModuleId = Converter.bytesToShort(payload[7], payload[6]);
                gLogger.d(stageName, "module id = " + respModuleId);
                if (respModuleId == moduleId) {
                    RacePacket racePacket = mPacketMap.get(stageName);
                    if (status == 0x00) {
                        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
                        mRespSuccess = true;
                        mStatus = 0;
                    } else {
                        racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
                    }

                    byte mode = payload[9];
                    // Gain falls back to 100 when the reply is shorter than 12 bytes and so
                    // carries no gain field.
                    short gain = 100;
                    if(payload.length >= 12) {
                        gain = Converter.bytesToShort(payload[11], payload[10]);
                    }

                    // Listeners are notified whatever the status byte was, as long as the module
                    // id matched.
                    gLorvevelAncListenerMgr.notifyAncStatus(mode, gain);
                }
            }
        }
    }
}
