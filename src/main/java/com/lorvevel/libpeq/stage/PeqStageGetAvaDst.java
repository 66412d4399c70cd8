/*
 * Requests the device's available destinations and stores the partner one in the shared MgrPeqData
 * singleton. The reply is read from byte 6 onward as Type/Id byte pairs. The first pair whose Type
 * is 0x05 becomes the peer destination, or null when no pair matches, and the stage is marked done
 * either way.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.MgrPeqData;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * get partner dst addr
 */
public class PeqStageGetAvaDst extends PeqStage {

    public PeqStageGetAvaDst(LorvevelPeqMgr mgr) {
        super(mgr);

        tag = "PeqStageGetAvaDst"; // for log
        // RACE command define
        commandId = 0x0D00;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return new RaceCmdGetAvaDst();
    }

    @Override
    public final void onPacketReceived(int id, byte[] payload, byte success, int status) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));
        List<Dst> dstList = new ArrayList<>();
        // The bound length - 1 keeps i+1 in range: for an 11-byte payload, pairs start at 6 and 8,
        // and the trailing byte 10 is ignored.
        for (int i = 6; i < payload.length - 1; i = i+2) {
            Dst dst = new Dst();
            dst.Type = payload[i];
            dst.Id = payload[i+1];

            dstList.add(dst);
        }

        Dst partnerDst = null;
        for (Dst dst : dstList) {
            if (dst.Type == 0x05) {
                partnerDst = dst;
                break;
            }
        }

        if (partnerDst == null) {
            MgrPeqData.getInstance().setAwsPeerDst(null);
            logger.d(tag, "partner not existing");
        }
        MgrPeqData.getInstance().setAwsPeerDst(partnerDst);
        isDone = true;
    }
}
