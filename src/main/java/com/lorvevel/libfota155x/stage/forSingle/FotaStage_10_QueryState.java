/*
 * Queries the device's update state with command 0x1C04 and no payload, and on a successful reply
 * that is long enough it stores two state bytes on the OTA manager. genRacePackets queues the
 * packet and keys it by stage name, so parsePayloadAndCheckCompeted can find it to record the
 * outcome.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_10_QueryState extends FotaStage {

    public FotaStage_10_QueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        stageName = "10_QueryState";
        raceId = 0x1C04;
        responseRaceId = 0x5B;
        stageEnum = FotaStageEnum.QueryState;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int Byte_payload_pos_cmdId, byte[] fullPayloadBytes, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);
        // Indexes 7 and 8 are read, so at least 9 bytes are needed. A nonzero status, a null reply
        // or a short reply marks the packet NotSend instead of Success.
        if (status == 0x00 && fullPayloadBytes != null && fullPayloadBytes.length >= 9) { //success
            int current_offset = 7;
            byte[] historyState = new byte[2];
            historyState[0] = fullPayloadBytes[current_offset++];
            historyState[1] = fullPayloadBytes[current_offset++];
            this.otaMgr.setHistoryState(historyState);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
