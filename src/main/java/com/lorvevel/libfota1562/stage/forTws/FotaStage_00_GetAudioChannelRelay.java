/*
 * Reads the partner device's audio channel through a relayed NV-key read and stores it in the
 * shared fotaData. genRacePackets builds the key-id payload. enqueuePacket wraps it for relay and
 * records it in packetMap under stageName, and parsePayloadAndCheckCompeted later fetches that
 * same packet to mark it done. Both response branches end in Success with resultCode 0, so this
 * stage never fails on a short reply, and the status byte is only logged.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_00_GetAudioChannelRelay extends FotaStage {
    public FotaStage_00_GetAudioChannelRelay(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);
        this.stageName = "00_GetAudioChannelRelay";
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 2560;
        this.relayRaceRespType = 91;
        this.isRelay = true;
    }

    public final void savePartnerAudioChannel(byte audioChannel) {
        this.fotaData.setPartnerAudioChannel(audioChannel);
    }


    /**
     * The packetMap entry is what parsePayloadAndCheckCompeted looks up, so genRacePackets must
     * run before a response is parsed, or the lookup returns null.
     */
    public final void enqueuePacket(RacePacket packet){
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    @Override
    public final void genRacePackets() {
        // The key id 0xF2B5 is sent low byte first, matching the "0xF2B5" string recorded with the
        // read event below.
        byte[] payload = new byte[]{
                (byte)0xB5, (byte)0xF2 // key id
        };

        RacePacket packet = createPacket(payload);
        enqueuePacket(packet);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte, int payloadLen) {
        logger.d(stageName, "resp status: " + statusByte);
        RacePacket packet = packetMap.get(stageName);

        // A reply of at least 13 bytes is taken as a full read, with the channel at index 9.
        // Anything shorter stores -1 as the channel instead of failing the stage.
        if (payload.length >= 13) {
            byte audioChannel = payload[9];
            savePartnerAudioChannel(audioChannel);
            // The flag passed is !isRelay, which is false because the constructor sets
            // isRelay to true.
            this.fotaData.addReadNvKeyEvent("0xF2B5", payload, !isRelay);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            resultCode = 0;
        } else {
            byte defaultAudioChannel = -1;
            savePartnerAudioChannel(defaultAudioChannel);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            resultCode = 0;
        }

        return packet.getPacketStatusEnum();
    }
}
