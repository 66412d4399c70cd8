package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_GetOnOff extends MmiStage {

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_IR_GetOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        stageName = "MmiStage_IR_GetOnOff";
        expectedCmdId = 0x2C11;
        respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        // This request carries no payload.
        RacePacket packet = new RacePacket((byte) 0x5A, expectedCmdId);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        logger.d(stageName, "MmiStage_IR_GetOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket packet = (RacePacket) packetMap.get(stageName);

        // The reply must be exactly seven bytes, and the on/off mode is its last byte, at index 6.
        // Any other length fails the stage and notifies no listener.
        if (payload.length != 7) {
            respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        respSuccess = true;
        this.status = 0;
        byte mode = (byte) payload[6];
        listenerMgr.notifyIrOnOff(mode);

    }

}
