/*
 * Reads the partner's battery level over relay and gates flashing on it. The wrapped command goes
 * through packetQueue. On reply, the level is reported to the listener and compared with
 * batteryThreshold from the dual settings. setFlashOperationAllowed is set from that compare
 * before finishStage turns the status byte into the stage result, and that status may have been
 * replaced.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.util.Locale;

public class FotaStage_00_GetBatteryRelay extends FotaStage {
    /**
     * Taken from AgentPartnerEnum.PARTNER and passed to notifyBatteryStatusReceived so the
     * listener knows which side the level belongs to.
     */
    public byte partnerId;

    public FotaStage_00_GetBatteryRelay(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);
        this.stageName = "00_GetBatteryRelay";
        this.partnerId = AgentPartnerEnum.PARTNER.getId();
        this.stageEnum = FotaStageEnum.GetBatery;
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 3286;
        this.relayRaceRespType = 93;
        this.isRelay = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = {
                0x00
        };
        RaceCmdTwsGetBattery packet = new RaceCmdTwsGetBattery(payload);
        enqueuePacket(packet);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
            int payloadLen) {
        logger.d(stageName, "resp status: " + statusByte);

        // There is no length check, so the reply must hold at least nine bytes, or this index
        // throws.
        int index = 8;
        byte agentOrClient = payload[index];
        logger.d(stageName, String.format(Locale.US, "target battery threshold: %d", fotaData.getFotaDualSettings().batteryThreshold));

        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, battery level: %d", partnerId, agentOrClient));
        // The level is read unsigned, so a raw byte of -56 becomes 200 before the threshold
        // compare.
        int convertedInt = Byte.toUnsignedInt(agentOrClient);
        listener.notifyBatteryStatusReceived(partnerId, convertedInt);

        if (convertedInt < fotaData.getFotaDualSettings().batteryThreshold) {
            logger.d(stageName, "battery level is lower than threshold");
            FotaErrorEnum errorEnum = FotaErrorEnum.BATTERY_LOW;

            // The BATTERY_LOW ordinal takes the place of the device's status, so finishStage
            // receives the error instead of whatever the device replied.
            statusByte = (byte) errorEnum.ordinal();
            fotaData.setFlashOperationAllowed(false);
            batteryLow = true;
            errorCode = errorEnum;
        } else {
            fotaData.setFlashOperationAllowed(true);
        }

        return finishStage(statusByte);
    }
}
