/*
 * Writes the system config back under NV key 0xF007, with bit 5 of its first byte set or cleared
 * according to onOff. The reply is checked only for the echoed key. genRacePackets reads the
 * config from mgr.getSystemConfig(), so a config of at least one byte must be available before it
 * runs.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetOfflinelogStatus extends DumpStage {
    String stageName = "StageSetOfflinelogStatus";
    private byte mOnOff;
    private LorvevelDumpMgr mMgr;
    /**
     * It is sent as a short and compared as an unsigned 16-bit value on reply.
     */
    protected int nvKeyId = 0xF007;

    public StageSetOfflinelogStatus(LorvevelDumpMgr mgr, byte onOff) {
        super(mgr);
        raceId = 0xA0D;
        respType = 0x5B;
        mOnOff = onOff;
        mMgr = mgr;
    }

    @Override
    public void genRacePackets() {
        byte[] nvkeyIDByte = Converter.shortToBytes((short) nvKeyId);
        // The first byte of this returned array is changed in place. A null result would throw
        // NullPointerException and an empty one ArrayIndexOutOfBoundsException.
        byte[] systemConfigValue = mMgr.getSystemConfig();

        // bit 5 of the first config byte switches offline log on or off
        if (mOnOff == 1) {
            // Only onOff equal to 1 sets the bit, and any other value clears it. For example, 0x05
            // becomes 0x25 when onOff is 1, and 0x25 becomes 0x05 otherwise.
            systemConfigValue[0] = (byte)(systemConfigValue[0] | 0x20);
        } else {
            systemConfigValue[0] = (byte)(systemConfigValue[0] & 0xDF);
        }

        // The payload is the key bytes followed by the whole config: a 2-byte key with a 10-byte
        // config gives 12 bytes.
        byte[] payload = new byte[nvkeyIDByte.length + systemConfigValue.length];
        System.arraycopy(nvkeyIDByte, 0, payload, 0, nvkeyIDByte.length);
        System.arraycopy(systemConfigValue, 0, payload, nvkeyIDByte.length, systemConfigValue.length);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(stageName, stageName + " resp status: " + status);
        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            // The key is read from bytes 7 and 8, with byte 8 given first. No other reply data is
            // checked.
            int nvkeyInResp = Converter.bytesToU16(payloadBuf[8], payloadBuf[7]);
            if (nvKeyId != nvkeyInResp) {
                logger.d(stageName, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + nvkeyInResp);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(stageName, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + nvkeyInResp);
                return;
            }

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // A non-zero status leaves respStatusSuccess and this.status unchanged, unlike the key
            // mismatch above.
            dumpListenerMgr.notifyRespError(stageName, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
