/*
 * Sends the save-status command with a zero byte followed by the manager's target NV key, then
 * finishes or flags an error based on the reply's success byte.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PeqStageHostAudioSaveStatus extends PeqStage {
    public PeqStageHostAudioSaveStatus(LorvevelPeqMgr mgr) {
        super(mgr);

        tag = "PeqStageHostAudioSaveStatus"; // for log

        commandId = 0x09FD;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x00);
        // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which declares
        // IOException, so the catch is needed to compile.
        try {
            bos.write(mgr.getPeqCoefTargetNvKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = bos.toByteArray();
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId, payload);
    }

    @Override
    public void onPacketReceived(int id, byte[] payload, byte success, int status) {
        // Any non-zero success value sets hasError instead of isDone.
        if (success == 0) {
            isDone = true;
        } else {
            hasError = true;
        }
    }
}
