/*
 * Sends one commit command listing the recipient of every queried partition and sets the shared
 * commit flag. The answer's status then marks the packet: a success keeps the flag set, and a
 * failure clears it. While the link is still up, each error check restarts the manager's 15 s
 * response timer.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Asks the device to commit the image of every queried partition (0x1C02), then waits up to 15 s
 * for the link to drop as the device reboots. Status 21 means the battery is too low.
 */
public class FotaStage_05_Commit extends FotaStage {
    public final int timeout = 15000;

    public FotaStage_05_Commit(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "05_Commit";
        raceId = 7170;
        raceRespType = 91;
    }

    @Override
    public final void genRacePackets() {
        // The payload is a count byte followed by one recipient byte per partition. For example,
        // two partitions with recipients 0 and 1 give [2, 0, 1].
        byte[] payload = new byte[1 + gRespQueryPartitionInfos.length];
        payload[0] = (byte) gRespQueryPartitionInfos.length;
        for (int i = 0; i < gRespQueryPartitionInfos.length; i++) {
            payload[1 + i] = gRespQueryPartitionInfos[i].Recipient;
        }
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7170, payload);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
        FotaStage.gIsDoingCommit = true;
    }

    @Override
    public final boolean isErrorOccurred() {
        // Once disconnected is set, the timer is no longer re-armed.
        if (!disconnected) {
            mgr.startRspTimer(timeout);
        }
        return super.isErrorOccurred();
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        logger.d(stageName, "resp status: " + status);
        // This relies on genRacePackets having stored the packet under stageName.
        RacePacket packet = packetMap.get(stageName);
        // -48 and -47 are the signed bytes 0xD0 and 0xD1, which count as success alongside 0.
        if (status == 0 || status == -48 || status == -47) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            FotaStage.gIsDoingCommit = false;
            // Status 21 sets both disconnected, which stops timer restarts, and errorCode, which
            // makes the base error check report true.
            if (status == 21) {
                disconnected = true;
                errorCode = FotaErrorEnum.BATTERY_LOW;
            }
        }
        return packet.getPacketStatusEnum();
    }
}
