/*
 * Sends a ping naming a recipient side and counts missing responses in a static counter shared by
 * all instances. Callers raise it with updateCounter, and the first successful reply for a packet
 * resets it to zero. Packets are stored under the fixed TAG key instead of stageName, which this
 * class never sets.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class FotaStage_00_TwsPing extends FotaStage {
    private static final String TAG = "FotaStageTwsPing";
    private byte mRecipient = AgentPartnerEnum.AGENT.getId();
    /**
     * Static, so it is one process-wide count across every ping stage.
     */
    public static AtomicInteger mCounterOfNoResp = new AtomicInteger(0);

    public FotaStage_00_TwsPing(LorvevelRaceOtaMgr otaMgr, byte recipient) {
        super(otaMgr);
        raceId = 7195;
        mRecipient = recipient;
        responseRaceId = 93;
    }

    @Override
    public final void genRacePackets() {
        super.genRacePackets();

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7195);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The payload is two bytes: 0x01 followed by the recipient id.
        output.write(0x01);
        output.write(mRecipient);

        packet.setPayload(output.toByteArray());
        packetQueue.offer(packet);
        packetMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(TAG, "RACE_FOTA_PING resp status: " + status);
        // A non-zero status does nothing, leaving both the counter and the packet as they were.
        if (status == 0) {
            RacePacket packet = packetMap.get(TAG);
            if (packet.getPacketStatusEnum() != PacketStatusEnum.Success) {
                // If packet is already resolved, there's no need to reset counter.
                resetCounter();
                packet.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        }
    }

    /**
     * Increments the no-response counter.
     *
     * @return the updated counter value
     */
    public static int updateCounter() {
        // Atomic, so concurrent callers each get a distinct value; three calls from zero return 1,
        // 2 and 3.
        return mCounterOfNoResp.addAndGet(1);
    }

    public static void resetCounter() {
        mCounterOfNoResp.set(0);
    }
}
