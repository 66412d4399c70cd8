/*
 * Makes sure the manager's coefficient target nvkey is listed in the PEQ subset write-back
 * content, then writes that content to the audio path target nvkey. buildPacket reads the content,
 * extends it when needed, stores it back in the manager and wraps it with buildNvkeyPacket.
 * onPacketReceived treats opCode 0 as done and any other value as an error.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class PeqStageUpdatePeqSubset extends PeqStage {


    public PeqStageUpdatePeqSubset(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = 0x0A01;
        cmdType = 0x5B;
    }


    @Override
    public final RacePacket buildPacket() {
        byte[] writeBack = mgr.getWriteBackPeqSubsetContent();
        String strTarget = Converter.bytes2HexStrWithoutSeparator(writeBack);
        String strTargetSet = Converter.bytes2HexStrWithoutSeparator(mgr.getPeqCoefTargetNvKey());
        // Presence is tested by finding the key's hex text anywhere in the content's hex text, not
        // by walking the entries.
        if (strTarget.contains(strTargetSet)) {
            logger.d(tag, "target subset existing: " + strTargetSet);
            mgr.setWriteBackPeqSubsetContent(writeBack);
        } else {
            logger.d(tag, "append target subset to write back");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The first two bytes hold the entry count, and with fewer than two bytes this read
            // throws out of buildPacket. A count of 3 becomes 4 and is written in place into the
            // array the manager returned.
            int originalSize = Converter.bytesToU16(writeBack[1], writeBack[0]);
            int newSize = originalSize + 1;
            logger.d(tag, "number of sets: " + newSize);
            byte[] newSizeBytes = Converter.shortToBytes((short) newSize);
            writeBack[0] = newSizeBytes[0];
            writeBack[1] = newSizeBytes[1];
            try {
                o.write(writeBack);
                // Each appended entry is the bytes 1, 0, 0, 0 followed by the target key, so the
                // content grows by four bytes plus the key length.
                o.write(new byte[]{1, 0, 0, 0});
                o.write(mgr.getPeqCoefTargetNvKey());
            } catch (Exception ex) {
                logger.e(ex);
            }
            writeBack = o.toByteArray();
            mgr.setWriteBackPeqSubsetContent(o.toByteArray());
        }
        return buildNvkeyPacket(mgr.getAudioPathTargetNvKey(), writeBack);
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
