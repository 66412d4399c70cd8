/*
 * Asks the device for an IR on/off status with one RACE command that expects a reply.
 * genRacePackets builds a four-byte payload: a two-byte sub-command code, then a two-byte data
 * version of 1. It queues the packet and stores it under TAG, where parsePayloadAndCheckCompeted
 * finds it again. A reply is accepted only if it is nine bytes long and echoes version 1. On
 * acceptance the packet becomes Success, mIsCompleted is set, and byte 8 goes to the listener
 * manager; otherwise the packet is marked NotSend with status -1.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_GetOnOff extends MmiStage {
    public MmiStage_IR_GetOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "MmiStage_IR_GetOnOff";

        // Race input parameter
        mRaceId = 2560;
        mRaceRespType = 91;

        mIsRespRequired = true;
    }

    @Override
    public final void genRacePackets() {
        // 1. Generate RacePacket, add into PendingSendRacePkt & TrackPeningPacket list
        byte[] RACE_ID_IR_GET_ON_OFF = Converter.shortToBytes((short) 0xf2f0);
        byte[] dataVersion = Converter.shortToBytes((short) 1);

        // The sub-command bytes come first and the version bytes second, each in the order
        // Converter.shortToBytes returns them.
        byte[] payload = new byte[]{RACE_ID_IR_GET_ON_OFF[0], RACE_ID_IR_GET_ON_OFF[1], dataVersion[0], dataVersion[1]};

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 2560, payload);

        // 2. enqueue
        mCmdPacketQueue.offer(packet);
        // The parser finds the packet only by TAG, so this must run before any reply is parsed.
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        gLogger.d(TAG, TAG + " resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = mCmdPacketMap.get(TAG);

        // 0. check length
        if (payload.length != 9) {
            mIsCompleted = false;        // fail
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // 1. check status version
        short version = Converter.bytesToShort(payload[7], payload[6]);
        if (version != 1) {
            mIsCompleted = false;        // fail
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);

        // 2. completed
        mIsCompleted = true;
        mStatusCode = 0;

        // 3. get status
        byte onOff = payload[8];

        // 4. notify listener
        gLorvevelMmiListenerMgr.notifyIrOnOff(onOff);
    }
}
