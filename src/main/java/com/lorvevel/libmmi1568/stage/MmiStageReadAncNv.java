/*
 * Reads a 12-byte block for a fixed item and passes the raw bytes to the listener manager.
 * genRacePackets hands the item id to buildStatusPacket, queues the result and stores it in
 * packetMap under stageName. The response is accepted only when the length field in bytes 6 and 7
 * equals 12. After that, bytes 8 through 19 are copied out.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage {

    /**
     * This is above the short range; the cast in genRacePackets keeps the low 16 bits, so it
     * becomes -7712 with the same bit pattern.
     */
    public int itemId = 57824;

    public AgentPartnerEnum partner = AgentPartnerEnum.AGENT;

    public MmiStageReadAncNv(LorvevelMmiMgr1568 manager)
    {
        super(manager);
        stageName = "";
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

        payloadLen = Converter.bytesToShort(payload[7],  payload[6]);
        gLogger.d(stageName, "resp length: " + payloadLen);

        RacePacket p = packetMap.get(stageName);

        // Any other length marks the packet NotSend without touching respSuccess or status.
        if (payloadLen != 12) {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);

            return;
        }

        byte[] rawData = new byte[payloadLen];
        // The copy gives the listener a new array holding only the data bytes, starting at offset
        // 8.
        System.arraycopy(payload, 8, rawData, 0, payloadLen);

        this.respSuccess = true;
        this.status = 0;
        p.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyReadAncNv(rawData);
    }
}
