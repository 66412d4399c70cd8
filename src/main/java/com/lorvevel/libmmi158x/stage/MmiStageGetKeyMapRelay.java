/*
 * Reads the partner's key map by relaying the request through the agent, with the same default
 * fallback and listener reporting as the agent version. The entries are tagged PARTNER because the
 * constructor sets isRelay. genRacePackets builds the inner request with relayRaceId and wraps it
 * with wrapInRelay before queuing it and storing it under logTag. The parse method marks that
 * stored packet Success once it has handled the map.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

public class MmiStageGetKeyMapRelay extends MmiStage {

    public MmiStageGetKeyMapRelay(LorvevelMmiMgr158x mgr) {
        super(mgr);
        logTag = "MmiStageGetKeyMapRelay";
        this.raceId = 0x0D01;
        this.raceType = 0x5D;
        this.relayRaceId = 0x0A00;
        this.relayRaceType = 0x5B;
        this.isRelay = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] cmdBytes = Converter.shortToBytes((short) -3370);
        byte[] timeoutBytes = Converter.shortToBytes((short) 100);
        // The payload is two bytes of the fixed command value followed by two bytes of the timeout
        // value 100.
        byte[] payloadByte = new byte[]{cmdBytes[0], cmdBytes[1], timeoutBytes[0], timeoutBytes[1]};
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payloadByte);
        // wrapInRelay returns the outer packet, and that packet is the one queued and looked up
        // later under logTag.
        pkt = wrapInRelay(pkt);
        cmdQueue.offer(pkt);
        packetMap.put(logTag, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        gLogger.d(logTag, "MmiStageGetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payloadRcv));

        // Replies are matched against relayRaceId, the inner command's id, not the outer raceId; a
        // mismatch or a reply under 8 bytes returns without changing any status.
        if (raceTypeRcv != relayRaceId || payloadRcv.length < 8) {
            return;
        }
        // The size comes from bytes 7 and 6; zero selects KeyActionUtility's default list instead
        // of parsing.
        short mapSize = Converter.bytesToShort(payloadRcv[7], payloadRcv[6]);
        gLogger.d(logTag, "MmiStageGetKeyMap resp length: " + mapSize);

        if(mapSize == 0) { // data not exist, return default setting
            gLogger.d(logTag, "It doesn't exist key action setting.");
            KeyActionUtility.setParam(isRelay, gIsAgentRight);
            List<LorvevelGestureInfo> defaultActionList = KeyActionUtility.genDefaultResult();
            for (LorvevelGestureInfo actionInfo : defaultActionList) {
                KeyActionInfo.addGotGestureSetting(actionInfo);
            }
            AgentPartnerEnum agentPartner = isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
            this.gLorvevelMmiListenerMgr.notifyGetKeyMap(agentPartner.getId(), true, defaultActionList);

        } else {
            // For a 20-byte reply, the 12 bytes from index 8 are converted to hex text without
            // separators and parsed into gesture entries.
            byte[] keyAction = new byte[payloadRcv.length - 8];
            System.arraycopy(payloadRcv, 8, keyAction, 0, payloadRcv.length - 8);
            KeyActionUtility.setParam(isRelay, gIsAgentRight);
            String keyActionStr = Converter.bytes2HexStrWithoutSeparator(keyAction);
            List<LorvevelGestureInfo> gestureGotActionList = KeyActionUtility.parseKeyMap(keyActionStr);
            for (LorvevelGestureInfo actionInfo : gestureGotActionList) {
                KeyActionInfo.addGotGestureSetting(actionInfo);
            }
            // isRelay is true here, so entries are reported under the PARTNER id.
            AgentPartnerEnum agentPartner = isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
            this.gLorvevelMmiListenerMgr.notifyGetKeyMap(agentPartner.getId(), true, gestureGotActionList);
        }
        RacePacket pkt = packetMap.get(logTag);
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        respSuccess = true;
        status = 0;
    }

}
