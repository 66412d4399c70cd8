/*
 * Asks the connected device for its available destinations and hands the partner to the dump
 * manager. genRacePackets queues one command with no payload. The response handler decodes
 * destination pairs, picks the first of type 5 and passes it, or null, to setAwsPeerDst.
 */
package com.lorvevel.liblogdump.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblogdump.LorvevelDumpMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StageGetAvaDst extends DumpStage {

    public String TAG = "StageGetAvaDst";
    private LorvevelDumpMgr mMgr;


    public StageGetAvaDst(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 3328;
        respType = 91;
        mMgr = mgr;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
        cmdQueue.offer(packet);
        packetMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceType, byte[] payload, byte raceStatus, int raceLen) {
        logger.d(TAG, "StageGetAvaDst resp status: " + raceStatus);

        List<Dst> dstList = new ArrayList<>();
        // Destinations start at byte 6 as (Type, Id) pairs. The bound payload.length - 1 keeps i +
        // 1 in range: a 10-byte payload yields pairs at 6 and 8, and a trailing odd byte is
        // skipped.
        for (int i = 6; i < payload.length - 1; i += 2) {
            Dst dst = new Dst();
            dst.Type = payload[i];
            dst.Id = payload[i + 1];
            dstList.add(dst);
        }

        // the partner device is the destination of type 5
        Dst peerDst = null;
        for (Dst dst : dstList) {
            if (dst.Type == 5) {
                peerDst = dst;
                break;
            }
        }

        if (peerDst == null) {
            logger.d(TAG, "partner not existing");
        }

        // The stage is marked successful whatever raceStatus holds and whether or not a partner
        // was found, so a null peerDst still reaches the manager.
        respStatusSuccess = true;
        status = 0;
        mMgr.setAwsPeerDst(peerDst);

    }
}
