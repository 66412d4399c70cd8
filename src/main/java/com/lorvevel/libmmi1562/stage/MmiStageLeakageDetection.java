/*
 * Builds one leakage-detection command (id 3603, type 93) that turns detection on or off,
 * lengthens the manager's response timeout while it is pending, and turns the reply into a
 * listener notification plus the success fields. genRacePackets must run first: it queues the
 * packet and stores it in mPktMap under mStageName, and parsePayloadAndCheckCompeted reads it back
 * from there to set its final status.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageLeakageDetection extends MmiStage {
    private int TIMEOUT_LEAKAGE_DETECTION = 10000;
    /**
     * type stays 0 unless a caller changes the public field; flag is 0x01 for open and 0x00
     * otherwise, and both are copied into args each time packets are generated.
     */
    public byte flag, type;
    public byte[] args = new byte[2];

    public MmiStageLeakageDetection(LorvevelMmiMgr mgr, boolean open) {
        super(mgr);
        this.mExpectedCmdId = 3603;
        this.mExpectedType = 93;

        this.type = 0;

        if (open) this.flag = (byte) 0x01;
        else this.flag = (byte) 0x00;
    }

    @Override
    public final void genRacePackets() {
        // For open = true with the default type, the argument bytes are {0x00, 0x01}.
        args[0] = this.type;
        args[1] = this.flag;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, this.args);

        // Raises the manager's response timeout to 10 s for this command. Each reply handled
        // below sets it back to TIMEOUT_RACE_CMD_NOT_RSP.
        this.mMgr.setRespTimeout(TIMEOUT_LEAKAGE_DETECTION);
        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int race_type) {
        mLogger.d(this.mStageName, "resp status: " + status);
        RacePacket racePacket = this.mPktMap.get(this.mStageName);
        boolean success = false;

        // A reply with another id or type counts as a failure: the timeout is restored and the
        // packet is marked NotSend.
        if ((cmdId != 3603) || (race_type != 93)) {
            this.mMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 7 of the payload decides the result, and only on 0x00 are bytes 19 and 20
        // forwarded, after a leading 0x01 byte.
        if (payload[7] == (byte) 0x00) {
            success = true;

            byte[] outArgs = new byte[] {
                    (byte) 0x01, // isResultValidFlag
                    payload[19],
                    payload[20]
            };

            this.mListenerMgr.notifyLeakageDetectionStatus(
                    (byte) 0x00, // returnStatus
                    (byte) 0x00,
                    outArgs,
                    null);
        }

        if (success) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            this.mIsRespSuccess = true;
            this.mStatusCode = 0;
            this.mMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
        }
        else {
            this.mMgr.setRespTimeout(LorvevelMmiMgr.TIMEOUT_RACE_CMD_NOT_RSP);
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
    }
}
