/*
 * Writes a system log setting to the NV key held in nvKeyId through a relayed command, then checks
 * that the reply echoes the same key id. genRacePackets prefixes the setting bytes with the
 * two-byte key id, wraps the packet, and queues it under TAG. The response handler treats a
 * non-zero status or a mismatched id as an error, reports it to listeners, and marks the packet
 * Error.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetSystemLogSettingRelay extends DumpStage {
    public String TAG = "StageSetSystemLogSettingRelay";
    /**
     * Used both to build the request and to check the reply, so changing it changes both.
     */
    public int nvKeyId = 0xF007;
    private LorvevelDumpMgr mMgr;
    private byte[] mSeting;

    public StageSetSystemLogSettingRelay(LorvevelDumpMgr mgr, byte[] seting) {
        super(mgr);
        this.raceId = 0xd01;
        this.respType = 0x5d;
        this.relayRaceId = 0xa0d;
        this.relayRespType = 0x5b;
        this.relayEnabled = true;
        this.mSeting = seting;
        this.mMgr = mgr;
        this.stopWhenFail = true;

    }

    @Override
    public final void genRacePackets() {
        // The byte order of the id comes from Converter.shortToBytes; for mSeting {0x01, 0x02} the
        // payload is the two id bytes followed by 0x01, 0x02, four bytes in all. mSeting must not
        // be null.
        byte[] data = Converter.shortToBytes((short) nvKeyId);
        byte[] temp = new byte[data.length + mSeting.length];
        System.arraycopy(data, 0, temp, 0, data.length);
        System.arraycopy(mSeting, 0, temp, data.length, mSeting.length);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, temp);
        packet = wrapWithRelay(packet);

        cmdQueue.offer(packet);
        packetMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength, int rawLength) {
        // Status is the payloadLength argument, not a byte read from racePacket.
        byte status = payloadLength;

        logger.d(TAG, "StageSetSystemLogSettingRelay resp status: " + status);
        RacePacket racePacketElem = packetMap.get(TAG);
        if (status == 0)
        {
            // The echoed id is read from indices 7 and 8, with index 8 passed first to bytesToU16,
            // so the reply must hold at least nine bytes.
            int returnedNvkeyCode = Converter.bytesToU16(racePacket[8], racePacket[7]);

            // A mismatched id counts as a failure even when the status is 0. respStatusSuccess is
            // cleared, status is set to 1, and listeners are notified.
            if (nvKeyId != returnedNvkeyCode)
            {
                logger.d(TAG, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + returnedNvkeyCode);
                respStatusSuccess = false;
                this.status = 1;
                racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
                dumpListenerMgr.notifyRespError(TAG, "NV Id does not match. queryNvId=" + nvKeyId + " returnNvId=" + returnedNvkeyCode);
            }
            else
            {
                racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        }
        else
        {
            dumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
