/*
 * Sends the caller's timestamp bytes unchanged as the payload of a relayed command and maps the
 * reply status to Success or Error. The constructor stores the bytes and both id pairs.
 * genRacePackets wraps the packet and queues it under TAG, where the response handler finds it.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetUnixTimeStampRelay extends DumpStage {
    public String TAG = "StageSetUnixTimeStampRelay";
    private LorvevelDumpMgr mMgr;
    /**
     * Sent as-is, so its length and byte order are set by the caller.
     */
    public byte[] unixTimeStamp;

    public StageSetUnixTimeStampRelay(LorvevelDumpMgr mgr, byte[] data) {
        super(mgr);
        this.raceId = 0xd01;
        this.respType = 0x5d;
        this.mMgr = mgr;
        this.relayRaceId = 0x1E16;
        this.relayRespType = 0x5b;
        this.relayEnabled = true;
        this.stopWhenFail = true;
        unixTimeStamp = data;
    }

    @Override
    public final void genRacePackets() {

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, unixTimeStamp);
        packet = wrapWithRelay(packet);

        cmdQueue.offer(packet);
        packetMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength, int rawLength) {
        // Status is the payloadLength argument; unlike the on/off stage, an error here only marks
        // the packet Error and does not notify listeners.
        byte status = payloadLength;

        logger.d(TAG, "StageSetUnixTimeStampRelay resp status: " + status);
        RacePacket racePacketElem = packetMap.get(TAG);
        if (status == 0)
        {
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else
        {
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
