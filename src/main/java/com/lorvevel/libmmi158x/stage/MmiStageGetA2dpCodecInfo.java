/*
 * Fetches A2DP codec info with a hand-built command of race id 0xcc5 that carries no payload, and
 * replaces the format-based parser with fixed offsets. A reply of at least 14 bytes with status 0
 * at index 6 is accepted, and its seven bytes from index 7 go to the listener manager; anything
 * else marks the packet NotSend with status 0xff, so isRetryUpToLimit re-queues it.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetA2dpCodecInfo extends MmiStage{

    public MmiStageGetA2dpCodecInfo(LorvevelMmiMgr158x mmiMgr) {
        super(mmiMgr);

        logTag = "MmiStageGetA2dpCodecInfo";
        this.raceId = 0xcc5;
        this.raceType = 0x5b;
    }

    @Override
    public void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId);
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int respRaceId, byte[] packet, byte status, int respRaceType) {
        gLogger.d(logTag, "MmiStageGetA2dpCodecInfo resp packet: " + Converter.byte2HexStr(packet));
        RacePacket racePacket = packetMap.get(logTag);
        if (respRaceId == this.raceId && packet.length >= 14) {
            if (packet[6] == 0x00) {
                racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
                respSuccess = true;
                this.status = 0x00;

                // Copies bytes 7 through 13; the length check above guarantees they exist.
                byte[] a2dpCodecInfo = Arrays.copyOfRange(packet, 7, 7 + 7);
                gLorvevelMmiListenerMgr.notifyA2dpCodecInfo(a2dpCodecInfo);
            } else {
                respSuccess = false;
                this.status = (byte) 0xff;
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }else{
            respSuccess = false;
            this.status = (byte) 0xff;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
