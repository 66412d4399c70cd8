/*
 * Sends a two-byte key event to the partner side. The key bytes are swapped into an inner command
 * 0x1101, which sendRacePacket wraps with genRelayPacket before queuing it and storing it under
 * TAG. Both constructors go through setKeyEventData, which sets the outer and inner command ids
 * and marks the stage as relayed; the three-argument form also stores sequence. The handler judges
 * the reply by result byte 6, not by status, which it only logs.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEventRelay extends MmiStage{

    /**
     * @param mgr the mmi mgr
     * @param keyEvent the keyEvent
     * @param sequence the sequence
     */
    public MmiStageSendKeyEventRelay(LorvevelMmiMgr mgr, byte[] keyEvent, int sequence) {
        super(mgr);
        setKeyEventData(keyEvent);
        this.sequence = sequence;
    }

    /**
     * @param mgr the mmi mgr
     * @param keyEvent the keyEvent
     */
    public MmiStageSendKeyEventRelay(LorvevelMmiMgr mgr, byte[] keyEvent) {
        super(mgr);
        setKeyEventData(keyEvent);
    }

    public final void setKeyEventData(byte[] keyEvent) {
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        mRelayRaceId = 0x1101;
        mRelayRaceRespType = 0x5B;

        // The array is stored by reference. It needs at least two bytes, since genRacePackets
        // reads indexes 0 and 1.
        keyCode = keyEvent;
        keyEventSet = true;
        mIsRelay = true;
    }

    public final void sendRacePacket(RacePacket src) {
        // The map holds the wrapped packet, not src, so the handler later updates the status of
        // the outer packet.
        RacePacket p = genRelayPacket(src);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    public byte[] keyCode;
    @Override
    public final void genRacePackets() {
        // the two key bytes are sent in swapped order
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(keyCode[1]);
        os.write(keyCode[0]);
        byte[] payload = os.toByteArray();

        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        sendRacePacket(p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        byte result = payload[6];
        gLogger.d(TAG, "MmiStageSendKeyEvent resp status: " + status);
        RacePacket p = mCmdPacketMap.get(TAG);
        if (result == 0)
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        else
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
