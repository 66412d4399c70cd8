/*
 * Queries the LE link status with an empty request. When the reply reports a used link, it passes
 * the 6-byte address and its address type to otaMgr.setSmartPhoneBleInfo and marks the packet
 * Success.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Arrays;

public class FotaStage_00_GetLeLinkStatus extends FotaStage {

    public FotaStage_00_GetLeLinkStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        stageName = "00_GetLeLinkStatus";
        raceId = 3282;
        responseRaceId = 93;
        stageEnum = FotaStageEnum.GetLeLinkStatus;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);

        packetQueue.offer(packet);

        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        // Replies shorter than 7 bytes are ignored without touching the packet status.
        if (rawData.length >= 7) {
            RacePacket packet = packetMap.get(stageName);
            if (status != 0) {
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                return;
            }

            // Needs bytes up to index 14: used flag at 7, address at 8..13, address type at 14.
            if (rawData.length < 15) {
                return;
            }

            byte IsUsed = rawData[7];

            // The flag is a signed byte, so only 1..127 count as used; 0 and 0x80..0xFF leave the
            // packet status unchanged.
            if (IsUsed > 0) {
                byte[] address = Arrays.copyOfRange(rawData, 8, 14);

                byte addressType = rawData[14];

                otaMgr.setSmartPhoneBleInfo(address, addressType);
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        }
    }
}
