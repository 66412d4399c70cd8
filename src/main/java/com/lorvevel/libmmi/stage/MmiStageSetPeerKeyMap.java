package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.Utility.KeyActionUtility;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

/**
 * Writes the peer key struct built from the pending gesture settings. Unlike the key map stage, it
 * notifies no listener and never sets mIsCompleted.
 */
public class MmiStageSetPeerKeyMap extends MmiStage {

    public byte[] peerKeyStruct;

    public MmiStageSetPeerKeyMap(LorvevelMmiMgr gLorvevelMmiMgr) {
        super(gLorvevelMmiMgr);
        TAG = "MmiStageSetPeerKeyMap";
        mRaceId = 2561;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        // setParam is called before genPeerKeyStruct with this stage's mIsRelay and agentIsRight.
        KeyActionUtility.setParam(mIsRelay, agentIsRight);
        peerKeyStruct = KeyActionUtility.genPeerKeyStruct(KeyActionInfo.getToSetGestureSetting());
        byte[] payload = new byte[2 + peerKeyStruct.length];
        // two-byte data id, followed by the peer key struct
        payload[0] = (byte) 0xEF;
        payload[1] = (byte) 0xF2;
        System.arraycopy(peerKeyStruct, 0, payload, 2, peerKeyStruct.length);
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetPeerKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Only replies with command id 2561 reach the status check.
        if (cmdId != mRaceId)
            return;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        // Status 0 gives Success. Any other value gives NotSend.
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);

    }
}
