package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage {

    public MmiStageGetShareMode(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        stageName = "MmiStageGetShareMode";

        expectedCmdId = 0x1401;
        respType = 0x5B;

    }

    @Override
    public final void genRacePackets() {
        // opcode = 90
        RacePacket raceCmd = new RacePacket((byte) 90, expectedCmdId);
        cmdQueue.offer(raceCmd);
        packetMap.put(stageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {

        logger.d(stageName, "resp packet: " + Converter.byte2HexStr(payload));

        if( cmdId != expectedCmdId) {return;}
        RacePacket racePacket = packetMap.get(stageName);

        if(payload[6] != 0x00){
            logger.d(stageName,"status= "+Converter.byte2HexStr(payload[6]));
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
            return;
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }

        byte shareModeState = payload[7];

        listenerMgr.notifyShareModeState(shareModeState);

    }
}
