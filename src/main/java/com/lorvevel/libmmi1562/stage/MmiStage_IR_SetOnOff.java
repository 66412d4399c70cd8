package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_SetOnOff extends MmiStage {
    public byte enable;

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_IR_SetOnOff(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        stageName = "MmiStage_IR_SetOnOff";

        // Stored as 1 or 0 so it can be sent as the single payload byte and echoed back to
        // listeners on success.
        if (enable == true) {
            this.enable = 0x01;
        } else {
            this.enable = 0x00;
        }
        expectedCmdId = 0x2C10;

        respType = 0x5B;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {

        byte[] payload = new byte[]{this.enable};

        RacePacket packet = new RacePacket((byte) 0x5A, expectedCmdId, payload);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        logger.d(stageName, "MmiStage_IR_SetOnOff resp packet: " + Converter.byte2HexStr(payload));

        // Responses with another command id are ignored and leave the packet status unchanged.
        if (cmdId != expectedCmdId)
            return;

        RacePacket packet = (RacePacket) packetMap.get(stageName);

        if (status == 0) {
            listenerMgr.notifyIrOnOff(enable);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // On failure listeners get -1 instead of the requested value, which keeps it distinct
            // from 0 and 1.
            listenerMgr.notifyIrOnOff((byte) -1);
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }


}
