/*
 * Asks the device for its dynamic left/right status and reports the single status byte from the
 * reply. genRacePackets shortens the manager's response timeout and queues the command. The parse
 * method checks that the reply echoes the sub-command, then notifies the listener and sets the
 * timeout back to the manager's default.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageGetDynamicLRStatus extends MmiStage {
    /**
     * Sent and checked low byte first: 0x0030 becomes the payload {0x30, 0x00}, and a reply must
     * carry 0x30 at index 7 and 0x00 at index 8.
     */
    public final short subCommandCode = 0x00_30;

    public MmiStageGetDynamicLRStatus(LorvevelMmiMgr158x mgr) {
        super(mgr);
        logTag = "MmiStageGetDynamicLRStatus";

        raceId = 0x2C83;
        raceType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId,
                new byte[]{(byte) (0x00FF & subCommandCode), (byte) ((0xFF00 & subCommandCode) >> 8)});
        cmdQueue.offer(pkt);
        packetMap.put(logTag, pkt);
        // Once a reply passes the id, length and sub-command checks, the parse method sets this
        // back to TIMEOUT_RACE_CMD_NOT_RSP.
        mmiMgr.setRespTimeout(1000);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        gLogger.d(logTag, "resp packet: " + Converter.byte2HexStr(payloadRcv));

        RacePacket pkt = packetMap.get(logTag);

        // the status byte at index 9 must be present as well
        if (raceTypeRcv != raceId || payloadRcv.length < 10 ||
                payloadRcv[7] != (byte) (subCommandCode & 0xFF) ||
                payloadRcv[8] != (byte) (subCommandCode >> 8 & 0xFF)) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            respSuccess = false;
            status = -1;
            return;
        }

        // A matching reply with a non-zero status marks the packet NotSend, and the listener is
        // not notified.
        if (status_ == (byte) 0x00) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            gLorvevelMmiListenerMgr.notifyDynamicLRStatus(payloadRcv[0x09]);
        } else
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        mmiMgr.setRespTimeout(LorvevelMmiMgr158x.TIMEOUT_RACE_CMD_NOT_RSP);
    }

}
