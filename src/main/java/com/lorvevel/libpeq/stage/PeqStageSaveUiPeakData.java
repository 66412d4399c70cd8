/*
 * Writes the manager's UI peak data payload into the manager's UI peak data nvkey through
 * buildNvkeyPacket. A reply with opCode 0 marks the stage done, and any other value marks an
 * error. Unlike the other save stages, both overrides here are not final.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiPeakData extends PeqStage {
    public PeqStageSaveUiPeakData(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        cmdType = 0x5B;
    }

    @Override
    public RacePacket buildPacket() {
        return buildNvkeyPacket(mgr.getPeqUiPeakDataNvKey(), mgr.getSavePeqUiPeakDataPayload());
    }

    @Override
    public void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) {
            isDone = true;
        } else {
            hasError = true;
        }
    }
}
