/*
 * Writes the manager's extended UI data payload into the manager's extended UI data nvkey through
 * buildNvkeyPacket and logs under its own tag. A reply with opCode 0 marks the stage done, and any
 * other value marks an error.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiExtData extends PeqStage {

    private static final String TAG = "PeqStageSaveUiExtData";

    public PeqStageSaveUiExtData(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = TAG;

        commandId = 0x0A01;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildNvkeyPacket(mgr.getPeqUiExtDataNvKey(), mgr.getSavePeqUiExtDataPayload());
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
