/*
 * Sends a suspend-DSP command with no payload to the directly connected device and reports the
 * reply to listeners. genRacePackets queues the packet and stores it under logTag, and
 * parsePayloadAndCheckCompeted fetches it back by that key. The handler marks the stage successful
 * on any reply and passes the device's status byte on to the listener.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageSuspendDsp extends MmiStage {
    public MmiStageSuspendDsp(LorvevelMmiMgr158x mgr) {
        super(mgr);

        raceId = 0x0e01;
        logTag = "MmiStageSuspendDsp";
    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);

        cmdQueue.offer(racePacket);
        packetMap.put(logTag, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte raceStatus, int racePacketStatus) {
        // The length is used only for logging, but the payload must hold at least 4 bytes or this
        // index throws.
        short nLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + nLen);

        RacePacket racePacket = packetMap.get(logTag);
        // Success is recorded whatever raceStatus holds; the status byte only reaches listeners.
        respSuccess = true;
        status = 0;
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

        AgentPartnerEnum agentPartnerEnum = isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
        gLorvevelMmiListenerMgr.notifySuspendDsp(agentPartnerEnum.getId(), raceStatus);
    }
}
