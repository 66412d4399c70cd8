/*
 * Sets the IR switch with RACE id 10 and a one-byte payload: 0x01 for on, 0x00 for off, as chosen
 * in the constructor. genRacePackets queues the packet and stores it under TAG. The parser ignores
 * replies carrying another race id. For a matching reply it reports the outcome to the listener
 * manager and marks the packet by the reply status.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_SetOnOff extends MmiStage{
    /**
     * The requested state, fixed at construction and echoed to the listener on success.
     */
    public byte onOff;

    public MmiStage_IR_SetOnOff(LorvevelMmiMgr mgr, boolean on) {
        super(mgr);
        TAG = "MmiStage_IR_SetOnOff";

        onOff = on ? (byte) 0x01 : (byte) 0x00 ;
        // Race input parameter
        mRaceId = 10;
        mRaceRespType = 91;
        mIsRespRequired = true;
    }

    @Override
    public final void genRacePackets() {
        // 1. Generate RacePacket, add into PendingSendRacePkt & TrackPeningPacket list
        byte[] payload = new byte[]{onOff};

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);

        // 2. enqueue
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte pktStatus, int racePktLength) {
        gLogger.d(TAG, TAG + " resp packet: " + Converter.byte2HexStr(payload));

        // A reply for another race id leaves the stored packet and the listener untouched.
        if(raceId != mRaceId){
            return;
        }

        RacePacket packet = mCmdPacketMap.get(TAG);

        // Status 0 confirms the request, so the requested value is reported. Any other status
        // reports 0xff, which is neither on nor off.
        if(pktStatus == 0x00) {
            // 4. notify listener
            gLorvevelMmiListenerMgr.notifyIrOnOff(onOff);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);

        }else{
            // 4. notify listener
            gLorvevelMmiListenerMgr.notifyIrOnOff((byte) 0xff);

            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
