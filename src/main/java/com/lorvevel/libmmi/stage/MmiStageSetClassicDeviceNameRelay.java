package com.lorvevel.libmmi.stage;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

/**
 * Same name write as the direct stage, but sent through a relay wrapper. Because mIsRelay is set
 * here, replies are always reported as PARTNER.
 */
public class MmiStageSetClassicDeviceNameRelay extends MmiStage {

    public String deviceName;
    private byte[] _deviceNameHex;

    public MmiStageSetClassicDeviceNameRelay(@NonNull LorvevelMmiMgr mgr, @NonNull String deviceName) throws Exception {
        super(mgr);
        this.deviceName = deviceName;
        _deviceNameHex = deviceName.getBytes(StandardCharsets.UTF_8);
        // The same 30-byte UTF-8 limit as the direct stage applies. An empty name passes.
        if (_deviceNameHex == null || _deviceNameHex.length > 30)
            throw new Exception("invalid device name");
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2561;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    public final void genAndPutCmd(byte[] payload) {
        // The inner packet uses mRelayRaceId 2561. Only the wrapped packet is queued and stored
        // under TAG.
        RacePacket racePacket_ = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRelayRaceId, payload);
        RacePacket racePacket = genRelayPacket(racePacket_);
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
        gLorvevelMmiListenerMgr.notifySetDeviceName((mIsRelay?AgentPartnerEnum.PARTNER:AgentPartnerEnum.AGENT).getId(), status);
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // Any nonzero status marks the wrapped packet NotSend. Listeners were already told the
        // status above.
        if (status == 0){
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else{
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
