/*
 * Finds the available relay destinations and keeps the AWS peer. genRacePackets queues a
 * RaceCmdGetAvaDst, and parsePayloadAndCheckCompeted splits the reply into Type/Id pairs, stores
 * the first type 5 entry in otaMgr and marks the stage completed. Unlike the other stages here, it
 * ignores stageID and sets completed itself.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.ArrayList;
import java.util.List;

public class FotaStage_20_GetAvaDst extends FotaStage {

    public FotaStage_20_GetAvaDst(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        stageName = "20_GetAvaDst";
        raceId = 0x0d00;
        stageEnum = FotaStageEnum.GetAvaDst;
    }

    @Override
    public final void genRacePackets() {
        RaceCmdGetAvaDst racePacket_GetAvaDst = new RaceCmdGetAvaDst();
        packetQueue.offer(racePacket_GetAvaDst);
        packetMap.put(stageName, racePacket_GetAvaDst);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        // The Type/Id pairs start at offset 6 of the reply.
        int index = 6;
        List<Dst> getAvaDstList = new ArrayList<>();
        // The loop runs while at least two bytes remain. For a 12-byte payload it reads pairs at
        // offsets 6, 8 and 10; for an 11-byte payload it reads 6 and 8 and skips the single byte
        // left over.
        while(index < payload.length - 1 ) {
            Dst dst = new Dst();
            dst.Type = payload[index];
            dst.Id = payload[index + 1];
            index = index + 2; //Type + Id

            getAvaDstList.add(dst);
        }

        // Only the AWS peer destination (type 5) is used
        Dst awsPeerDst = null;
        // If several type 5 entries are listed, the first one wins.
        for(Dst dst : getAvaDstList) {
            if(dst.Type == 5) {
                awsPeerDst = dst;
                break;
            }
        }

        // With no type 5 entry the packet status and completed are left untouched.
        if(awsPeerDst == null)
            return;

        otaMgr.setAwsPeerDst(awsPeerDst);
        RacePacket racePacket = packetMap.get(stageName);
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        completed = true;
    }
}
