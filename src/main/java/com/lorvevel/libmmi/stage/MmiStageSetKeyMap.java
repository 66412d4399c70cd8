/*
 * Writes the key map built from the pending gesture settings and completes the stage once the
 * device replies with status 0. genRacePackets configures the shared KeyActionUtility, builds the
 * key struct, adds the prefix and queues one packet stored under TAG. parsePayloadAndCheckCompeted
 * looks that packet up to set its status and tells listeners the result.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.Utility.KeyActionUtility;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetKeyMap extends MmiStage {

    /**
     * Holds the struct from the last genRacePackets call and stays null until that call.
     */
    public byte[] keyStruct;

    public MmiStageSetKeyMap(LorvevelMmiMgr gLorvevelMmiMgr) {
        super(gLorvevelMmiMgr);
        TAG = "MmiStageSetKeyMap";
        mRaceId = 2561;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        // setParam is called first with this stage's mIsRelay and agentIsRight. Keep it ahead of
        // genKeyStruct.
        KeyActionUtility.setParam(mIsRelay, agentIsRight);
        keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());
        // The payload is the struct plus two bytes, so a 12-byte struct gives a 14-byte payload.
        byte[] payload = new byte[2 + keyStruct.length];
        // two-byte data id, followed by the key struct
        payload[0] = (byte) 0xE7;
        payload[1] = (byte) 0xF2;
        System.arraycopy(keyStruct, 0, payload, 2, keyStruct.length);
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // 2561 equals mRaceId, so replies to other commands are ignored.
        if (cmdId != 2561)
            return;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        // Listeners are notified before the status is checked, so failures are reported too.
        gLorvevelMmiListenerMgr.notifySetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
        // Only status 0 sets mIsCompleted and resets progress. A failure only marks the packet
        // NotSend.
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsCompleted = true;
            progress = 0;
        }else
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
