/*
 * Writes the manager's coefficient payload into the manager's coefficient target nvkey through
 * buildNvkeyPacket. The reply settles the stage: opCode 0 marks it done, and any other opCode
 * marks an error.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSaveCoef extends PeqStage {
    public PeqStageSaveCoef(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        // The packet built here only feeds the hex log, and the returned packet is built again, so
        // both manager getters run twice per call.
        byte[] packet = buildNvkeyPacket(mgr.getPeqCoefTargetNvKey(), mgr.getSaveCoefPaload()).getRaw();
        logger.d(tag, "coef: " + Converter.byte2HexStr(packet));
        return buildNvkeyPacket(mgr.getPeqCoefTargetNvKey(), mgr.getSaveCoefPaload());
    }

    @Override
    public final void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) {
            isDone = true;
        } else {
            hasError = true;
        }
    }
}
