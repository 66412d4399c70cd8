package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetPassThruGain extends MmiStage {

    public final short moduleId = (short) 0x0007;

    public MmiStageGetPassThruGain(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        expectedCmdId = 0x0901;
        respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket raceCmd = new RacePacket((byte) 90, expectedCmdId, payload);
        cmdQueue.offer(raceCmd);
        packetMap.put(stageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        logger.d(stageName , "MmiStageGetPassThruGain resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = packetMap.get(stageName);

        if (cmdId == 0x0901) {
            if (payload[8] == (byte) 0x00) {
                short moduleId = Converter.bytesToShort(payload[7], payload[6]);
                logger.d(stageName, "module id = " + moduleId);
                if (moduleId == 0x0007) {
                    respSuccess = true;
                    this.status = 0;
                    racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

                    short passThroughGain =  Converter.bytesToShort(payload[10], payload[9]);

                    listenerMgr.notifyGetPassThruGain(passThroughGain);
                }
            } else {
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }
}
