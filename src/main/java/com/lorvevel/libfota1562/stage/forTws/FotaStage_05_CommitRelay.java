/*
 * Sends the relayed commit command, id 7170, which lists each partition recipient from the shared
 * query results, and raises the shared gIsDoingCommit flag. A reply is matched through the single
 * map entry keyed by stage name. An accepted status marks that entry Success; any other status
 * marks it Error and clears the flag. Status 21 also records a low-battery error and sets
 * disconnected, which stops isErrorOccurred from arming the 15-second wait on the manager's
 * response timer.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;

public class FotaStage_05_CommitRelay extends FotaStage {

    public final int timeout = 15000; // ms

    public FotaStage_05_CommitRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);

        stageName = "05_CommitRelay";
        raceId = 3329;
        raceRespType = 91;
        relayRaceId = 7170;
        relayRaceRespType = 91;
        expectsResponse = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        packet = wrapPacket(packet);    // relay packet
        packetQueue.offer(packet);      // ready to send (action will be under the hood)
        packetMap.put(stageName, packet);  // register response check
    }

    @Override
    public final void genRacePackets() {

        ByteArrayOutputStream stream_out = new ByteArrayOutputStream();
        byte[] payload;

        stream_out.write(gRespQueryPartitionInfos.length);

        for(int i = 0; i < gRespQueryPartitionInfos.length; i ++){
            stream_out.write(gRespQueryPartitionInfos[i].Recipient);
        }

        payload = stream_out.toByteArray();

        RacePacket packet_to_remote = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7170, payload);

        enqueuePacket(packet_to_remote);

        // The flag is set after queueing; parsePayloadAndCheckCompeted clears it again when the
        // reply status is not accepted.
        FotaStage.gIsDoingCommit = true;
    }

    @Override
    public final boolean isErrorOccurred() {
        if(!disconnected) {
            logger.d(stageName, "wait for disconnected event with timeout 15 sec");
            mgr.startRspTimer(timeout);  // wait for disconnection event
        }
        return super.isErrorOccurred();
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int groupId, byte[] payload, byte status, int cmdType) {

        logger.d(stageName, "resp status: " + status);

        // genRacePackets must have run first: a missing entry leaves packet null, and the status
        // call below would then throw.
        RacePacket packet = packetMap.get(stageName);

        if(status == 0 ||
                status == -48 ||
                status == -47){

            packet.setPacketStatusEnum(PacketStatusEnum.Success);

        } else{
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            FotaStage.gIsDoingCommit = false;

            // if headset battery low
            if(status == 21){
                disconnected = true;
                errorCode = FotaErrorEnum.BATTERY_LOW;
            }
        }

        return packet.getPacketStatusEnum();
    }
}
