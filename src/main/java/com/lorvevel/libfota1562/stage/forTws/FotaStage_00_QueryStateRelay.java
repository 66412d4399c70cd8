/*
 * Queries the FOTA state of the relayed recipients and copies the state reported for recipient -1
 * into fotaData as the client state. createRacePacket builds a count-prefixed recipient list.
 * enqueuePacket wraps it for relay and registers it in packetMap, and the response handler reads
 * that same packet back to set its status. The handler returns the packet status directly instead
 * of calling finishStage, and it does not set resultCode.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStage_00_QueryStateRelay extends FotaStage {
    private byte[] mRecipients;

    public FotaStage_00_QueryStateRelay(Lorvevel1562FotaMgr fotaMgr, byte[] recipients) {
        super( fotaMgr );
        this.stageName = "00_QueryStateRelay";
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 7172;
        this.relayRaceRespType = 93;
        this.isRelay = true;
        this.mRecipients = recipients;
    }

    public final RacePacket createRacePacket() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The count byte goes first, then the recipients, so {0x05} gives {0x01, 0x05}. Only the
        // low 8 bits of the count are written.
        outputStream.write(mRecipients.length);
        outputStream.write(mRecipients);
        byte[] payload = outputStream.toByteArray();
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7172, null);

        packet.setPayload(payload);
        return packet;
    }

    final public void applyClientFotaStates(RespFotaState[] respFotaStates) {

        for (RespFotaState state : respFotaStates) {
            // If several entries carry recipient -1, the last one wins. Entries for other
            // recipients are ignored.
            if (state.Recipient == -1) {
                this.fotaData.setClientFotaState(state.FotaState);
            }
        }
    }

    final public void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    @Override
    public final void genRacePackets() {

        RacePacket racePacket = null;

        // A serialisation error prints the stack trace and enqueues nothing.
        try {
            racePacket = createRacePacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        enqueuePacket(racePacket);
    }


    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
                                                            int payloadLen) {

        logger.d(stageName, "resp status: " + statusByte);

        RacePacket packet = packetMap.get(stageName);

        // Statuses 0x00, 0xD0 and 0xD1 are all treated as success, and their states are parsed.
        // Any other status marks the packet Error without reading the payload.
        if (statusByte == 0x00
                || statusByte == (byte)0xD0
                || statusByte == (byte)0xD1
        ) {
            RespFotaState[] respFotaStates = RespFotaState.extractRespFotaStates(payload);
            applyClientFotaStates(respFotaStates);

            logger.d(stageName, "setPacketStatusEnum Success");
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            logger.d(stageName, "setPacketStatusEnum Error");
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }

        return packet.getPacketStatusEnum();
    }
}
