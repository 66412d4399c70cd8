/*
 * Sends a ping to one recipient and completes on the first zero-status reply. A static counter
 * shared by every instance counts pings left without a reply. A successful reply resets it, and
 * callers advance it with updateCounter.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class FotaStageTwsPing extends FotaStage {

    private byte mRecipient;

    public FotaStageTwsPing(ILorvevelFotaMgr fotaMgr, byte target) {
        super(fotaMgr);
        // The packet is built by hand with the same value, so raceId is fixed in the constructor
        // instead of being read back from a command class.
        raceId = 7195;

        mRecipient = target;
        expectedRaceType = 93;
        stageName = "FotaStageTwsPing";
    }

    /**
     * Static, so every ping stage shares one count. For example, two updateCounter calls from 0
     * return 1, then 2.
     */
    public static AtomicInteger mCounterOfNoResp = new AtomicInteger(0);
    public static void resetCounter(){
        mCounterOfNoResp.set(0);
    }
    public static int updateCounter(){
        return mCounterOfNoResp.addAndGet(1);
    }

    @Override
    public final void genRacePackets() {
        super.genRacePackets();
        RacePacket packet =
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7195);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The two-byte payload is the constant 1 followed by the recipient byte from the
        // constructor.
        byteStream.write(1);
        byteStream.write(mRecipient);
        packet.setPayload(byteStream.toByteArray());

        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // A nonzero status only returns false. It sets no error and leaves the no-reply counter as
        // it is.
        if(status != 0){
            return false;
        }
        // Any zero-status reply clears the counter, even a duplicate that returns false below.
        resetCounter();

        RacePacket packet = packetMap.get(stageName);
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        return true;
    }
}
