/*
 * Sends one request carrying the storage type reported by otaMgr. On a zero status it marks the
 * packet Success and logs the storage type echoed in byte 7 of the response; nothing else is done
 * with the reply.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_CheckIntegrity extends FotaStage {

    public FotaStage_00_CheckIntegrity(LorvevelRaceOtaMgr otaMgr)
    {
        super(otaMgr);
        stageName = "00_CheckIntegrity";
        raceId = 7169;
        responseRaceId = 91;
        stageEnum = FotaStageEnum.CheckIntegrity;
    }

    @Override
    public final void genRacePackets()
    {
        // Read when the packet is built, so otaMgr must know its storage type before
        // genRacePackets runs.
        byte storageType = otaMgr.getFotaStorageType();

        byte[] payload = new byte[1];
        payload[0] = storageType;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        packetQueue.offer(packet);

        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength)
    {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            // Returning early means byte 7 is read only from successful replies.
            return;
        }

        // Assumes a successful reply has at least 8 bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException here.
        byte storage_type = rawData[7];

        logger.d(stageName, "storageType:" + storage_type);
    }
}
