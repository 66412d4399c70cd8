/*
 * Reads the partner's chip name and version strings by relaying the request through the agent, and
 * reports them tagged PARTNER. genRacePackets builds the inner command with relayRaceId, then
 * wraps it with wrapInRelay so the outer packet uses raceId and raceType. It queues the wrapped
 * packet and stores it under logTag, where the parse method finds it to record the outcome.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetFwInfoRelay extends MmiStage {

    public int commandId = 4099;
    public AgentPartnerEnum agentPartner;

    public MmiStageGetFwInfoRelay(LorvevelMmiMgr158x mgr) {
        super(mgr);
        raceId = 0x0D01;
        raceType = 0x5D;
        relayRaceId = 0x0A00;
        relayRaceType = 0x5B;
        isRelay = true;
        agentPartner = AgentPartnerEnum.PARTNER;
    }

    @Override
    public final void genRacePackets() {
        byte[] cmdBytes = Converter.shortToBytes((short) commandId);
        byte[] timeoutBytes = Converter.shortToBytes((short) 1000);
        // The payload is the two commandId bytes followed by the two bytes of the timeout value
        // 1000, each pair in the order Converter.shortToBytes returns it.
        byte[] payloadByte = new byte[]{cmdBytes[0], cmdBytes[1], timeoutBytes[0], timeoutBytes[1]};
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payloadByte);
        pkt = wrapInRelay(pkt);
        cmdQueue.offer(pkt);
        packetMap.put(logTag, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        // The reply layout matches the agent request: the length from bytes 3 and 2 must be 0x2C
        // (44), then a 20-byte chip name starts at 8 and a 20-byte version at 28.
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
