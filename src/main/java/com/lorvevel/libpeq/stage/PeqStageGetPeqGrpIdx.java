/*
 * Asks for the current PEQ group index and copies it into the manager's mPEQIdx once a matching
 * get reply arrives. The request always carries group index 0, and the stage finishes only when
 * the reply's module id is 0.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageGetPeqGrpIdx extends PeqStage {
    public PeqStageGetPeqGrpIdx(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = "";  // for log

        commandId = 0x0901;
        cmdType = 0x5B;
    }

    public final short groupIndex = 0;

    @Override
    public final RacePacket buildPacket() {
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId);
        // The two bytes from Converter.shortToBytes are sent in the order it returns them.
        byte[] groupIndexBytes = Converter.shortToBytes(groupIndex);
        byte[] payload = {
                groupIndexBytes[0],
                groupIndexBytes[1]
        };

        pkt.setPayload(payload);
        return pkt;
    }

    @Override
    public final void onPacketReceived(int id, byte[] payload, byte success, int status) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));
        if (id == 0x0901) {
            if (payload.length >= 9) {
                // Byte 8 must be 0x00, the get action; any other value leaves the stage pending.
                byte nodeAction = payload[8];
                if (nodeAction == ((byte) 0x00)) { // get action
                    short moduleID = Converter.bytesToShort(payload[7], payload[6]);
                    logger.d(tag, "module id = " + moduleID);
                    if (moduleID == 0) {
                        mgr.mPEQIdx = payload[9];
                        isDone = true;
                    }
                }
            }
        }
    }
}
