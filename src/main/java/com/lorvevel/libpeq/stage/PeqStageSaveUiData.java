package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiData extends PeqStage {

    public PeqStageSaveUiData(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        subCommand = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildNvkeyPacket(host.getPeqUiDataNvKey(), host.getSavePeqUiDataPayload());
    }

    @Override
    public final void handleResponse(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) { //success
            done = true;
        } else {
            failed = true;
        }
    }
}
