package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqListenerMgr;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.MgrPeqData;
import com.lorvevel.libutils.Converter;

/**
 * Base of the PEQ stages: one command, built by buildPacket, sent through the host's scheduler
 * (wrapped into a relay pass to the partner when isRelay), and one reply whose race id and type
 * must be commandId and cmdType (inside the relay answer for relay stages). The reply goes to
 * onPacketReceived, which sets isDone or hasError.
 */
public class PeqStage implements IPeqStage, TxScheduler.ITxScheduledData {
    public static final int RACE_READ_NVKEY = 0x0A00;
    public static final int RACE_WRITE_NVKEY = 0x0A01;
    /** Read length asked for with every NV key query. */
    public static final short QUERY_LENGTH = 1000;

    public String tag;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelPeqMgr peqMgr;
    /** The data shared between the stages of a flow. */
    public MgrPeqData mgr;
    public LorvevelPeqListenerMgr callback;

    public int commandId;
    /** Race type of the expected reply. */
    public byte cmdType = 0x5B;
    public boolean isRelay = false;
    public boolean isDone = false;
    public boolean hasError = false;
    public int retryLimit = 0;
    private int mRetryCount = 0;
    private volatile boolean mIsWaitingResp = false;
    private RacePacket mPacket;

    public PeqStage(LorvevelPeqMgr peqMgr) {
        this.peqMgr = peqMgr;
        this.mgr = peqMgr.gMgrPeqData;
        this.callback = peqMgr.gLorvevelPeqListenerMgr;
        this.tag = getClass().getSimpleName();
    }

    /** The stage's command. */
    public RacePacket buildPacket() {
        return null;
    }

    /**
     * The reply: the whole packet, its status byte (offset 8 for ids 0x0900 and 0x0901, else 6)
     * and its race type. By default status 0 completes the stage and any other fails it.
     */
    public void onPacketReceived(int id, byte[] packet, byte status, int type) {
        if (status == 0) {
            isDone = true;
        } else {
            hasError = true;
        }
    }

    /** Reads an NV key: payload key (2 bytes, low first) and the length to read. */
    public final RacePacket buildQueryPacket(byte[] nvKey) {
        byte[] len = Converter.shortToBytes(QUERY_LENGTH);
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, RACE_READ_NVKEY, new byte[]{nvKey[0], nvKey[1], len[0], len[1]});
    }

    /** Writes an NV key: payload key (2 bytes, low first) then its content. */
    public final RacePacket buildNvkeyPacket(byte[] nvKey, byte[] content) {
        byte[] payload = new byte[2 + content.length];
        payload[0] = nvKey[0];
        payload[1] = nvKey[1];
        System.arraycopy(content, 0, payload, 2, content.length);
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, RACE_WRITE_NVKEY, payload);
    }

    @Override
    public void sendCmd() {
        mPacket = buildPacket();
        if (isRelay) {
            mPacket = new RaceCmdRelayPass(mgr.getAwsPeerDst(), mPacket);
        }
        logger.d(tag, "sendCmd: " + Converter.byte2HexStr(mPacket.getRaw()));
        peqMgr.getHost().sendToScheduler(this);
    }

    @Override
    public final byte[] getData() {
        mIsWaitingResp = true;
        peqMgr.startRspTimer();
        return mPacket.getRaw();
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelPEQ";
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return TxSchedulePriority.High;
    }

    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    public final void handleRespOrInd(int id, byte[] packet, byte type) {
        if (isRelay) {
            if (id != 0x0D01 || type != 0x5D || packet.length < 9) {
                return;
            }
            packet = RelayRespExtracter.extractRelayRespPacket(packet);
            id = RelayRespExtracter.extractRaceId(packet);
            type = RelayRespExtracter.extractRaceType(packet);
        }
        if (id != commandId || type != cmdType) {
            return;
        }
        byte status = (id == 0x0900 || id == 0x0901) ? packet[8] : packet[6];
        onPacketReceived(id, packet, status, type);
    }

    @Override
    public final boolean isCompleted() {
        return isDone;
    }

    @Override
    public final boolean isError() {
        return hasError;
    }

    @Override
    public final boolean doRetry() {
        if (++mRetryCount > retryLimit) {
            return false;
        }
        hasError = false;
        sendCmd();
        return true;
    }

    @Override
    public final String getSimpleName() {
        return tag;
    }
}
