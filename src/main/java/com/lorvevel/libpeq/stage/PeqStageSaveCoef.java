package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSaveCoef extends PeqStage {
    public PeqStageSaveCoef(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        subCommand = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        byte[] packet = buildNvkeyPacket(host.getPeqCoefTargetNvKey(), host.getSaveCoefPaload()).getRaw();
        logger.d(tag, "coef: " + Converter.byte2HexStr(packet));
        return buildNvkeyPacket(host.getPeqCoefTargetNvKey(), host.getSaveCoefPaload());
    }

    @Override
    public final void handleResponse(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) {
            done = true;
        } else {
            failed = true;
        }
    }
}
