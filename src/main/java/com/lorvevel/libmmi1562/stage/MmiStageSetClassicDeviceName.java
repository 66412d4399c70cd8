/*
 * Sets the device's classic name. The constructor encodes the name as UTF-8 and rejects it if it
 * is over 30 bytes, genRacePackets adds two fixed leading bytes and queues the command (id
 * 0x0A01), and the parser reports the reply status to listeners before marking the stored packet.
 */
package com.lorvevel.libmmi1562.stage;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.nio.charset.StandardCharsets;

public class MmiStageSetClassicDeviceName extends MmiStage {

    private byte[] _deviceNameHex;
    public String deviceName;


    public MmiStageSetClassicDeviceName(@NonNull LorvevelMmiMgr mgr, @NonNull String deviceName) throws Exception {
        super(mgr);

        this.deviceName = deviceName;

        // The limit counts encoded bytes, not characters: "Buds" is 4 bytes, while eleven
        // characters of three bytes each make 33 and throw.
        this._deviceNameHex = deviceName.getBytes(StandardCharsets.UTF_8);

        if (this._deviceNameHex == null || this._deviceNameHex.length > 30) {
            throw new Exception("invalid device name");
        }

        this.mExpectedCmdId = 0x0A01;

        this.mExpectedType = 0x5B;

    }

    /**
     * Queues any argument array as one 0x0A01 command and replaces whatever packet was stored
     * under mStageName.
     */
    public final void genAndPutCmd(byte[] args) {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, args);

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void genRacePackets() {

        // For "Buds" the arguments are 6 bytes: 0x03, 0xF2, then the four name bytes.
        byte[] args = new byte[2 + this._deviceNameHex.length];
        args[0] = (byte) 0x03;
        args[1] = (byte) 0xF2;

        System.arraycopy(this._deviceNameHex, 0, args, 2, this._deviceNameHex.length);

        genAndPutCmd(args);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, (this.mRelayMode ? "Relay" : "") + " resp status: " + status);
        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // Listeners get the side id and the raw status whether or not the status is 0.
        mListenerMgr.notifySetDeviceName(addInfo.getId(), status);

        RacePacket p = mPktMap.get(this.mStageName);

        // Only the packet state is updated. mIsRespSuccess and status are not changed here.
        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

}
