package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiExtData extends PeqStage {

    private static final String TAG = "PeqStageSaveUiExtData";

    public PeqStageSaveUiExtData(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = TAG;

        commandId = 0x0A01;
        subCommand = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildNvkeyPacket(host.getPeqUiExtDataNvKey(), host.getSavePeqUiExtDataPayload());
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
