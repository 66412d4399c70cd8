package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_GetTouchOnOff extends MmiStage {

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_GetTouchOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        stageName = "MmiStage_GetTouchOnOff";
        expectedCmdId = 0x0A00;
        respType = 0x5B;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        // The payload is a two-byte id followed by a two-byte value of 1, in the byte order
        // shortToBytes produces.
        byte[] idByte = Converter.shortToBytes((short) 0xF2F3);
        byte[] valueByte = Converter.shortToBytes((short) 0x0001);
        byte[] payload = new byte[]{idByte[0], idByte[1], valueByte[0], valueByte[1]};


        RacePacket packet = new RacePacket((byte) 0x5A, expectedCmdId, payload);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        logger.d(stageName, "MmiStage_GetTouchOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = (RacePacket) packetMap.get(stageName);

        // Only a nine-byte reply is accepted; any other length fails the stage without notifying
        // listeners.
        if (payload.length != 9) {
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Bytes 7 and 6 are combined into one short. Only a value of 1 passes, and only then is
        // the mode byte at index 8 reported.
        int returnValue = Converter.bytesToShort(payload[7], payload[6]);
        if (returnValue != 0x01) {
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        respSuccess = true;
        this.status = 0;
        byte mode = (byte) payload[8];
        listenerMgr.notifyTouchOnOff(mode);

    }

}
