/*
 * Reads the battery level of the side named at construction and gates flashing on it. Below
 * otaMgr's threshold it reports low battery, disallows flash operations and flags BATTERY_LOW;
 * otherwise it allows them. Either way the level is then sent to listeners. No stageEnum is set
 * for this stage.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Locale;

public class FotaStage_00_TwsGetBatery extends FotaStage {
    private byte mBatterLevel;
    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();
    public FotaStage_00_TwsGetBatery(LorvevelRaceOtaMgr otaMgr, byte byteAgentOrClient) {
        super(otaMgr);
        mBatterLevel = 0;
        stageName = "00_TwsGetBatery";
        raceId = 3286;
        mAgentOrClient = byteAgentOrClient;
        responseRaceId = 93;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mAgentOrClient;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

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

        byte agentOrClient = rawData[7];
        byte batteryStatus = rawData[8];
        // Masked to 0..255 so levels above 127 are not read as negative: byte 0xC8 becomes 200
        // rather than -56.
        int batterylevel = batteryStatus & 0xFF;
        // Strictly below, so a level equal to the threshold passes.
        if (batterylevel < otaMgr.getBatteryThrd()) {
            listenerMgr.notifyBatteryLevelLow();
            otaMgr.setFlashOperationAllowed(false);
            hasError = true;
            errorEnum = FotaErrorEnum.BATTERY_LOW;
        } else {
            otaMgr.setFlashOperationAllowed(true);
        }
        // This log prints the signed byte, so it can differ from the unsigned level sent to
        // listeners.
        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", agentOrClient, batteryStatus));

        // Reached on both branches, so listeners get the level even after a low-battery error.
        listenerMgr.notifyBatteryStatus(agentOrClient, batterylevel);
    }
}
