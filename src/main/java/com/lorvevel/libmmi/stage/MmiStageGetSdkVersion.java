/*
 * Requests the SDK version string and reports only the text after its last underscore. Both
 * constructors call configure, which sets the command id, response type and the status-as-length
 * flag; the int constructor also stores a delay in mDelayMs. genRacePackets builds a command with
 * no payload and passes it to sendPacket. sendPacket queues it and records it under TAG for the
 * response handler.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/** 
 * Get SDK full version and report only its last "_"-separated part.
 * */
public class MmiStageGetSdkVersion extends MmiStage {

	public MmiStageGetSdkVersion(LorvevelMmiMgr mmiMgr, short ahrProjectId) {
		super(mmiMgr);
		configure();
	}
	
	public MmiStageGetSdkVersion(LorvevelMmiMgr mmiMgr, int delayMs) {
		super(mmiMgr);
		configure();
		mDelayMs = delayMs;
	}
	
	/**
	 * Shared by both constructors so they set the same command fields.
	 */
	public final void configure() {
        mRaceId = 0x0301;
        mRaceRespType = 0x5B;
        
        mIsStatusLength = true;
	}

	/**
	 * Queue and map must both receive the packet, since the handler finds it again only through
	 * TAG.
	 */
	public final void sendPacket(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
	}
	
	@Override
	public final void genRacePackets() {

		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId);
		sendPacket(packet);
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
		gLogger.d(TAG, "MmiStageGetSdkVersion resp status: " + status);
		RacePacket packet = mCmdPacketMap.get(TAG);
		// The status carries the string length; a positive value copies that many bytes from
		// offset 7, and zero or a negative value marks the packet NotSend.
		if (status > 0) {
			byte[] sdkFullVerHexBytes = Arrays.copyOfRange(payload, 7, 7 + status);

			String sdkFullVerString = Converter.hexToAsciiString(sdkFullVerHexBytes);
			// For example, a full version of a_b_1.2 splits into three parts and 1.2 is reported;
			// text without an underscore is reported whole.
			String sdkVerUserFriendlyStringArr[] = sdkFullVerString.split("_");
			String sdkVerUserFriendlyString = sdkVerUserFriendlyStringArr[sdkVerUserFriendlyStringArr.length - 1];  
			gLorvevelMmiListenerMgr.notifySdkVersion(sdkVerUserFriendlyString);
			mIsCompleted = true;
			packet.setPacketStatusEnum(PacketStatusEnum.Success);
		} else {
			packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
		}
	}

}
