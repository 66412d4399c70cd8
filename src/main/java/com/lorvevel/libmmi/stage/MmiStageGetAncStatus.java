/*
 * Queries ANC status for module id 5 and reports the mode and gain to listeners. genRacePackets
 * sends the module id as the payload and stores the packet under TAG. parsePayloadAndCheckCompeted
 * accepts only a reply with the same race id, a zero byte 8 and module id 5 in bytes 6 and 7. It
 * then reads the mode and as many gain bytes as the reply holds.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAncStatus extends MmiStage {

    public final short moduleId = 5;

    public MmiStageGetAncStatus(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    /**
     * Generate the race packets to send.
     * */
    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    /**
     * parse and check race packets resp
     * @param packetId resp id
     * */
    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] resp, byte status, int type) {
        gLogger.d(TAG, "MmiStageGetAncStatus resp packet: " + Converter.byte2HexStr(resp));
        if(packetId != mRaceId) {
            return;
        }

        // A nonzero byte 8 drops the reply without touching the packet status.
        if(resp[8] != 0) {
            return;
        }

        short module_id = Converter.bytesToShort(resp[7], resp[6]);
        gLogger.d(TAG, "module id = " + module_id);
        if(module_id != moduleId) {
            return;
        }


        RacePacket packet = mCmdPacketMap.get(TAG);

        if(status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsCompleted = true;
            mStatusCode = 0;
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
        // Listeners are notified whatever the status was, and the reply must hold at least 10
        // bytes to reach this point.
        byte anc_mode = resp[9];
        if(resp.length >= 13) {
            short anc_gain = Converter.bytesToShort(resp[11], resp[10]);
            byte adaptive_gain = resp[12];
            gLorvevelMmiListenerMgr.notifyAncStatus(anc_mode, anc_gain, adaptive_gain);
        } else if(resp.length >= 12) {
            short anc_gain = Converter.bytesToShort(resp[11], resp[10]);
            gLorvevelMmiListenerMgr.notifyAncStatus(anc_mode, anc_gain);
        } else {
            // A 10- or 11-byte reply carries no gain, so 100 is reported. A 12-byte reply gives
            // the gain from bytes 10 and 11 with no adaptive gain.
            short anc_gain = 100;
            gLorvevelMmiListenerMgr.notifyAncStatus(anc_mode, anc_gain);
        }
    }
}
