/*
 * Starts a FOTA session with a request carrying the role, 3 for TWS and 1 otherwise, and a mode
 * chosen from otaMgr's long-packet setting. It sets the global FOTA-started flag on RacePacket as
 * soon as the packet is built. On the reply it checks the image sizes against the right and left
 * partition limits before looking at the status. An oversized image or a non-zero status raises
 * hasError and clears the started flag; only a zero status with fitting images marks the packet
 * Success and completes the stage.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.io.InputStream;

public class FotaStage_00_Start extends FotaStage {
    private boolean mIsTws;

    public FotaStage_00_Start(LorvevelRaceOtaMgr otaMgr, boolean isTws) {
        super(otaMgr);
        stageName = "00_Start";
        raceId = 7176;
        mIsTws = isTws;
        responseRaceId = 93;
        stageEnum = FotaStageEnum.Start;
    }

    @Override
    public final void genRacePackets() {
        byte roleObject = mIsTws ? (byte) 3 : (byte) 1;

        // Long-packet mode selects the Background mode id, otherwise Active.
        byte mode = otaMgr.isLongPacketMode() ? (byte)FotaModeId.Background.getValue() : (byte)FotaModeId.Active.getValue();

        byte[] payload = new byte[2];
        payload[0] = roleObject;
        payload[1] = mode;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        // The flag is set before any reply arrives, which is why each failure path in
        // parsePayloadAndCheckCompeted clears it again.
        RacePacket.setIsFotaStarted(true);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);

        InputStream fotaInputStream = otaMgr.getFotaInputStream();

        final InputStream fotaInputStreamAgent = otaMgr.getFotaInputStreamAgent();
        final InputStream finalFotaInputStreamPartner = otaMgr.getmFotaInputStream_Partner();
        int rightBinMax;
        int leftBinMax;
        // Limits are assigned by side, right and left, from whichever of agent and partner is on
        // the right; each is that partition length minus 0x1000.
        if(otaMgr.checkAgentIsRight())
        {
            rightBinMax = otaMgr.getFotaAgentPartitionLength() - 0x1000;
            leftBinMax = otaMgr.getFotaPartnerPartitionLength() - 0x1000;
        }
        else
        {
            leftBinMax = otaMgr.getFotaAgentPartitionLength() - 0x1000;
            rightBinMax = otaMgr.getFotaPartnerPartitionLength() - 0x1000;
        }

        try {

            int targetfotaBinLength = 0;
            int agentFotaBinLength = 0;
            // With a single stream both lengths are the same; with separate streams
            // agentFotaBinLength ends up holding the right-side image and targetfotaBinLength the
            // left-side one, matching the limits above.
            if (fotaInputStream != null) {
                agentFotaBinLength = fotaInputStream.available();
                targetfotaBinLength = fotaInputStream.available();
            } else {
                if(otaMgr.checkAgentIsRight()) {
                    agentFotaBinLength = fotaInputStreamAgent.available();
                    targetfotaBinLength = finalFotaInputStreamPartner.available();
                }
                else {
                    targetfotaBinLength = fotaInputStreamAgent.available();
                    agentFotaBinLength = finalFotaInputStreamPartner.available();
                }
            }

            // Rounds each length up to a multiple of 0x1000: 5000 becomes 8192, while 8192 stays
            // as it is.
            if(agentFotaBinLength % 0x1000 != 0) agentFotaBinLength = ((agentFotaBinLength / 0x1000) + 1) * 0x1000;
            if(targetfotaBinLength % 0x1000 != 0) targetfotaBinLength = ((targetfotaBinLength / 0x1000) + 1) * 0x1000;


            // A limit of 0 or less, from a partition length of at most 0x1000, turns off that
            // side's check.
            if(rightBinMax>0 && agentFotaBinLength > rightBinMax) {
                logger.e(stageName , "Right Bin File Size is too large");
                hasError = true;
                errorEnum = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                // Returning here skips the status check, so the packet is never marked Success.
                return;
            }

            if(leftBinMax>0 && targetfotaBinLength > leftBinMax) {
                logger.e(stageName , "Left Bin File Size is too large");
                hasError = true;
                errorEnum = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                return;
            }
        }catch (Exception e)
        {
            // An exception while reading stream sizes, such as from a null stream, is only logged,
            // and the stage then goes on the reply status alone.
            logger.e(e);
        }

        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            completed = true;
        } else {
            hasError = true;
            RacePacket.setIsFotaStarted(false);
        }
    }
}
