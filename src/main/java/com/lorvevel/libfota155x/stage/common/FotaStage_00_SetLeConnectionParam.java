/*
 * Sends LE connection parameters for a given peer address and confirms them by checking that the
 * reply reports a used link whose address equals the one sent. The constructor reverses the
 * address bytes once, and both the request and the reply comparison use that reversed order, so
 * the wire order is the opposite of what the caller supplies.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Arrays;
import java.util.Collections;

public class FotaStage_00_SetLeConnectionParam extends FotaStage {
    public byte[] address;
    public byte addressType;

    public FotaStage_00_SetLeConnectionParam(LorvevelRaceOtaMgr otaMgr, byte[] address, byte addressType) {
        super(otaMgr);
        stageName = "00_SetLeConnectionParam";
        raceId = 3282;
        responseRaceId = 93;
        // Swaps in place on the passed array, so the caller's array is reversed too and the field
        // shares it; {1,2,3,4,5,6} becomes {6,5,4,3,2,1}.
        for (int i = 0, j = address.length - 1; i < j; i++, j--) {
            byte tmp = address[i];
            address[i] = address[j];
            address[j] = tmp;
        }
        this.address = address;
        this.addressType = addressType;
        stageEnum = FotaStageEnum.SetLeConnectionParam;
    }

    @Override
    public final void genRacePackets() {
        // Each value is two bytes, lower byte first: both intervals are 0x000C, latency is 0 and
        // the supervision timeout is 0x0200.
        byte[] minimumConnInterval = new byte[] {(byte) 0x0C, (byte) 0x00};
        byte[] maximumConnInterval = new byte[] {(byte) 0x0C, (byte) 0x00};
        byte[] slaveLatency = new byte[] {(byte) 0x00, (byte) 0x00};
        byte[] supervisionTimeout = new byte[] {(byte) 0x00, (byte) 0x02};

        // Layout is type at 0, address at 1..6, min interval 7..8, max interval 9..10, latency
        // 11..12 and timeout 13..14, 15 bytes in all.
        byte[] payload = new byte[15];
        payload[0] = addressType;
        // Copies exactly 6 bytes, so an address shorter than 6 bytes throws here.
        System.arraycopy(address, 0, payload, 1, 6);

        System.arraycopy(minimumConnInterval, 0, payload, 0 + 1/* addressType */ + 6, minimumConnInterval.length);
        System.arraycopy(maximumConnInterval, 0, payload, 0 + 1 + 6 + 2, maximumConnInterval.length);
        System.arraycopy(slaveLatency, 0, payload, 0 + 1 + 6 + 2 + 2, slaveLatency.length);
        System.arraycopy(supervisionTimeout, 0, payload, 0 + 1 + 6 + 2 + 2 + 2, supervisionTimeout.length);

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        packetQueue.offer(packet); // add packet to queue

        packetMap.put(stageName, packet); // add packet to stageName:packet
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        if (rawData.length >= 7) {
            RacePacket packet = packetMap.get(stageName);
            if (status != 0) {
                packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                return;
            }
            // Needs bytes up to index 14: used flag at 7, connection id at 8, address at 9..14.
            if (rawData.length < 15) {
                return;
            }
            byte IsUsed = rawData[7];

            if (IsUsed > 0) {
                byte RespConId = rawData[8];

                byte[] address = Arrays.copyOfRange(rawData, 9, 15);

                // Success only when the echoed address equals the reversed address in the field; a
                // mismatch, or a flag of 0 or above 127 as a signed byte, leaves the status
                // unchanged.
                if (Arrays.equals(this.address, address)) {
                    packet.setPacketStatusEnum(PacketStatusEnum.Success);
                }
            }
        }
    }
}
