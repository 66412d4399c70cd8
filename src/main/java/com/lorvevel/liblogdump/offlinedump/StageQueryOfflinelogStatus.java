/*
 * Polls NV key 0xF007 and, after the same echo and length checks as the minidump query, passes the
 * config bytes to mMgr.setSystemConfig. It then reports bit 5 of the first config byte as the
 * offline-log status. StageSetOfflinelogStatus writes the same key and builds its payload from
 * mgr.getSystemConfig().
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryOfflinelogStatus extends DumpStage {
    String stageName = "StageQueryOfflinelogStatus";
    private LorvevelDumpMgr mMgr;

    /**
     * It is narrowed to short for sending and compared as an unsigned 16-bit value, so it must fit
     * in 16 bits.
     */
    private int mNvKeyID = 0x0000F007;

    public StageQueryOfflinelogStatus(LorvevelDumpMgr mgr) {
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
            // The echoed key is read from bytes 7 and 8, with byte 8 given first. A mismatch fails
            // the stage before any config is read.
            int nvkeyInResp = Converter.bytesToU16(payloadBuf[8], payloadBuf[7]);
            if (mNvKeyID != nvkeyInResp) {
                logger.d(stageName, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + nvkeyInResp);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(stageName, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + nvkeyInResp);
                return;
            }

            int len = Converter.bytesToU16(payloadBuf[10], payloadBuf[9]);
            // The config starts at byte 11, so at least 12 bytes are needed and len may not exceed
            // length minus 11. For example, a 15-byte buffer allows len up to 4.
            if (payloadBuf.length < 12 || len > payloadBuf.length - 11) {
                logger.d(stageName, "invalid config length: " + len);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(stageName, "invalid config length: " + len);
                return;
            }

            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] systemConfig = new byte[len];
            // A new array is filled, so the stored config holds its own bytes apart from
            // payloadBuf.
            System.arraycopy(payloadBuf, 11, systemConfig, 0, len);
            mMgr.setSystemConfig(systemConfig);

            int minidumpEnable = payloadBuf[11];

            byte dataDumpEnable;
            // Bit 5 is the same bit that StageSetOfflinelogStatus sets with 0x20 and clears with
            // 0xDF. For example, 0x20 gives 1 and 0xDF gives 0.
            dataDumpEnable = (byte)((minidumpEnable >> 5) & 0x1);

            dumpListenerMgr.notifyOfflineLogStatus(dataDumpEnable);
        } else {
            dumpListenerMgr.notifyRespError(stageName, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
