/*
 * Sends the fixed three-byte payload 00 0B 01 under race id 0x0E06 and accepts replies of type
 * 0x5B. The reply handler checks only the sub type byte and marks the packet Success or NotSend,
 * without decoding a payload or calling a completion callback.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

import java.io.ByteArrayOutputStream;

public class AncStageAncOff extends AncStage {
    public AncStageAncOff(LorvevelAncMgr mgr) {
        super(mgr);
        mRaceId = 0x0E06;
        mRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        // payload: 00 0B 01
        byte[] payload;
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x00);
        cmdStream.write(0x0B);
        cmdStream.write(0x01);
        payload = cmdStream.toByteArray();

        // This packet type needs a reply, so getData starts the response timer for it.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdQueue.offer(packet);
        mPacketMap.put(this.stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int type) {
        // Only replies whose byte at offset 7 is 0x0B change the packet state. A failure becomes
        // NotSend rather than Error, which lets isRetryUpToLimit re-queue the packet.
        byte anc_sub_type = packet[7];

        if (anc_sub_type == 0x0B) {
            gLogger.d(stageName, "AncStageAncOff resp status: " + statusCode);
            RacePacket racePacket = mPacketMap.get(this.stageName);
            if (statusCode == 0)
                racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            else
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
