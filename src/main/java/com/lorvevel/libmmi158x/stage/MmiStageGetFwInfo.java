/*
 * Reads the chip name and version strings from the agent side and reports them to the listener
 * manager tagged AGENT. genRacePackets builds a payload packet from commandId through the base
 * class and records it under logTag. The parse method looks up that packet and accepts only a
 * reply whose length field is exactly 0x2C.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetFwInfo extends MmiStage {

    public int commandId = 4099;
    public AgentPartnerEnum agentPartner = AgentPartnerEnum.AGENT;

    public MmiStageGetFwInfo(LorvevelMmiMgr158x mgr) {
        super(mgr);
    }

    @Override
    public final void genRacePackets() {
        RacePacket pkt = buildPayloadPacket(Converter.shortToBytes((short) commandId));
        cmdQueue.offer(pkt);
        packetMap.put(logTag, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        // The length is built from payload bytes 3 and 2; any value other than 0x2C (44) marks the
        // packet NotSend with status -1.
        short payloadLength = Converter.bytesToShort(payloadRcv[3], payloadRcv[2]);
        this.gLogger.d(this.logTag, "resp length: " + payloadLength);
        RacePacket pkt = packetMap.get(logTag);
        if (payloadLength != 0x2C) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            status = -1;
            return;
        }

        if (payloadLength > 40) {
            // Bytes 8 to 27 hold the chip name and bytes 28 to 47 the version, 20 bytes each;
            // Arrays.copyOfRange pads with zeros if the payload ends earlier.
            byte[] chipName = Arrays.copyOfRange(payloadRcv, 8, 8 + 20);
            byte[] cbtVersion = Arrays.copyOfRange(payloadRcv, 28, 28 + 20);
            String chipNameStr = Converter.hexToAsciiString(chipName);
            String cbtVersionStr = Converter.hexToAsciiString(cbtVersion);
            respSuccess = true;
            status = 0;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyFwInfo(agentPartner, chipNameStr, cbtVersionStr);
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
