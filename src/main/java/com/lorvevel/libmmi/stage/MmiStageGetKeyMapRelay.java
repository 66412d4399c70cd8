/*
 * Reads the partner's key map through a relay and publishes it as gesture settings. genRacePackets
 * builds the same two-short request as the direct key-map stage, wraps it with genRelayPacket and
 * records the wrapped packet under TAG. parsePayloadAndCheckCompeted checks the id argument
 * against 0x0A00, the same value as mRelayRaceId. It then parses the map or falls back to
 * defaults, stores each gesture in KeyActionInfo and notifies listeners. Because the constructor
 * sets mIsRelay, listeners receive the PARTNER id and KeyActionUtility is told the request was
 * relayed.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.Utility.KeyActionUtility;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

/**
 * Relay stage that reads the key map of the partner.
 */
public class MmiStageGetKeyMapRelay extends MmiStage {
    
    public MmiStageGetKeyMapRelay(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        
        // The outer id and response type belong to the relay wrapper; mRelayRaceId and
        // mRelayRaceRespType match the inner request built in genRacePackets.
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        
        // Drives every mIsRelay check below, including the log text, the PARTNER id and
        // KeyActionUtility.setParam.
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {
        
          // prepare packet structure, byte[] payload
        byte[] payload = new byte[4]; // length == 4
        short[] rawPayload = new short[2];
    
        // Same payload as the direct stage: 0xF2E7 then 100, two bytes each, four bytes in all.
        rawPayload[0] = (short)0xF2E7; 
        rawPayload[1] = 100;
        for (int i=0; i < rawPayload.length; i++) {
            byte[] tmp = Converter.shortToBytes(rawPayload[i]);
            payload[i*2] =  tmp[0];
            payload[i*2+1] = tmp[1];
        }
        
        // prepare race packet
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A00, payload);

        // wrap it into a relay packet
        packet = genRelayPacket(packet);

        // Queue and map both hold the wrapped packet, so the status set later through TAG lands on
        // the relay packet.
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
        
        gLogger.d(TAG, "MmiStageGetKeyMap " + (mIsRelay? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
		
        // Any id other than 0x0A00, or a payload under 8 bytes, returns early and leaves the stage
        // incomplete.
        if(id != 0x0A00 || payload.length < 8) {
            return;
        }
        
        // parse length
        short length = Converter.bytesToShort(payload[7], payload[6]);
        gLogger.d(TAG, "MmiStageGetKeyMap resp length: " + length);
        
        // A zero length field means nothing is stored; defaults are generated and reported as a
        // successful read.
        if(length == 0) {
        	// no key setting stored, report the default one
        	gLogger.d(TAG, "It doesn't exist key action setting.");

        	KeyActionUtility.setParam(mIsRelay, agentIsRight);
        	List<LorvevelGestureInfo> gestureInfoList = KeyActionUtility.genDefaultResult();
        	for(LorvevelGestureInfo g : gestureInfoList) {
        		KeyActionInfo.addGotGestureSetting(g);
        	}
        	gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gestureInfoList);
        }else {
        		// the key map starts at offset 8
        		byte[] keyMapBytes = new byte[payload.length - 8];
        		// The map is the tail from offset 8; for example, a 30-byte payload yields 22
        		// bytes, given to parseKeyMap as an unseparated hex string.
        		System.arraycopy(payload, 8, keyMapBytes, 0, payload.length - 8);
            
        		KeyActionUtility.setParam(mIsRelay, agentIsRight);
        		List<LorvevelGestureInfo> gestureInfoList = KeyActionUtility.parseKeyMap(Converter.bytes2HexStrWithoutSeparator(keyMapBytes));
            
        		for(LorvevelGestureInfo g : gestureInfoList) {
        			KeyActionInfo.addGotGestureSetting(g);
        		}
        		gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gestureInfoList);
        }

        // Both branches end here, completing the stage with status 0.
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsCompleted = true;
        mStatusCode = 0;
    }

}
