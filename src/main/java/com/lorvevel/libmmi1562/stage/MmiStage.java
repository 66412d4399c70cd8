/*
 * Runs one device command exchange as a stage handed to the link's transmit scheduler. start()
 * asks the subclass's genRacePackets() to fill mCmdPacketQueue and mPktMap, then asks the
 * scheduler to pull data. Each getData() call removes one packet and, if that packet needs a
 * reply, starts the manager's response timer. Replies pass through isExpectedResp() and
 * handleResp(), which pulls a status byte and hands the reply to the subclass's
 * parsePayloadAndCheckCompeted(). isCompleted() reads the packet states in mPktMap, and
 * isRetryUpToLimit() with doRetry() rebuild and resend the queue from packets not yet Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MmiStage implements ILorvevelMmiStage, TxScheduler.ITxScheduledData {
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();

    /**
     * Milliseconds pollCmdQueue() sleeps before asking the scheduler for a send; at 0 the sleep is
     * skipped.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * Number of scheduler requests prePoolCmdQueue() makes when two or more packets are queued.
     */
    private static int PRE_POLL_SIZE = 4;       //4

    public String mStageName = "MmiStage";
    /**
     * Static, so one value is shared by every stage; MmiStageGetAudioChannel writes it from its
     * reply.
     */
    public static boolean agentIsRight = false;
    public LorvevelMmiMgr mMgr;
    public LorvevelMmiListenerMgr mListenerMgr;

    private boolean mIsStopped = false;
    /**
     * handleResp() resets this to false and sets it again from mStatusCode after the subclass
     * parse, so a value a subclass writes here while parsing is overwritten.
     */
    public volatile boolean mIsRespSuccess;
    public boolean mHasError = false;
    public boolean mStopWhenFail = false;
    //Race
    public byte mStatusCode = -1;
    /**
     * Outer reply id and type that handleResp() and isExpectedResp() match against; subclasses set
     * them in their constructors.
     */
    public int mExpectedCmdId = 0x0000;
    public byte mExpectedType = (byte) 0x5B;

    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    public String mErrorReason = "Unknown";

    /**
     * Compared with mRetryCount after doRetry() has incremented it, so with 0 the first call
     * already returns false.
     */
    public int mMaxRetryCount = 0;      // 0 is not auto retry
    public int mRetryCount = 0;

    /**
     * Drained one packet per getData(); mPktMap keeps each packet under a key so completion and
     * retry can still inspect it after it leaves the queue.
     */
    public Queue<RacePacket> mCmdPacketQueue;
    public Map<String, RacePacket> mPktMap;
    private boolean mIsWaitingResp = false;

    public TxSchedulePriority mTaskPriority = TxSchedulePriority.High;
    public boolean mRelayMode = false;
    public int mRelayRaceId = 0x0D01;
    public byte mRelayRaceType = (byte) 0x5D;

    public MmiStage(LorvevelMmiMgr mgrMmi) {
        mListenerMgr = mgrMmi.gLorvevelMmiListenerMgr;
        mMgr = mgrMmi;
        mCmdPacketQueue  = new ConcurrentLinkedQueue<>();
        mPktMap = new LinkedHashMap<>();
        mExpectedType = (byte) 0x5B;
        // The mPktMap key in the subclasses shown; a subclass that renames the stage must do so
        // before genRacePackets() runs.
        mStageName = this.getClass().getSimpleName();           //subclass name
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    /**
     * Subclasses add their packets to mCmdPacketQueue and mPktMap here; start() and doRetry() call
     * it.
     */
    public void genRacePackets() {}  //need override

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    /**
     * Prepare data which send to device.
     */
    @Override
    public final byte[] getData() {
        mLogger.d(mStageName, "getData()");
        //put mCmdPacketQueue data to packet.getRaw()
        RacePacket packet = mCmdPacketQueue.poll();
        if (packet != null) {
            // Only packets that need a reply mark the stage as waiting and start the manager's
            // response timer.
            if (packet.isNeedResp()) {
                mIsWaitingResp = true;
                mMgr.startRspTimer();
            }
            return packet.getRaw();
        } else {
            mLogger.d(mStageName, "getData(): cmd is null");
            return null;
        }
    }

    @Override
    public final String getErrorReason() {
        return mErrorReason;
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelMMI";
    }


    @Override
    public final TxSchedulePriority getPriority() {
        return mTaskPriority;
    }

    @Override
    public final byte getRespType() {
        return mExpectedType;
    }

    @Override
    public final String getSimpleName() {
        return mStageName;
    }

    @Override
    public final byte getStatus() {
        return mStatusCode;
    }

    @Override
    public final int getTotalTaskCount() {
        return mInitQueueSize;
    }

    /**
     * Also switches the expected reply to id 0x0A00 and type 0x5B. Only rw[0] and rw[1] are read,
     * so rw needs at least two bytes.
     */
    public final RacePacket buildRequest(byte[] rw) {
        mExpectedCmdId = 0x0A00;
        mExpectedType = (byte) 0x5B;   //	RACE_TYPE_CMD_RESPONSE                  0x5B

        RacePacket agentPkt = new RacePacket((byte) 0x00, (byte) 0x5A, mExpectedCmdId);
        int validCmd = 0x03E8;
        // Four-byte payload: the two given bytes, then 0x03E8 split into two bytes by
        // Converter.shortToBytes.
        byte[] payload = new byte[]{rw[0], rw[1], Converter.shortToBytes((short) validCmd)[0], Converter.shortToBytes((short) validCmd)[1]};

        agentPkt.setPayload(payload);
        return agentPkt;
    }
    @Override
    public final boolean doRetry() {
        mLogger.d(mStageName, "doRetry()");
        // Counting before the check makes mMaxRetryCount the number of retries allowed: with 2,
        // the first two calls see 1 and 2 and retry, and the third sees 3 and returns false.
        mRetryCount += 1;
        if (mRetryCount <= mMaxRetryCount) {
            // Packets are regenerated only when nothing is queued; the subclasses then store the
            // new packet under the same mPktMap key, replacing the old one.
            if (isCmdQueueEmpty()) {
                //Do some preparation
                genRacePackets();   //call subclass
            }

            mLogger.d(mStageName, "start to retry");
            mMgr.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
            return true;
        }
        return false;
    }
    @Override
    public final void handleResp(int cmdId, byte[] response, int respType) {
        mLogger.d(mStageName, "Rx packet: " + Converter.byte2HexStr(response));
        // A reply with another id or type is ignored and leaves all stage state unchanged.
        if (cmdId == mExpectedCmdId && respType == mExpectedType) {
            mIsRespSuccess = false;

            if (mRelayMode) {
                // The inner packet's type and id replace the outer ones, so the subclass parse
                // sees the inner values.
                byte[] relayResp = RelayRespExtracter.extractRelayRespPacket(response);
                respType = RelayRespExtracter.extractRaceType(relayResp);
                cmdId = RelayRespExtracter.extractRaceId(relayResp);

                if (respType != mRelayRaceType || cmdId != mRelayRaceId) {
                    return;
                }

                // The length test is made on the outer reply; shorter replies get status -1.
                if (response.length > 14) {
                    mStatusCode = RelayRespExtracter.extractStatus(relayResp);
                } else {
                    mStatusCode = (byte) -1;
                }

                response = relayResp;

            } else {
                // Direct replies carry the status at index 6; a reply of 6 bytes or fewer gets -1
                // and counts as a failure.
                if (response.length > 6) {
                    mStatusCode = response[6];
                } else {
                    mStatusCode  = (byte) -1;
                }
            }

            // The subclass may rewrite mStatusCode here: setting 0 forces success and -1 forces
            // failure in the check below.
            parsePayloadAndCheckCompeted(cmdId, response, mStatusCode, respType);

            if (mStatusCode == 0) {     //should checked by subclass
                mIsRespSuccess = true;
                mCompletedTaskCount += 1;
            } else {
                mIsRespSuccess = false;
            }

            mLogger.d(mStageName, "mStatusCode =" + mStatusCode);
            mLogger.d(mStageName, "mIsRespSuccess =" + mIsRespSuccess);
        }
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public final boolean isCompleted() {
        // True only when every packet in mPktMap is Success; an empty map also gives true.
        for (RacePacket p : mPktMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isErrorOccurred() {
        return mHasError;
    }

    @Override
    public boolean isExpectedResp(int cmdId, int respType, byte[] response) {
        if (mRelayMode) {
            if (response.length < 9) {
                return false;
            }

            response = RelayRespExtracter.extractRelayRespPacket(response);
            int reqType = RelayRespExtracter.extractRaceType(response);
            cmdId = RelayRespExtracter.extractRaceId(response);

            if (reqType == mRelayRaceType && cmdId == mRelayRaceId) {
                return true;
            }

            return false;
        }
        if (respType == mExpectedType && cmdId == mExpectedCmdId) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        // Rebuilds the queue from mPktMap in insertion order, skipping packets already Success.
        mCmdPacketQueue.clear();
        for (RacePacket p : mPktMap.values()) {
            //1. if retryCOunt reach upper limit, fail directly.
            if (p.isRetryUpperLimit()) {
                // Returns at the first packet at its limit, leaving any packets re-queued before
                // it in the queue.
                mLogger.d(mStageName, "retry reach upper limit: " + p.toHexString());
                return true;
            }
            //2. if the packet has not finished, refill the cmd queue
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                mLogger.d(mStageName, "refill the cmd to CmdQueue: " + p.toHexString());
                // Only Sent or Error packets count a retry. The subclasses shown set failed
                // packets to NotSend, so those are re-queued without raising their counter.
                if (p.getPacketStatusEnum() == PacketStatusEnum.Sent || p.getPacketStatusEnum() == PacketStatusEnum.Error) {
                    p.increaseRetryCounter();
                    p.setPacketStatusEnum(PacketStatusEnum.NotSend);
                }
                mCmdPacketQueue.offer(p);
            }
        }
        return false;
    }

    @Override
    public final boolean isStopWhenFail() {
        return mStopWhenFail;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    public void parsePayloadAndCheckCompeted(int cmdId, byte[] response, byte statusCode, int respType) {}   //need override

    private void poolCmdToSend() {
        this.mMgr.getHost().sendToScheduler(this);
    }
    @Override
    public final void pollCmdQueue() {
        mLogger.d(mStageName, " pollCmdQueue mCmdPacketQueue.size() = " + mCmdPacketQueue.size());
        // Makes one scheduler request, and only when something is queued.
        if (mCmdPacketQueue.size() != 0) {
            if (DELAY_POLL_TIME > 0 ) {
                try {
                    Thread.sleep(DELAY_POLL_TIME);
                } catch (Exception e) {
                    mLogger.e(e);
                }
            }
            poolCmdToSend();
        }
    }

    @Override
    public final void prePoolCmdQueue() {
        if (mCmdPacketQueue.size() != 0) {
            // With two or more packets queued, PRE_POLL_SIZE requests are made however many
            // packets there are; with 2 packets that is 4 requests, and the last two getData()
            // calls return null. A single packet gets one request.
            if (mCmdPacketQueue.size() >= 2) {
                mLogger.d(mStageName, " PrePollSize = " + getPrePollSize());
                for (int i = 0; i < getPrePollSize(); i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    @Override
    public final void start() {
        if (mIsStopped) {
            return;
        }

        //1. trigger subclass to gen race pkt queue
        genRacePackets();
        //2. initialize the packetQueue
        mInitQueueSize = mCmdPacketQueue.size();
        mLogger.d(mStageName, "mInitQueueSize: " + mInitQueueSize);
        //3.start send command
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        // Clears pending packets and sets the flag that makes start() return early; packets in
        // mPktMap keep their states.
        if (mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }
        mIsStopped = true;
    }

    /**
     * Wraps the command in a RaceCmdRelayPass addressed to the manager's getAwsPeerDst() value.
     */
    public final RacePacket wrapInRelay(RacePacket oriCmd) {
        return new RaceCmdRelayPass(mMgr.getAwsPeerDst(), oriCmd);
    }
}
