package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiPeakData extends PeqStage {
    public PeqStageSaveUiPeakData(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        subCommand = 0x5B;
    }

    @Override
    public RacePacket buildPacket() {
        return buildNvkeyPacket(host.getPeqUiPeakDataNvKey(), host.getSavePeqUiPeakDataPayload());
    }

    @Override
    public void handleResponse(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) {
            done = true;
        } else {
            failed = true;
        }
    }
}
