/*
 * Reads a backup PEQ subset block from the device by sending a fixed address and a requested
 * length of 1000, then hands the result to the manager. If the returned content is empty or
 * entirely zero, a minimal replacement built from the target NV key is stored instead. Either way
 * the stage completes and the callback is notified.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PeqStageReadBackupSubsetContent extends PeqStage {

    public PeqStageReadBackupSubsetContent(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = "PeqStageReadBackupSubsetContent"; // for log
        // RACE command define
        commandId = 0x0A00;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId);
        byte[] addrBytes = Converter.shortToBytes((short) 0xEFA0);
        byte[] lenBytes = Converter.shortToBytes((short) 1000);

        byte[] payload = {
                addrBytes[0],
                addrBytes[1],
                lenBytes[0],
                lenBytes[1]
        };

        pkt.setPayload(payload);
        return pkt;
    }

    @Override
    public final void onPacketReceived(int id, byte[] payload, byte success, int status) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));
        try {
            // The length comes from bytes 6-7 and the content starts at byte 8; a length beyond
            // the payload makes arraycopy throw, and that exception is caught below.
            int subsetLen = Converter.bytesToU16(payload[7], payload[6]);
            byte[] subsetContentByte = new byte[subsetLen];
            System.arraycopy(payload, 8, subsetContentByte, 0, subsetLen);

            // Stays false for a zero-length subset, so that case also takes the fallback path.
            boolean validDefaultData = false;
            // Check if all data are zero
            for (int i = 0; i < subsetContentByte.length; i++) {
                if (subsetContentByte[i] != 0) {
                    validDefaultData = true;
                    break;
                }
            }

            if (validDefaultData) {
                mgr.setBackupPeqSubsetContent(subsetContentByte);
            } else {
                logger.d(tag, "no default peq subset");
                // fall back to content holding one group of one entry, the target NV key
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    bos.write(new byte[]{1, 0});
                    bos.write(new byte[]{1, 0, 0, 0});
                    bos.write(mgr.getPeqCoefTargetNvKey());
                } catch (IOException e) {

                    e.printStackTrace();
                }
                mgr.setBackupPeqSubsetContent(bos.toByteArray());
            }
            // isDone is set before the callback, and an exception thrown by the callback is still
            // caught and logged.
            isDone = true;
            this.callback.OnLoadBackupPeqSubContent();
        } catch (Exception ex) {
            logger.e(ex);
        }
    }
}
