/*
 * Tells the device which PEQ group to use and checks its status reply. The constructor stores the
 * group index, and buildPacket sends it after two reserved bytes. onPacketReceived settles the
 * stage from the status byte of a reply for the same command.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSetPeqGrpIdx extends PeqStage {
    public byte groupIndex;
    /**
     * Set to the same manager that is passed to super.
     */
    public LorvevelPeqMgr mgr;

    public PeqStageSetPeqGrpIdx(LorvevelPeqMgr mgr, byte groupIndex) {
        super(mgr);
        this.mgr = mgr;
        this.groupIndex = groupIndex;
        commandId = 0x0900;
        cmdType = 0x5B;
    }


    /**
     * Payload: reserved (2 bytes), group index
     */
    @Override
    public final RacePacket buildPacket() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId);
        byte[] reserved = Converter.shortToBytes((short) 0);
        byte[] param = {reserved[0], reserved[1], groupIndex};
        packet.setPayload(param);
        logger.d(tag, "cmd: " + Converter.byte2HexStr(param));
        return packet;
    }

    @Override
    public final void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));
        // Replies with any other cmdId are ignored, leaving isDone and hasError unchanged.
        switch (cmdId) {
            case 0x0900:
                // The status is read at payload index 8: zero marks the stage done, and any other
                // value marks an error. A payload shorter than nine bytes throws here, because
                // this read is not guarded.
                byte status = payload[8];
                if (status != 0) {
                    logger.d(tag, "status is not success");
                    hasError = true;
                    return;
                } else {
                    isDone = true;
                }
            default:
                break;
        }
    }
}
