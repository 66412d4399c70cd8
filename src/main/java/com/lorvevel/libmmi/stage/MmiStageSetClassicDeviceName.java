/*
 * Writes the classic device name as a UTF-8 payload behind a fixed two-byte prefix and passes the
 * device's reply status to listeners. The constructor checks and encodes the name once.
 * genRacePackets builds the payload and hands it to genAndPutCmd, which queues the packet and
 * stores it under TAG so the reply handler can mark it.
 */
package com.lorvevel.libmmi.stage;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

public class MmiStageSetClassicDeviceName extends MmiStage {
    public String deviceName;
    private byte[] _deviceNameHex;

    public MmiStageSetClassicDeviceName(@NonNull LorvevelMmiMgr mgr, @NonNull String deviceName) throws Exception {
        super(mgr);
        this.deviceName = deviceName;
        _deviceNameHex = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not characters. 30 ASCII characters pass, but 11
        // three-byte characters (33 bytes) throw. An empty name passes and gives a 2-byte payload.
        if (_deviceNameHex == null || _deviceNameHex.length > 30)
            throw new Exception("invalid device name");
        mRaceId = 2561;
        mRaceRespType = 91;
    }

    /**
     * The map is keyed by TAG, so a second call replaces the map entry while both packets stay in
     * the queue.
     */
    public final void genAndPutCmd(byte[] payload) {
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[_deviceNameHex.length + 2];
        // two-byte data id, followed by the name
        payload[0] = (byte) 0x03;
        payload[1] = (byte) 0xf2;
        System.arraycopy(_deviceNameHex, 0, payload, 2, _deviceNameHex.length);
        genAndPutCmd(payload);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int seqNo) {
        gLogger.d(TAG, (mIsRelay?"Relay":"") + " resp status: " + status);
        // No command id is checked, so every reply routed to this stage notifies listeners. The
        // side is AGENT or PARTNER according to mIsRelay.
        gLorvevelMmiListenerMgr.notifySetDeviceName((mIsRelay?AgentPartnerEnum.PARTNER:AgentPartnerEnum.AGENT).getId(), status);
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // Only status 0 marks Success, and this class never sets mIsCompleted.
        if (status == 0){
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else{
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
