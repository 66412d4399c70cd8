/*
 * Builds the five-byte command that switches ANC on with a chosen filter, queues it, and
 * interprets the reply. genRacePackets must run first. It stores the packet in mPacketMap under
 * stageName, and parsePayloadAndCheckCompeted looks the packet up there to mark it Success or
 * NotSend. Only a zero status sets mRespSuccess and mStatus to success and notifies listeners.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

import java.io.ByteArrayOutputStream;

public class AncStageAncOn extends AncStage {

    /**
     * The single filter byte is sent at payload index 2; both constructors cast their int input to
     * a byte, which keeps only its low eight bits.
     */
    private byte mFilter;

    public AncStageAncOn(LorvevelAncMgr ancMgr) {
        super(ancMgr);
        this.stageName = "AncStageAncOn";
        mRaceId = 3590;
        mRespType = 91;

        // The default filter comes from the shared trigger utility and is read once, when the
        // stage is constructed.
        mFilter = (byte) AncUserTriggerUtils.gAncUserTriggerFilterIndex;
    }

    public AncStageAncOn(LorvevelAncMgr ancMgr, int aFilter) {
        super(ancMgr);
        mRaceId = 3590;
        mRespType = 91;

        mFilter = (byte) aFilter;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //fixed code
        baos.write((byte) 0x00);
        baos.write((byte) 0x0A);

        //by user
        baos.write(mFilter);

        //fixed power on
        baos.write((byte) 0x00);
        baos.write((byte) 0x01);

        // Example with filter 1: the payload is 00 0A 01 00 01.
        payload = baos.toByteArray();

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(racePacket);
        mPacketMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int len) {
        RacePacket racePacket = mPacketMap.get(stageName);
        byte cmdType = payload[7];
        // A reply without 0x0A at byte 7 fails the stage, and the listener is not notified.
        if (cmdType != 0x0A) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mRespSuccess = false;
            mStatus = -1;
            return;
        }
        gLogger.d(stageName, "resp status: " + status);
        if (status == 0x00) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;

            gLorvevelAncListenerMgr.notifyAncTurnOn(status);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
