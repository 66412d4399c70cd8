/*
 * Links a device address to a side with command 0x2C86, a command id this stage shares with the
 * pairing-mode stage. isExpectedResp tells the two kinds of reply apart by the echoed sub-command
 * bytes, and the parser reports the link to listeners only on status 0.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Stage that links a device to the given side.
 */


public class MmiStageSetDeviceLink extends MmiStage {

	public int side;
	public byte[] address;

	public final short linkType = 0x0002;
	public final byte linkSubType = 0x01;

	public byte[] extra = null;

	public MmiStageSetDeviceLink(LorvevelMmiMgr mgr, int side, byte[] address) {
		super(mgr);
		this.mStageName = "MmiStageSetDeviceLink";
		this.mExpectedCmdId = 0x2C86;

		this.mExpectedType = 0x5B;

		this.side = side;
		this.address = address;
	}

	@Override
	public final void genRacePackets() {
		// Four header bytes (0x01, 0x02, 0x00, side) are followed by six address bytes. The
		// address must be at most 6 bytes, and a shorter one leaves the trailing bytes at 0.
		byte[] payload = new byte[4 + 6];

		payload[0] = 0x01;
		payload[1] = 0x02;
		payload[2] = 0x00;
		payload[3] = (byte) this.side;
		for (int _idx = 0; _idx < address.length; _idx++) {
			payload[_idx + 4] = address[_idx];
		}

		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, payload);

		this.mCmdPacketQueue.offer(packet);
		this.mPktMap.put(this.mStageName, packet);
	}

	@Override
	public final boolean isExpectedResp(int id, int type, byte[] payload) {
		if (type == this.mExpectedType && id == this.mExpectedCmdId) {
			// Bytes 7 to 9 must echo 0x01 0x02 0x00 from the request; a pairing-mode reply carries
			// 0x03 at byte 8 and is rejected here.
			if (payload.length < 10) {
				return false;
			}
			else if (payload[7] != 0x01) {
				return false;
			}
			else if (payload[8] == 0x02 && payload[9] == 0x00) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
		mLogger.d(this.mStageName, "resp packet: " + Converter.byte2HexStr(payload));
		RacePacket p = mPktMap.get(this.mStageName);

		if (status == 0) {
			int index;
			int agentPartner;
			// Side 0x01 reports index 0 and agentPartner 1; any other side reports index 2 and
			// agentPartner 3.
			if (this.side == 0x01) {
				index = 0x00;
				agentPartner = 0x01;
			}
			else {
				index = 0x02;
				agentPartner = 0x03;
			}

			p.setPacketStatusEnum(PacketStatusEnum.Success);
			this.mIsRespSuccess = true;

			this.mListenerMgr.notifyLinkDeviceStatus(
					(byte) index,
					(byte) agentPartner,
					this.address,
					this.extra);
		}
		else {
			p.setPacketStatusEnum(PacketStatusEnum.NotSend);
		}

	}


}
