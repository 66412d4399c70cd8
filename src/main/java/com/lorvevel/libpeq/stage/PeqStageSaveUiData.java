/*
 * Writes the manager's PEQ UI data payload into the manager's UI data nvkey through
 * buildNvkeyPacket. A reply with opCode 0 marks the stage done, and any other value marks an
 * error.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiData extends PeqStage {

    public PeqStageSaveUiData(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildNvkeyPacket(mgr.getPeqUiDataNvKey(), mgr.getSavePeqUiDataPayload());
    }

    @Override
    public final void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) { //success
            isDone = true;
        } else {
            hasError = true;
        }
    }
}
