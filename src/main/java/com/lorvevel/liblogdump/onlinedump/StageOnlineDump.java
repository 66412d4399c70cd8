/*
 * Starts online log output by sending the one-byte payload field, then marks the stored packet
 * Success or Error from the response status without notifying any listener.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageOnlineDump extends DumpStage {

    /**
     * Sent as it stands by genRacePackets, so a caller must set its byte before packets are
     * generated; it starts as a single zero byte. The response handler's parameter of the same
     * name hides this field.
     */
    public byte[] payload = new byte[1];

    public StageOnlineDump(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x1E09;
        this.respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);
        this.cmdQueue.offer(p);

        packetMap.put(this.simpleName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int avieId, byte[] payload, byte status, int raceStatus) {
        logger.d(simpleName, "RACE_ONLINE_LOG_OVER_BT_START resp status: " + status);
        RacePacket p = this.packetMap.get(this.simpleName);
        if (status != 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            return;

        }

        p.setPacketStatusEnum(PacketStatusEnum.Success);
    }

}
