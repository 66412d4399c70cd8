/*
 * Requests the LE Audio state and forwards one byte of the answer to the listener manager. Packet
 * construction is delegated to buildStatusPacket with the item id converted to bytes. The result
 * is queued and stored in packetMap so the response handler can mark it. The response is judged
 * only by its header length field, which must equal 5.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetLeAudioState extends MmiStage{
    /**
     * 6418 fits in a short, so the cast in genRacePackets keeps its value.
     */
    public int itemId = 6418;

    public MmiStageGetLeAudioState(LorvevelMmiMgr1568 manager)
    {
        super(manager);
        stageName = "MmiStageGetLeAudioState";

        raceType = 91;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = buildStatusPacket(Converter.shortToBytes((short) this.itemId));
        cmdQueue.offer(p);

        packetMap.put(stageName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int packetId, byte[] payload, byte ack, int error)
    {
        short payloadLen;

        // length field of the packet header, little-endian
        payloadLen = Converter.bytesToShort(payload[3],  payload[2]);
        gLogger.d(stageName, "resp length: " + payloadLen);

        RacePacket p = packetMap.get(stageName);

        // packetId is not compared here, so any response whose length field is 5 is taken as the
        // answer.
        if (payloadLen != 5) {
            this.respSuccess = false;
            this.status = -1;
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);

            return;
        }

        // Both respSuccess and status are set on success, unlike the failure branch, which sets
        // status to -1.
        this.respSuccess = true;
        this.status = 0;
        p.setPacketStatusEnum(PacketStatusEnum.Success);

        // The state byte sits at offset 8 of the response.
        byte status = payload[8];
        gLorvevelMmiListenerMgr.notifyLeAudioState(status);
    }
}
