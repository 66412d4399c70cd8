/*
 * Asks the connected device which relay destinations it can reach, and picks the peer for later
 * relayed stages. The response lists (type, id) byte pairs. The first pair of type 5 is saved with
 * setAwsPeerDst, and if there is none the stage ends in Error with PARTNER_NOT_FOUND and
 * resultCode -1. Unlike the relay stages, the command is queued as is, without wrapping.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.util.ArrayList;
import java.util.List;

public class FotaStage_00_GetAvaDst extends FotaStage {
    public FotaStage_00_GetAvaDst(Lorvevel1562FotaMgr fotaMgr ) {
        super( fotaMgr );
        this.stageName = "00_GetAvaDst";
        this.raceId = 3328;
        this.timeoutMs = 3000;
    }

    @Override
    public final void genRacePackets() {
        RaceCmdGetAvaDst raceCmdGetAvaDst = new RaceCmdGetAvaDst();
        packetQueue.offer(raceCmdGetAvaDst);
        packetMap.put(stageName, raceCmdGetAvaDst);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte, int payloadLen) {
        // Pairs start at index 6. Stopping before length - 1 keeps payload[i + 1] in range and
        // drops a trailing odd byte. For an 11-byte payload, pairs are read at 6 and 8, and index
        // 10 is ignored.
        int start = 6;
        List<Dst> dstList = new ArrayList<>();

        for (int i = start; i < payload.length - 1; i += 2) {
            Dst dst = new Dst();
            dst.Type = payload[i];
            dst.Id = payload[i + 1];
            dstList.add(dst);
        }

        // Only the first match counts, and any later type-5 entries are skipped.
        Dst targetDst = null;
        for (Dst dst : dstList) {
            if (dst.Type == 5) {
                targetDst = dst;
                break;
            }
        }

        RacePacket packet = packetMap.get(stageName);
        if (targetDst == null) {
            errorCode = FotaErrorEnum.PARTNER_NOT_FOUND;
            resultCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        } else {
            this.fotaData.setAwsPeerDst(targetDst);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            resultCode = 0;
        }

        return packet.getPacketStatusEnum();
    }
}
