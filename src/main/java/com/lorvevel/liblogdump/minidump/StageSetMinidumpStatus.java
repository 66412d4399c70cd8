/*
 * A dump stage that writes NV key 0xf080 with command 0x0A0D. It takes the manager's exception
 * config, sets or clears bit 3 in its first four bytes, and sends the key bytes followed by the
 * config. The reply counts as success only when the status is 0 and bytes 7 and 8 echo the same
 * key.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetMinidumpStatus extends DumpStage {

    public String tag = "StageSetMinidumpStatus";
    /**
     * Public, and used both in the request and in the check of the reply, so changing it changes
     * both.
     */
    public int nvKeyId = 0xf080;
    private byte mOnOff;
    private LorvevelDumpMgr mMgr;

    public StageSetMinidumpStatus(LorvevelDumpMgr mgr, byte enableWorking) {
        super(mgr);
        raceId = 0x0A0D;
        respType = 91;

        // Only 0x01 turns the bit on; any other value turns it off.
        mOnOff = enableWorking ;
        mMgr = mgr;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        byte[] NVKey = Converter.shortToBytes((short) nvKeyId);

        // The bits are changed in the array that getExceptionConfig returns, which must hold at
        // least four bytes.
        byte[] exceptionConfig = mMgr.getExceptionConfig();
        // bit3 mini dump
        if(mOnOff == 0x01) {
            // e.g. 0x05 becomes 0x0D here, and 0x0D becomes 0x05 in the else branch.
            exceptionConfig[0] |= (1 << 3);
            exceptionConfig[1] |= (1 << 3);
            exceptionConfig[2] |= (1 << 3);
            exceptionConfig[3] |= (1 << 3);
        }else {
            exceptionConfig[0] &=  ~(1 << 3);
            exceptionConfig[1] &=  ~(1 << 3);
            exceptionConfig[2] &=  ~(1 << 3);
            exceptionConfig[3] &=  ~(1 << 3);
        }

        // Body layout: the key bytes, then the whole config.
        byte[] postBody = new byte[NVKey.length + exceptionConfig.length];
        System.arraycopy(NVKey, 0, postBody, 0, NVKey.length);
        System.arraycopy(exceptionConfig, 0, postBody, NVKey.length, exceptionConfig.length);

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, postBody);
        cmdQueue.offer(packet);
        packetMap.put(tag, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceid, byte[] payload, byte status, int length) {
        logger.d(tag, "StageSetMinidumpStatus resp status: " + status);
        RacePacket packet = packetMap.get(tag);
        if (status == 0x0) {
            int returnNvKEyId = Converter.bytesToU16(payload[8], payload[7]);
            if (nvKeyId != returnNvKEyId) {
                logger.d(tag, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + returnNvKEyId);
                // A key mismatch also sets respStatusSuccess to false and status to 1, besides
                // marking the packet Error.
                respStatusSuccess = false;
                this.status = 1;
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(tag, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + returnNvKEyId);
            } else {
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        } else {
            dumpListenerMgr.notifyRespError(tag, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }

}
