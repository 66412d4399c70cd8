/*
 * Relayed form of the 0x0A0B key action map read: genRacePackets wraps the inner request with
 * wrapInRelay before queueing it and filing it in mPktMap under mStageName. The constructor
 * records the outer 0x0D01 id, puts the inner id and type in mRelayRaceId and mRelayRaceType, and
 * sets mRelayMode. As a result, the parsed or default gesture list is reported with the PARTNER
 * id.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.Utility.KeyActionUtility;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

public class MmiStageGetKeyActionFromRamRelay extends MmiStage {

    public MmiStageGetKeyActionFromRamRelay(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mStageName = "MmiStageGetKeyActionFromRamRelay";

        // 0x0D01 Relay
        mExpectedCmdId = 0x0D01;

        // 0x5D response type
        mExpectedType = 0x5D;

        // Inner command and response type carried inside the 0x0D01 relay.
        mRelayRaceId = 0x0A0B;
        mRelayRaceType = 0x5D;
        // The parser reads this to pick PARTNER for notifyGetKeyMap, and it is passed to
        // KeyActionUtility.setParam.
        mRelayMode = true;

    }

    @Override
    public final void genRacePackets(){
        RacePacket raceCmd = wrapInRelay(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A0B));
        mCmdPacketQueue.offer(raceCmd);

        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {

        mLogger.d(mStageName, "MmiStageGetKeyActionFromRam " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // The test is on the inner 0x0A0B id, not on mExpectedCmdId, so this method acts only when
        // it is handed the relayed command's id.
        if(cmdId != 0x0A0B) {return;}
        if(payload.length <=6) {
            mLogger.d(mStageName, "It doesn't exist key action setting.");
            KeyActionUtility.setParam(mRelayMode, agentIsRight);
            List<LorvevelGestureInfo> res = KeyActionUtility.genDefaultResult();
            for(LorvevelGestureInfo m : res) KeyActionInfo.addGotGestureSetting(m);
            mListenerMgr.notifyGetKeyMap((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, res);
        }
        else {
            // Bytes 0 to 5 are dropped; a payload of 6 bytes or fewer took the default branch, so
            // the copy here holds at least one byte.
            byte[] subPayload = new byte[payload.length - 6];
            System.arraycopy(payload, 6, subPayload, 0, payload.length - 6);
            KeyActionUtility.setParam(mRelayMode, agentIsRight);
            List<LorvevelGestureInfo> agc = KeyActionUtility.parseKeyMap(Converter.bytes2HexStrWithoutSeparator(subPayload));
            for(LorvevelGestureInfo a : agc) KeyActionInfo.addGotGestureSetting(a);
            mListenerMgr.notifyGetKeyMap((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, agc);
        }
        // Set on both branches, so a reply with no stored setting still completes the stage.
        mPktMap.get(mStageName).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;

    }
}
