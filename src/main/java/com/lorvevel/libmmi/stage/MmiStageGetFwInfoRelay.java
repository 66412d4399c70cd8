/*
 * Builds a relayed read request for firmware info and turns the matching response into two version
 * strings. genRacePackets packs requestParam and a second short into a 4-byte payload, wraps it
 * with genRelayPacket, queues it and records it under TAG. parsePayloadAndCheckCompeted later
 * fetches that recorded packet by TAG to set its status, so the generate step must run first. A
 * response whose length field reads 44 is decoded and reported to the listeners for agentPartner.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Relay stage that reads the firmware info of the partner.
 */
public class MmiStageGetFwInfoRelay extends MmiStage {

	/**
	 * Sent as the first short of the request payload; public so a caller can change it before
	 * genRacePackets runs.
	 */
	public int requestParam = 0xF500;

	public MmiStageGetFwInfoRelay(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);

		// The outer id and response type belong to the relay wrapper, while mRelayRaceId and
		// mRelayRaceRespType describe the inner command it carries.
		mRaceId = 0x0D01;
		mRaceRespType = 0x5D;
		mRelayRaceId = 0x0A00;
		mRelayRaceRespType = 0x5B;

		mIsRelay = true;
	}

	public AgentPartnerEnum agentPartner = AgentPartnerEnum.PARTNER;

	@Override
	public final void genRacePackets() {
		// Each short becomes two bytes in turn, so the payload is requestParam's two bytes
		// followed by those of 1000, in the byte order Converter.shortToBytes produces.
		byte[] payload = new byte[4];
		short[] rawPayload = new short[2];

		rawPayload[0] = (short) requestParam;
		rawPayload[1] = 1000;
		for (int i = 0; i < rawPayload.length; i++) {
			byte[] tmp = Converter.shortToBytes(rawPayload[i]);
			payload[i * 2] = tmp[0];
			payload[i * 2 + 1] = tmp[1];
		}

		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A00, payload);

		// wrap it into a relay packet
		packet = genRelayPacket(packet);

		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
		// The length comes from bytes 2 and 3, with byte 3 passed first; any value other than 44
		// leaves the stage incomplete and the packet status unchanged.
		short len = Converter.bytesToShort(payload[3], payload[2]);
		gLogger.d(TAG, "resp length: " + len);

		if (len == 44) {
			RacePacket packet = mCmdPacketMap.get(TAG);
			if (len > 40) {
				// Bytes 8 to 27 hold the build version and the next 20 bytes the extended version,
				// each converted to ASCII text.
				byte[] buildVerRaw = Arrays.copyOfRange(payload, 8, 28);
				byte[] extVerRaw = Arrays.copyOfRange(payload, 28, 48);
				String buildVer = Converter.hexToAsciiString(buildVerRaw);
				String extVer = Converter.hexToAsciiString(extVerRaw);
				mIsCompleted = true;
				mStatusCode = 0;
				packet.setPacketStatusEnum(PacketStatusEnum.Success);

				// Reports to whichever side agentPartner names, which is PARTNER unless a caller
				// reassigned the public field.
				gLorvevelMmiListenerMgr.notifyFwInfo(agentPartner, buildVer, extVer);

			} else {
				packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
			}

		}
	}

}
