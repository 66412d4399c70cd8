/*
 * Polls one NV key record from the device, then checks that the reply echoes the key and that its
 * config length fits in the buffer. If both checks pass, it hands a copy of the config bytes to
 * the manager and reports one status bit to the listener manager. Either failed check sets
 * respStatusSuccess false, status to 1 and the packet to Error, then reports the error.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryMinidumpStatus extends DumpStage {
    /**
     * Both methods use this literal, not simpleName, as the packetMap key.
     */
    String stageName = "StageQueryMinidumpStatus";
    private LorvevelDumpMgr mMgr;

    /**
     * It is narrowed to short when sent and compared as an unsigned 16-bit value on reply, so it
     * must fit in 16 bits.
     */
    private int mNvKeyID = 0x0000F080;

    public StageQueryMinidumpStatus(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x0000A0C;
        respType = 0x5B;
        mMgr = mgr;
    }

    @Override
    public void genRacePackets() {
        byte[] nvkeyBytes = Converter.shortToBytes((short) mNvKeyID);
        RacePacket packet = buildPollPacket(nvkeyBytes);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(stageName, stageName + " resp status: " + status);
        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            // Bytes 7 and 8 carry the echoed key, passed to bytesToU16 with byte 8 first.
            int nvkeyInResp = Converter.bytesToU16(payloadBuf[8], payloadBuf[7]);
            if (mNvKeyID != nvkeyInResp) {
                logger.d(stageName, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + nvkeyInResp);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(stageName, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + nvkeyInResp);
                return;
            }

            // Bytes 9 and 10 hold the config length, read in the same order, and the config itself
            // starts at byte 11. The buffer needs at least 12 bytes because byte 11 is read below,
            // and len must fit in what follows offset 11: with a 20-byte buffer, len may be at
            // most 9.
            int len = Converter.bytesToU16(payloadBuf[10], payloadBuf[9]);
            if (payloadBuf.length < 12 || len > payloadBuf.length - 11) {
                logger.d(stageName, "invalid config length: " + len);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(stageName, "invalid config length: " + len);
                return;
            }

            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] minidumpConfig = new byte[len];
            // The config goes into a new array, so it holds its own bytes apart from payloadBuf.
            System.arraycopy(payloadBuf, 11, minidumpConfig, 0, len);
            mMgr.setExceptionConfig(minidumpConfig);

            // Byte 11 is sign-extended to int, but the shift and mask keep only bit 3. So 0x08
            // gives 1 and 0xF7 gives 0.
            int exceptionStatus = payloadBuf[11];

            byte minidumpStatus;
            minidumpStatus = (byte)((exceptionStatus >> 3) & 0x1);

            dumpListenerMgr.notifyExceptionStatus(minidumpStatus);

        } else {
            // A non-zero status leaves respStatusSuccess and this.status unchanged, unlike the two
            // validation failures above.
            dumpListenerMgr.notifyRespError(stageName, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
