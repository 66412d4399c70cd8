/*
 * Requests the device's audio feature capability with a fixed six-byte payload and passes the data
 * bytes of the reply to the listener manager. genRacePackets queues the command and records it in
 * packetMap under logTag. parsePayloadAndCheckCompeted later fetches that same packet to set its
 * status, so genRacePackets must run first.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAudioFeatureCapability extends MmiStage {

    public MmiStageGetAudioFeatureCapability(LorvevelMmiMgr158x mgr) {
        super(mgr);
        raceId = 0x0E30;
        logTag = "MmiStageGetAudioFeatureCapability";
    }

    @Override
    public final void genRacePackets() {
        // The command carries the same six bytes on every call; nothing in the payload depends on
        // stage state.
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, new byte[]{0x00, 0x01, 0x00, 0x00, 0x00, 0x00});
        cmdQueue.offer(pkt);
        packetMap.put(logTag, pkt);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceTypeRcv, byte[] payloadRcv, byte status_, int respRetryCountdown) {
        gLogger.d(logTag, "resp packet: " + Converter.byte2HexStr(payloadRcv));
        RacePacket pkt = packetMap.get(logTag);

        // A reply for another race id, one shorter than 14 bytes, or one with a non-zero status is
        // marked NotSend with status -1.
        if (raceTypeRcv != raceId || payloadRcv.length < 14 || status_ != 0) {
            respSuccess = false;
            status = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        respSuccess = true;
        status = 0;
        // The capability data is everything from index 8 on; a minimum 14-byte reply gives 14 - 8
        // = 6 bytes.
        byte[] audioFeatureCapability = new byte[payloadRcv.length - 8];
        System.arraycopy(payloadRcv, 8, audioFeatureCapability, 0, payloadRcv.length - 8);
        gLorvevelMmiListenerMgr.notifyAudioFeatureCapability(audioFeatureCapability);
    }

}
