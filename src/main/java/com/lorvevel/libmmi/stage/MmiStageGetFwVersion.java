/*
 * Requests the firmware version of one side and reports it as text. The constructor stores the
 * side byte, and genRacePackets sends it as the only payload byte and records the packet under
 * TAG. parsePayloadAndCheckCompeted looks that packet up to set its status. A zero status leads to
 * parsing, and any other status marks the packet NotSend.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Gets the firmware version of the agent or the partner.
 */
public class MmiStageGetFwVersion extends MmiStage {

	/**
	 * Side id byte copied into the request payload.
	 */
	private byte mAgentClientEnum; // AgentClientEnum

	public MmiStageGetFwVersion(LorvevelMmiMgr mmiMgr, byte agent) {
		super(mmiMgr);
		AgentPartnerEnum.AGENT.getId();

		TAG = "00_GetFwVersion";
		mRaceId = 0x1C07;
		mAgentClientEnum = agent;
		mRaceRespType = 0x5D;
	}

	@Override
	public final void genRacePackets() {
		byte[] payload = new byte[1];
		payload[0] = mAgentClientEnum;
		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);

		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
		gLogger.d(TAG, "resp status: " + status);

		RacePacket packet = mCmdPacketMap.get(TAG);

		if (status != 0) {
			packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
		} else {
			packet.setPacketStatusEnum(PacketStatusEnum.Success);
			// Parse parameter

			AgentPartnerEnum agent;
			// Byte 7 names the side that replied and byte 8 gives the text length; a missing byte
			// reads as 0, which skips parsing.
			byte clientByte = payload.length > 7 ? payload[7] : 0;
			int payloadLen = payload.length > 8 ? payload[8] : 0;
			// The text starts at offset 9, so a length of 5 needs a payload of at least 14 bytes.
			// A length larger than what remains, or a negative one from a signed byte above 127,
			// reports nothing.
			if (payloadLen > 0 && payloadLen <= payload.length - 9) {
				byte[] ascFwInfo = new byte[payloadLen];
				System.arraycopy(payload, 9, ascFwInfo, 0, payloadLen);
				String fwInfo = Converter.hexToAsciiString(ascFwInfo);

				// A side byte that matches neither AGENT nor PARTNER drops the parsed text without
				// notifying.
				if (clientByte == AgentPartnerEnum.AGENT.getId()) {
					agent = AgentPartnerEnum.AGENT;
					gLorvevelMmiListenerMgr.notifyFwVersion(agent, fwInfo);
				} else if (clientByte == AgentPartnerEnum.PARTNER.getId()) {
					agent = AgentPartnerEnum.PARTNER;
					gLorvevelMmiListenerMgr.notifyFwVersion(agent, fwInfo);
				}
			}
		}
	}

}
