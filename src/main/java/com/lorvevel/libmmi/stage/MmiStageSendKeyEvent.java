package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEvent extends MmiStage{

    /**
     * @param mgr the mmi mgr
     * @param keyEvent the keyEvent
     * @param sequence the sequence
     */
    public MmiStageSendKeyEvent(LorvevelMmiMgr mgr, byte[] keyEvent, int sequence) {
        super(mgr);
        setKeyEventData(keyEvent);
        // Only this constructor stores a sequence.
        this.sequence = sequence;
    }

    /**
     * @param mgr the mmi mgr
     * @param keyEvent the keyEvent
     */
    public MmiStageSendKeyEvent(LorvevelMmiMgr mgr, byte[] keyEvent) {
        super(mgr);
        setKeyEventData(keyEvent);
    }

    /**
     * Both constructors set the command here. keyEvent needs at least two bytes, and only the
     * first two are sent.
     */
    public final void setKeyEventData(byte[] keyEvent) {
        mRaceId = 0x1101;
        mRaceRespType = 0x5B;
        keyCode = keyEvent;
        keyEventSet = true;
    }

    /**
     * Queues the packet and registers it under TAG, where the response handler looks it up.
     */
    public final void sendRacePacket(RacePacket src) {
        mCmdPacketQueue.offer(src);
        mCmdPacketMap.put(TAG, src);
    }

    public byte[] keyCode;
    @Override
    public final void genRacePackets() {
        // the two key bytes are sent in swapped order
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // For example, keyCode {0x01, 0x02} becomes payload {0x02, 0x01}.
        os.write(keyCode[1]);
        os.write(keyCode[0]);
        byte[] payload = os.toByteArray();

        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        sendRacePacket(p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        // Success is judged by payload byte 6, not by status, which is only logged.
        byte result = payload[6];
        gLogger.d(TAG, "MmiStageSendKeyEvent resp status: " + status);
        RacePacket p = mCmdPacketMap.get(TAG);
        if (result == 0)
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        else
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
