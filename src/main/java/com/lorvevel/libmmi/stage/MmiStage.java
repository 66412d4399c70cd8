package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of one MMI command exchange. A subclass fills mCmdPacketQueue and mCmdPacketMap (keyed by
 * TAG) in genRacePackets and judges each reply in parsePayloadAndCheckCompeted; this class hands the
 * packets to the host's scheduler, matches replies (through the relay for the partner) and keeps
 * status and retries for LorvevelMmiMgr.
 */
public abstract class MmiStage implements TxScheduler.ITxScheduledData {
    /**
     * Which side the agent is on, from the last audio-channel reply; the key map stages hand it to
     * KeyActionUtility.
     */
    public static boolean agentIsRight = false;

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    public LorvevelMmiMgr mMmiMgr;
    public String TAG;

    public int mRaceId = 0;
    public byte mRaceRespType = RacePacket.TYPE_RESPONSE;
    /** A second reply type the stage also takes (0: none). */
    public int secondaryReplyCommandId = 0;
    public boolean mIsRelay = false;
    public int mRelayRaceId = 0x0D01;
    public byte mRelayRaceRespType = RacePacket.TYPE_NOTIFICATION;

    public Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    public Map<String, RacePacket> mCmdPacketMap = new LinkedHashMap<>();

    /** The reply's status byte (the inner packet's for a relay); -1 before a reply or if none. */
    public byte mStatusCode = -1;
    /** Set by a stage whose reply is complete although its packet state says otherwise. */
    public boolean mIsCompleted = false;
    public volatile boolean mIsRespSuccess = false;
    /** Set by a stage whose reply only acknowledges the command: it waits on for the answer. */
    public boolean needsRetry = false;
    public boolean mIsRespRequired = true;
    /** The reply's status byte gives the length of the data that follows it. */
    public boolean mIsStatusLength = false;
    public boolean mStopWhenFail = false;
    public boolean custom = false;
    public int mMaxRetryCount = 0;
    public int mRetryCount = 0;
    /** Reply timeout for this stage in ms (0: the manager's). */
    public int mTimeout = 0;
    /** Delay before the first send in ms. */
    public int mDelayMs = 0;
    public int progress = 0;
    public int sequence = 0;
    public boolean keyEventSet = false;
    public int suspendId = 0;
    public TxSchedulePriority mPriority = TxSchedulePriority.High;

    private boolean mIsWaitingResp = false;

    public MmiStage(LorvevelMmiMgr mgr) {
        mMmiMgr = mgr;
        gLorvevelMmiListenerMgr = mgr.gLorvevelMmiListenerMgr;
        TAG = getClass().getSimpleName();
    }

    public void genRacePackets() {
    }

    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
    }

    /**
     * The read-NV-key request (0x0A00) for the key in nvKey[0..1], asking for up to 1000 bytes.
     */
    public final RacePacket genReadNvKeyPacket(byte[] nvKey) {
        mRaceId = 0x0A00;
        mRaceRespType = RacePacket.TYPE_RESPONSE;
        byte[] len = Converter.shortToBytes((short) 1000);
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, new byte[]{nvKey[0], nvKey[1], len[0], len[1]});
    }

    /**
     * Wraps the packet for the partner, addressed to the manager's partner destination.
     */
    public final RacePacket genRelayPacket(RacePacket packet) {
        return new RaceCmdRelayPass(mMmiMgr.getAwsPeerDst(), packet);
    }

    public final void start() {
        genRacePackets();
        if (mTimeout > 0) {
            mMmiMgr.setRespTimeout(mTimeout);
        }
        if (mDelayMs > 0) {
            mMmiMgr.mHandler.postDelayed(this::pollCmdQueue, mDelayMs);
        } else {
            pollCmdQueue();
        }
    }

    /**
     * Offers the stage to the scheduler once per queued packet; the scheduler then pulls the packets
     * through getData.
     */
    public final void pollCmdQueue() {
        for (int i = mCmdPacketQueue.size(); i > 0; i--) {
            mMmiMgr.getHost().sendToScheduler(this);
        }
    }

    @Override
    public final byte[] getData() {
        RacePacket packet = mCmdPacketQueue.poll();
        if (packet == null) {
            return null;
        }
        packet.setPacketStatusEnum(PacketStatusEnum.Sent);
        if (packet.isNeedResp()) {
            mIsWaitingResp = true;
            mMmiMgr.startRspTimer();
        }
        return packet.getRaw();
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelMMI";
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return mPriority;
    }

    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    /**
     * A relay reply is matched on the inner packet's id and type; others on the stage's own.
     */
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        if (mIsRelay) {
            if (raceId != mRaceId || packet.length < 12) {
                return false;
            }
            byte[] inner = RelayRespExtracter.extractRelayRespPacket(packet);
            return RelayRespExtracter.extractRaceId(inner) == mRelayRaceId
                    && RelayRespExtracter.extractRaceType(inner) == mRelayRaceRespType;
        }
        return raceId == mRaceId && (raceType == mRaceRespType
                || (secondaryReplyCommandId != 0 && raceType == (byte) secondaryReplyCommandId));
    }

    /**
     * Hands the reply (for a relay, the inner packet) to the subclass with its status byte. The
     * reply counts as a success when the subclass marked every packet Success or set mIsCompleted;
     * after a mere acknowledgement (needsRetry) the stage waits on.
     */
    public final void handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        if (mIsRelay) {
            packet = RelayRespExtracter.extractRelayRespPacket(packet);
            raceId = RelayRespExtracter.extractRaceId(packet);
            raceType = RelayRespExtracter.extractRaceType(packet);
        }
        // The status byte is [6], or [8] in the replies of 0x0900 and 0x0901.
        int statusAt = (raceId == 0x0900 || raceId == 0x0901) ? 8 : 6;
        mStatusCode = packet.length > statusAt ? packet[statusAt] : (byte) -1;
        mIsWaitingResp = false;
        needsRetry = false;
        parsePayloadAndCheckCompeted(raceId, packet, mStatusCode, raceType);
        mIsWaitingResp = needsRetry;
        mIsRespSuccess = !needsRetry && (mIsCompleted || isCompleted());
        gLogger.d(TAG, "mIsRespSuccess = " + mIsRespSuccess);
    }

    public final boolean isCompleted() {
        if (mCmdPacketMap.isEmpty()) {
            return false;
        }
        for (RacePacket p : mCmdPacketMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    public final boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    /**
     * Sends the packets that have not succeeded again, while retries are left.
     */
    public final boolean doRetry() {
        mRetryCount++;
        if (mRetryCount > mMaxRetryCount) {
            return false;
        }
        mCmdPacketQueue.clear();
        for (RacePacket p : mCmdPacketMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                p.setPacketStatusEnum(PacketStatusEnum.NotSend);
                mCmdPacketQueue.offer(p);
            }
        }
        mMmiMgr.mHandler.post(this::pollCmdQueue);
        return true;
    }

    public final boolean isStopWhenFail() {
        return mStopWhenFail;
    }

    public final String getSimpleName() {
        return TAG;
    }
}
