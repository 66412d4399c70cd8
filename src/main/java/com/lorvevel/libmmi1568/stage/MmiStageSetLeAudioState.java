/*
 * Switches LE Audio on or off with a two-byte command under race id 0x1101 and reports the
 * outcome. genRacePackets chooses the first byte from the flag, queues the packet and stores it in
 * packetMap under stageName. parsePayloadAndCheckCompeted finds the packet there again, so the two
 * must run in that order. Success depends only on byte 6 of the reply being 0, and any other value
 * marks the packet NotSend.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;

import java.io.ByteArrayOutputStream;

public class MmiStageSetLeAudioState extends MmiStage
{
    public boolean         leAudioEnabled;


    public MmiStageSetLeAudioState(LorvevelMmiMgr1568 mmiMgr, boolean enable) {
        super(mmiMgr);

        this.stageName = "MmiStageSetLeAudioState";
        this.leAudioEnabled = enable;
        this.raceId = 0x1101;
        this.raceType = 0x5b;
    }

    @Override
    public final void genRacePackets()
    {
        byte[] payload = new byte[2];

        // The first byte is 0xB1 when enabling and 0xB2 when disabling, and the second byte is
        // always 0.
        if(leAudioEnabled)
        {
            payload[0] = (byte) 0xB1;


        }
        else
        {
            payload[0] = (byte) 0xB2;
        }
        payload[1] = 0;

        // Copying through the stream yields a new two-byte array with the same contents as
        // payload.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(payload[0]);
        raw.write(payload[1]);
        byte[] retPacket = raw.toByteArray();

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, retPacket);

        this.cmdQueue.offer(racePacket);
        this.packetMap.put(this.stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int channelID)
    {
        gLogger.d(this.stageName, "resp status: " + status);
        // Reads index 6 with no raceId check; a reply shorter than 7 bytes counts as a failure.
        byte leAudioState = payload.length > 6 ? payload[6] : (byte) -1;

        RacePacket packet = this.packetMap.get(this.stageName);

        // On success, respSuccess and status are set explicitly. Listeners get 1 or 0 from the
        // requested flag, not from the reply.
        if(leAudioState == 0)
        {
            this.respSuccess = true;
            this.status = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            this.gLorvevelMmiListenerMgr.notifyLeAudioState((byte)(leAudioEnabled ? 0x01 : 0x00));
        }
        else
        {
            this.respSuccess = false;
            this.status = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
