/*
 * Sets the partner's classic device name through a relay. The constructor encodes the name as
 * UTF-8 and checks its length, the 0x0A01 name command is wrapped in a relay command, and the
 * stage waits for the relay reply (id 0x0D01, type 0x5D). The parser passes the raw status to
 * listeners and then marks the stored packet Success or NotSend.
 */
package com.lorvevel.libmmi1562.stage;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

public class MmiStageSetClassicDeviceNameRelay extends MmiStage {

    private byte[] _deviceNameHex;
    public String deviceName;


    public MmiStageSetClassicDeviceNameRelay(@NonNull LorvevelMmiMgr mgr, @NonNull String deviceName) throws Exception {
        super(mgr);

        this.deviceName = deviceName;

        this._deviceNameHex = deviceName.getBytes(StandardCharsets.UTF_8);

        // A name longer than 30 UTF-8 bytes makes the constructor throw, so no stage is ever built
        // that would queue an oversized command.
        if (this._deviceNameHex == null || this._deviceNameHex.length > 30) {
            throw new Exception("invalid device name");
        }

        this.mExpectedCmdId = 0x0D01;

        this.mExpectedType = 0x5D;

        this.mRelayRaceId = 0x0A01;
        this.mRelayRaceType = 0x5B;
        this.mRelayMode = true;

    }

    /**
     * The inner command uses mRelayRaceId; only the wrapper is queued and kept in mPktMap, so the
     * parser updates the wrapper's status.
     */
    public final void genAndPutCmd(byte[] args) {
        RacePacket packet = this.wrapInRelay(
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mRelayRaceId, args)
        );

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void genRacePackets() {

        // Same layout as the direct stage: 0x03, 0xF2, then the name bytes, so a 30-byte name
        // gives 32 argument bytes.
        byte[] args = new byte[2 + this._deviceNameHex.length];
        args[0] = (byte) 0x03;
        args[1] = (byte) 0xF2;

        System.arraycopy(this._deviceNameHex, 0, args, 2, this._deviceNameHex.length);

        genAndPutCmd(args);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, (this.mRelayMode ? "Relay" : "") + " resp status: " + status);
        // mRelayMode is set in the constructor, so listeners receive PARTNER here.
        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        mListenerMgr.notifySetDeviceName(addInfo.getId(), status);

        RacePacket p = mPktMap.get(this.mStageName);

        // Only the packet state follows the status. mIsRespSuccess stays as it was.
        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

}
