/*
 * Queries one status value with race id 0x2C83, building and parsing packets by hand instead of
 * through an XML layout. The request payload is the sub-command as two little-endian bytes, so 8
 * becomes 08 00. A reply is accepted only if it is at least 10 bytes long and echoes those bytes
 * at offsets 7 and 8. On a zero status, byte 9 is passed to the listener manager's
 * notifyAdvancedPassthroughOnOff.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAdvancedPassthroughStatus extends MmiStage {
    public short subCommand = 8;

    public MmiStageGetAdvancedPassthroughStatus(LorvevelMmiMgr1568 pLorvevelMmiMgr) {
        super(pLorvevelMmiMgr);
        this.stageName = "MmiStageGetAdvancedPassthroughStatus";
        this.raceId = 0x2C83;
        this.raceType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        short sub = this.subCommand;
        byte lsb = (byte) (sub & 0xFF);
        byte msb = (byte) (sub >> 8 & 0xFF);
        byte[] payload = new byte[]{lsb, msb};

        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);
        this.cmdQueue.offer(pkt);
        this.packetMap.put(this.stageName, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int act, byte[] packet, byte status, int type) {
        this.gLogger.d(this.stageName, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket pkt = this.packetMap.get(this.stageName);

        // Any mismatch marks the packet NotSend so that isRetryUpToLimit re-queues it, and sets
        // status to -1 so handleResp does not count a success.
        if (act != this.raceId || packet.length < 10
                || packet[7] != (byte) (this.subCommand & 0xFF)
                || packet[8] != (byte) (this.subCommand >> 8 & 0xFF)) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            this.respSuccess = false;
            this.status = -1;
            return;
        }

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            this.gLorvevelMmiListenerMgr.notifyAdvancedPassthroughOnOff(packet[9]);
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
