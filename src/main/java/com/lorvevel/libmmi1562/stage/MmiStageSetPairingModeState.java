/*
 * Switches pairing mode on or off with command 0x2C86 and sub-command 0x03, then reports the
 * requested state to listeners when the reply succeeds. isExpectedResp separates its replies from
 * those of the device-link stage, which uses the same command id.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageSetPairingModeState extends MmiStage {

	public final short type = 0x0003;
	public final byte subType = 0x01;
	public byte state;

	public MmiStageSetPairingModeState(LorvevelMmiMgr mgr, boolean setOn) {
		super(mgr);
		this.mStageName = "MmiStageSetPairingModeState";
		this.state = setOn ? (byte) 0x01 : (byte) 0x00;
		this.mExpectedCmdId = 0x2C86;

		this.mExpectedType = 0x5B;
	}

	@Override
	public final void genRacePackets() {
		// setOn = true gives {0x01, 0x03, 0x00, 0x01}, and false ends in 0x00 instead.
		byte[] payload = {0x01, 0x03, 0x00, state};

		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, payload);

		this.mCmdPacketQueue.offer(packet);
		this.mPktMap.put(this.mStageName, packet);

	}

	@Override
	public final boolean isExpectedResp(int id, int type, byte[] payload) {
		if (type == this.mExpectedType && id == this.mExpectedCmdId) {
			if (payload.length < 10) {
				return false;
			}
			else if (payload[7] != 0x01) {
				return false;
			}
			else if (payload[8] == 0x03 && payload[9] == 0x00) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
		mLogger.d(this.mStageName, "resp packet: " + Converter.byte2HexStr(payload));
		RacePacket p = mPktMap.get(this.mStageName);

		// The result comes from payload byte 6, not from the status parameter. A non-zero value
		// marks the packet Error and sets status to -1 without touching mIsRespSuccess.
		if (payload[6] != 0x00) {
			mLogger.d(this.mStageName, "status= " + Converter.byte2HexStr(payload[6]));
			p.setPacketStatusEnum(PacketStatusEnum.Error);
			this.mStatusCode = -1;
			return;
		}

		// Success notifies listeners but leaves mIsRespSuccess and status unchanged.
		p.setPacketStatusEnum(PacketStatusEnum.Success);
		mListenerMgr.notifyPairingModeState(this.state);

	}


}
