/*
 * Reads NV item 0xF501 and lets FieldTrialRelatedNV.parseAACSettingPacket decode the full response
 * into the shared instance. The read request comes from genReadNvKeyPacket over the two bytes of
 * nvItemId. It is kept under TAG so the response handler can set its status.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_AACSettings extends MmiStage {

	public int nvItemId = 0xF501;
	
	public MmiStageGetNV_AACSettings(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		TAG = "MmiStageGetNV_AACSettings";
		agentPartner = AgentPartnerEnum.AGENT;
	}
	
	/**
	 * Preset to AGENT; unused by the methods here.
	 */
	public AgentPartnerEnum agentPartner;

	@Override
	public final void genRacePackets() {

		// prepare race packet
		RacePacket packet;
		byte[] payload = Converter.shortToBytes((short)nvItemId);
		packet = genReadNvKeyPacket(payload);
			
		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
		short len = Converter.bytesToShort(payload[3], payload[2]);
		gLogger.d(TAG, "resp length: " + len);

		RacePacket packet = mCmdPacketMap.get(TAG);
		// A length field under 9 marks the packet NotSend. At 9 or more, a false return from the
		// parser marks it Error. Both cases set status -1 and leave the stage incomplete.
		if(len >= 9) {
			// The whole payload array is passed rather than a slice, and the parser's boolean
			// result decides success.
			if (FieldTrialRelatedNV.getInst().parseAACSettingPacket(payload)){
				mIsCompleted = true;
				mStatusCode = 0;
				packet.setPacketStatusEnum(PacketStatusEnum.Success);
			}else{
				mIsCompleted = false;
				mStatusCode = -1;
				packet.setPacketStatusEnum(PacketStatusEnum.Error);
			}
			
		}else{
			mIsCompleted = false;
			mStatusCode = -1;
			packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
		}
		
	}

}
