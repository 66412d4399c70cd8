/*
 * Reads the model name stored under NV key 0xF500 through a read packet from the base
 * createReadNvKeyPacket. It decodes 20 ASCII bytes from the reply, passes the text to listeners
 * and completes the stage.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class FotaStage_00_GetModelName extends FotaStage {
    private int mNvKeyID;

    public FotaStage_00_GetModelName(LorvevelRaceOtaMgr otaMgr)
    {
        super(otaMgr);
        stageName = "00_GetModelName";
        mNvKeyID = 0xF500;
        stageEnum = FotaStageEnum.GetModelName;
    }

    @Override
    public final void genRacePackets()
    {
        // The key id is narrowed to a short and turned into two bytes by Converter.shortToBytes.
        byte[] payload = Converter.shortToBytes((short) mNvKeyID);
        RacePacket packet = createReadNvKeyPacket(payload);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength)
    {
        RacePacket packet = packetMap.get(stageName);
        // The length comes from bytes 2 and 3, with byte 3 passed first.
        short length = Converter.bytesToShort(rawData[3], rawData[2]);
        logger.d(stageName, "resp length: " + length);

        // Only a length above 40 is accepted; anything else marks the packet NotSend, and the
        // status argument is never consulted.
        if (length > 40) {
            byte[] rawModelName = Arrays.copyOfRange(rawData, 8, 28);
            // Bytes 28..47 hold the name; a reply shorter than 48 bytes gets zero padding from
            // copyOfRange rather than an exception.
            String modelName = Converter.hexToAsciiString(Arrays.copyOfRange(rawData, 28, 48));
            listenerMgr.notifyModelName(modelName);
            completed = true;
            // Clears retryCount along with setting completed on success.
            retryCount = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
