/*
 * Sends a one-byte on/off value as a relayed command and maps the reply status to Success or
 * Error. The constructor stores the byte and both id pairs. genRacePackets wraps the packet and
 * queues it, storing it in packetMap under TAG, and parsePayloadAndCheckCompeted looks it up by
 * that same key.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetOfflinelogOnOffRelay extends DumpStage {
    public String TAG = "StageSetOfflinelogOnOffRelay";
    private LorvevelDumpMgr mMgr;
    private byte mOnOff;

    public StageSetOfflinelogOnOffRelay (LorvevelDumpMgr mgr, byte onOff) {
        super(mgr);
        this.raceId = 0xd01;
        this.respType = 0x5d;
        this.mMgr = mgr;
        this.relayRaceId = 0x1E15;
        this.relayRespType = 0x5b;
        this.relayEnabled = true;
        this.stopWhenFail = true;
        mOnOff = onOff;
    }

    @Override
    public final void genRacePackets() {

        // The payload is exactly one byte, the value given to the constructor.
        byte[] data = {mOnOff};

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, data);
        packet = wrapWithRelay(packet);

        cmdQueue.offer(packet);
        // Stored under TAG rather than simpleName, so the lookup in the response handler must use
        // TAG as well.
        packetMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength, int rawLength) {
        // Status is the payloadLength argument as passed in by the caller, not a byte read from
        // racePacket; any non-zero value counts as an error.
        byte status = payloadLength;

        logger.d(TAG, "StageSetOfflinelogOnOffRelay resp status: " + status);
        RacePacket racePacketElem = packetMap.get(TAG);
        if (status == 0)
        {
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else
        {
            // On failure the error is both reported through dumpListenerMgr and recorded as Error
            // on the packet.
            dumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
