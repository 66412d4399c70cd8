/*
 * Reads the battery level of the agent or the client, chosen by the role byte given to the
 * constructor. The level is compared with the manager's threshold. The result sets whether flash
 * operations are allowed and is reported through notifyBatteryStatus. A status of 2 instead
 * completes the stage early and allows flashing without a level check. Responses whose byte 1 is
 * 91 are skipped while the stage waits for the next one.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdTwsGetBattery;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Locale;

public class FotaStage_00_TwsGetBatery extends FotaStage {
    private static final int BATTERY_THRD = 70;
    private byte mAgentOrClient;
    private byte mBatterLevel = 0;
    public FotaStage_00_TwsGetBatery(ILorvevelFotaMgr fotaMgr, byte agentOrClient) {
        super(fotaMgr);

        mAgentOrClient = agentOrClient;
        expectedRaceType = 93;
        // Responses of type 91 are accepted as well as type 93. Type 91 responses are then passed
        // over in the handler by the byte 1 check.
        alternateRaceType = 91;
        stageName = "00_TwsGetBattery";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Get Battery; role: " + Converter.byte2HexStr(mAgentOrClient));
        byte [] payload = new byte[]{mAgentOrClient};
        RacePacket racePacket = new RaceCmdTwsGetBattery(payload);
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        RacePacket packet = packetMap.get(stageName);
        // The stored packet is fetched before the status check because the status-2 path must mark
        // it answered. Other nonzero statuses return false and set no error.
        if(status != 0){
            // status 2: finish the stage early and allow flash operations
            if (status == 2){
                packet.setIsRespStatusSuccess();
                completedEarly = true;
                fotaMgr.setFlashOperationAllowed(true);
                return true;
            }
            return false;
        }
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        // This is checked before marking, so the packet stays unanswered and a later response can
        // still complete the stage.
        if (payload[1] == 91){
            //wait next response
            return false;
        }
        packet.setIsRespStatusSuccess();

        int offset = 7;
        byte byteRole = payload[offset];
        offset += 1;
        // offset 08: battery
        byte battery = payload[offset];
        // Masking reads the byte as unsigned. For example, 0xC8 gives 200 instead of -56, which
        // would otherwise fall below any positive threshold.
        int batteryInt = battery & 0xFF;
        boolean isFlashOperationAllow = true;
        // A level below fotaMgr.getBatteryThrd() both forbids flashing and fails the stage with
        // BATTERY_LEVEL_LOW. A level equal to the threshold passes.
        if (batteryInt < fotaMgr.getBatteryThrd()) {
            isFlashOperationAllow = false;
            errorOccurred = true;
            errorCode = LorvevelFotaErrorEnum.BATTERY_LEVEL_LOW;
        } else {
            isFlashOperationAllow = true;
        }
        fotaMgr.setFlashOperationAllowed(isFlashOperationAllow);
        logger.d(stageName, String.format(Locale.US,
                "state = agentOrClient: %d; batteryStatus: %d",
                byteRole, battery));
        // The unsigned level and the role byte from the response, not the requested role, go to
        // the listener even when the level is too low.
        fotaMgr.notifyBatteryStatus(byteRole, batteryInt);
        return true;
    }
}
