/*
 * Sends module information as a relayed three-byte command and maps the reply status to Success or
 * Error. genRacePackets packs dongleVer and verofModule into one byte, wraps the packet, and
 * queues it under simpleName, where the response handler finds it.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetModuleInfoRelay extends DumpStage {

	public byte nvkeyMode, dongleType, dongleVer, verofModule;

	public StageSetModuleInfoRelay(LorvevelDumpMgr dumpMgr, byte nvkeyMode, byte dongleType, byte dongleVer, byte verofModule) {
		super(dumpMgr);
		this.simpleName = "StageSetModuleInfoRelay";
		this.raceId = 0x0d01;
		this.respType = 0x5d;
		this.relayRaceId = 0x1e0b;
		this.relayRespType = 0x5b;
		this.relayEnabled = true;
		this.nvkeyMode = nvkeyMode;
		this.dongleType = dongleType;
		this.dongleVer = dongleVer;
		this.verofModule = verofModule;
	}

	@Override
	public final void genRacePackets() {
		// dongleVer fills the high four bits and verofModule is ORed in unshifted, so verofModule
		// must be 0 to 15 or it overlaps dongleVer's bits. For example, dongleVer 2 and
		// verofModule 3 give 0x23, while a negative verofModule sign-extends and sets all the high
		// bits.
		byte c = (byte)((dongleVer<<4) | (verofModule));
		byte[] data = {nvkeyMode,dongleType,c};

		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, data);
		packet = wrapWithRelay(packet);

		cmdQueue.offer(packet);
		packetMap.put(simpleName, packet);
	}
	
	@Override
	public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength, int rawLength) {
		// Status is the payloadLength argument; errors are only recorded on the packet and not
		// reported to listeners.
		byte status = payloadLength;
		logger.d(simpleName, "RACE_ONLINE_LOG_SET_MODULE_INFO_RELAY resp status: " + status);
		RacePacket racePacketElem = packetMap.get(simpleName);
		if (status == 0)
		{
			//RACE_OK
			racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
			
		}
		else 
		{
			racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
		}
	}
}
