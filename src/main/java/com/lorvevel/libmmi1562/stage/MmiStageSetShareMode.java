package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

/**
 * Sends the share-mode enable or disable request and reports the device's result code to
 * listeners.
 */
public class MmiStageSetShareMode extends MmiStage {
    public boolean shareModeEnabled;

    public MmiStageSetShareMode(LorvevelMmiMgr mmiMgr, boolean enabled) {
        super(mmiMgr);
        this.stageName = "MmiStageSetShareMode";
        shareModeEnabled = enabled;
        expectedCmdId = 0x1101;
        respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        // The first payload byte starts as the enable value and is switched to the disable value
        // below; the second byte is always zero.
        byte id = (byte) 0xB6;

        if (shareModeEnabled == false) {
            id = (byte) 0xB5;
        }

        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        byteOs.write(id);
        byteOs.write(0x00);
        byte[] payload = byteOs.toByteArray();
        RacePacket packet = new RacePacket((byte) 0x5A, expectedCmdId, payload);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        logger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));
        if (cmdId == expectedCmdId) {
            RacePacket packet = (RacePacket) packetMap.get(stageName);
            // The result code is at index 6 of the payload. A non-zero code is still reported to
            // listeners but leaves the packet status unchanged.
            byte result = payload[6];
            if (result == 0x00) {
                listenerMgr.notifySetShareModeStatus(result);
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                listenerMgr.notifySetShareModeStatus(result);
            }
        }
    }


}
