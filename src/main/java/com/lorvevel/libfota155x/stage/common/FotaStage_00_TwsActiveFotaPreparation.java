/*
 * Sends a one-byte request naming the agent or partner side. On a zero status it marks the packet
 * Success and logs the side byte echoed in the reply; a non-zero status marks it NotSend.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Locale;

public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    /**
     * raceId is not set here; it keeps its default until genRacePackets copies it from the built
     * packet.
     */
    public FotaStage_00_TwsActiveFotaPreparation(LorvevelRaceOtaMgr otaMgr, byte agentOrClient) {
        super(otaMgr);
        stageName = "00_TwsActiveFotaPreparation";
        mAgentOrClient = agentOrClient;
        responseRaceId = 93;
        stageEnum = FotaStageEnum.TwsActiveFotaPreparation;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mAgentOrClient;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7193, payload);
        // Keeps the stage field equal to the id actually sent, 7193.
        raceId = packet.getRaceId();
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);

        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 7 is read only for logging; a successful reply shorter than 8 bytes throws here.
        byte agentOrClient = rawData[7];
        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d", agentOrClient));
    }
}
