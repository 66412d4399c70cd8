/*
 * Sends a two-byte command chosen by shareModeEnabled and, when a reply carrying the matching
 * command id arrives, passes one result byte from it to the listeners. genRacePackets queues the
 * packet and stores it in mPktMap under mStageName. parsePayloadAndCheckCompeted fetches it back
 * by that key, so genRacePackets has to run first.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetShareMode extends MmiStage {
    public boolean shareModeEnabled;

    public MmiStageSetShareMode(LorvevelMmiMgr mmiMgr, boolean enabled) {
        super(mmiMgr);
        this.mStageName = "MmiStageSetShareMode";
        shareModeEnabled = enabled;
        mExpectedCmdId = 0x1101;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        // The first payload byte is 0xB6 when shareModeEnabled is true and 0xB5 when it is false;
        // the second byte is 0x00 in both cases.
        byte id = (byte) 0xB6;

        if (shareModeEnabled == false) {
            id = (byte) 0xB5;
        }

        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        byteOs.write(id);
        byteOs.write(0x00);
        byte[] payload = byteOs.toByteArray();
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "resp packet: " + Converter.byte2HexStr(payload));
        if (cmdId == mExpectedCmdId) {
            RacePacket packet = mPktMap.get(mStageName);
            // Listeners get the result byte on both branches, but only a zero result marks the
            // stored packet as Success.
            byte result = payload[6];
            if (result == 0x00) {
                mListenerMgr.notifySetShareModeStatus(result);
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                mListenerMgr.notifySetShareModeStatus(result);
            }
        }
    }


}
