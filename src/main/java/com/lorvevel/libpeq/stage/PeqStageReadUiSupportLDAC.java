/*
 * Asks the device for a stored value and turns the reply into the manager's LDAC support flag.
 * buildPacket requests nvKey 0xEE30 with 1000 in the len field. onPacketReceived parses the reply,
 * passes the result to mgr.setIsSupportLDAC and marks the stage done, even when parsing fails.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageReadUiSupportLDAC extends PeqStage {

    public PeqStageReadUiSupportLDAC(LorvevelPeqMgr mgr) {
        super(mgr);
        tag = TAG;

        commandId = 0x0A00;
        cmdType = 0x5B;
    }

    private static final String TAG = "PeqStageReadUiSupportLDAC";

    @Override
    public final RacePacket buildPacket() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId);
        byte[] nvKey = Converter.shortToBytes((short) 0xEE30);

        byte[] len = Converter.shortToBytes((short) 1000);
        // The four-byte payload is the two nvKey bytes followed by the two len bytes, each pair in
        // the order Converter.shortToBytes gives.
        byte[] param = {nvKey[0], nvKey[1], len[0], len[1]};
        packet.setPayload(param);
        return packet;
    }

    @Override
    public final void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));
        boolean isSupport = false;
        try {
            // Support needs the two-byte value at payload indices 6 and 7 to be non-zero and the
            // byte at index 8 to equal 1. A payload shorter than nine bytes throws, is logged, and
            // leaves the flag false.
            isSupport = Converter.bytesToU16(payload[7], payload[6]) > 0 && payload[8] == 1;
        } catch (Exception ex) {
            logger.e(ex);
        }
        mgr.setIsSupportLDAC(isSupport);
        isDone = true;
    }
}
