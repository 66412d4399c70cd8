/*
 * A dump stage that reads NV key 0xf081 from the device with a poll packet for command 0x0A0C.
 * When the reply echoes that key, it passes the key's data to the manager as the exception config
 * and reports bit 3 of the first data byte as the minidump on/off state. The set stages read the
 * manager's config back through getExceptionConfig before patching it.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryMinidumpStatus1562 extends DumpStage {
    public String tag = "StageQueryMinidumpStatus1562";
    private int mNvKeyID = 0xf081;
    private LorvevelDumpMgr mMgr;

    public StageQueryMinidumpStatus1562(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x0A0C;
        respType = 91;

        mMgr = mgr;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        // The key bytes form the whole request payload.
        byte[] payload = Converter.shortToBytes((short) mNvKeyID);

        RacePacket packet = buildPollPacket(payload);
        cmdQueue.offer(packet);

        packetMap.put(tag, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceid, byte[] payload, byte status, int length) {
        logger.d(tag, "StageQueryMinidumpStatus resp status: " + status);
        RacePacket packet = packetMap.get(tag);
        if (status == 0x0) {
            // Bytes 7 and 8 of the reply echo the NV key; a different key sets respStatusSuccess
            // to false and status to 1, and marks the packet Error.
            int returnNvKEyId = Converter.bytesToU16(payload[8], payload[7]);
            if (mNvKeyID != returnNvKEyId) {
                logger.d(tag, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvKEyId);
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(tag, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvKEyId);
            } else {
                // Parse data
                int dataLen = Converter.bytesToU16(payload[10], payload[9]);
                // Config data starts at byte 11, so at least 12 bytes are needed and dataLen may
                // not exceed the bytes after byte 10; e.g. a 20-byte payload allows up to 9.
                if (payload.length < 12 || dataLen > payload.length - 11) {
                    logger.d(tag, "Invalid data length: " + dataLen);
                    respStatusSuccess = false;
                    this.status = 1;
                    packet.setPacketStatusEnum(PacketStatusEnum.Error);
                    dumpListenerMgr.notifyRespError(tag, "Invalid data length: " + dataLen);
                    return;
                }
                packet.setPacketStatusEnum(PacketStatusEnum.Success);

                byte[] configData = new byte[dataLen];
                System.arraycopy(payload, 11, configData, 0, dataLen);

                mMgr.setExceptionConfig(configData);

                // bit3 mini dump
                byte minidumpOnOff = (byte)((payload[11] >> 3) & 0x01);
                dumpListenerMgr.notifyExceptionStatus(minidumpOnOff);
            }
        } else {
            // A nonzero status marks the packet Error and notifies listeners, without reading the
            // payload.
            dumpListenerMgr.notifyRespError(tag, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }

}
