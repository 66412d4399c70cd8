package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.Utility.KeyActionUtility;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

/**
 * Relay form of the peer key struct write. It sends no listener notification and never sets
 * mIsCompleted.
 */
public class MmiStageSetPeerKeyMapRelay extends MmiStage {

    public byte[] peerKeyStruct;

    public MmiStageSetPeerKeyMapRelay(LorvevelMmiMgr gLorvevelMmiMgr) {
        super(gLorvevelMmiMgr);
        TAG = "MmiStageSetPeerKeyMapRelay";
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        // setParam runs before genPeerKeyStruct, here with mIsRelay true.
        KeyActionUtility.setParam(mIsRelay, agentIsRight);
        peerKeyStruct = KeyActionUtility.genPeerKeyStruct(KeyActionInfo.getToSetGestureSetting());
        byte[] payload = new byte[2 + peerKeyStruct.length];
        // two-byte data id, followed by the peer key struct
        payload[0] = (byte) 0xEF;
        payload[1] = (byte) 0xF2;
        System.arraycopy(peerKeyStruct, 0, payload, 2, peerKeyStruct.length);
        // The inner packet uses mRelayRaceId 2561. Only its wrapped form is queued and stored
        // under TAG.
        RacePacket racePacket_ = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        RacePacket racePacket = genRelayPacket(racePacket_);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetPeerKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Here commandId is 3329, so only replies with that id reach the status check.
        if (cmdId != mRaceId)
            return;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);

    }
}
