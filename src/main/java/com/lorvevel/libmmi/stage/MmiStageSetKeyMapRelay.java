package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.Utility.KeyActionUtility;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

/**
 * Relay form of the key map write. mIsRelay is set in the constructor, so listeners always get
 * PARTNER.
 */
public class MmiStageSetKeyMapRelay extends MmiStage {

    public byte[] keyStruct;

    public MmiStageSetKeyMapRelay(LorvevelMmiMgr gLorvevelMmiMgr) {
        super(gLorvevelMmiMgr);
        TAG = "MmiStageSetKeyMapRelay";
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        // setParam runs before genKeyStruct, and here it receives mIsRelay true.
        KeyActionUtility.setParam(mIsRelay, agentIsRight);
        keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());
        byte[] payload = new byte[2 + keyStruct.length];
        // two-byte data id, followed by the key struct
        payload[0] = (byte) 0xE7;
        payload[1] = (byte) 0xF2;
        System.arraycopy(keyStruct, 0, payload, 2, keyStruct.length);
        // The inner packet carries mRelayRaceId 2561 and is wrapped. Only the wrapped packet is
        // queued and stored.
        RacePacket racePacket_ = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        RacePacket racePacket = genRelayPacket(racePacket_);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // The check uses the inner command id 2561, not mRaceId 3329.
        if (cmdId != 2561)
            return;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        gLorvevelMmiListenerMgr.notifySetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
        // Only status 0 sets mIsCompleted and resets progress. Otherwise the packet is marked NotSend.
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsCompleted = true;
            progress = 0;
        }else
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
