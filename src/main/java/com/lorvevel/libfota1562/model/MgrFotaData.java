/*
 * Holds the state of one firmware update session in a single, lazily created shared instance: the
 * queue of stages with their progress counters, settings and info objects, and data read back from
 * the agent and the partner. Callers reach it only through getInstance and read or write its
 * public fields and accessors directly. Partner version and state setters also copy their decoded
 * strings into dualInfo, so both places stay in step. The same lock guards creation of the
 * instance and of the NV key maps.
 */
package com.lorvevel.libfota1562.model;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class MgrFotaData {
    private static final String TAG = "MgrFotaData";

    private static MgrFotaData gSingletonInstance;
    /**
     * Guards creation of the instance and the first creation of the two NV key maps in
     * addReadNvKeyEvent.
     */
    private static Object gSingletonLock = new Object();

    private MgrFotaData() {}

    /**
     * The first call creates the instance inside the lock, so two threads racing on that call
     * still get one object.
     */
    public static MgrFotaData getInstance() {
        synchronized(gSingletonLock) {
            if(gSingletonInstance == null) {
                gSingletonInstance = new MgrFotaData();
            }
        }
        return gSingletonInstance;
    }

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Public and unsynchronized here, so callers must coordinate any changes to the queue and
     * counters.
     */
    public Queue<ILorvevelFotaStage> mStagesQueue;
    public ILorvevelFotaStage mCurrentStage;
    public int mTotalStageCount;
    public int mCompletedStageCount;

    public int unsetCode = 0xFFFF;
    public int unsetSlot = 0xFFFF;
    public static final int ROM_START_ADDRESS = 0;

    /**
     * Both maps stay null until the first addReadNvKeyEvent call, which creates them together.
     */
    private ConcurrentHashMap<String, byte[]> mPartnerReadNvkeyMap;
    private ConcurrentHashMap<String, byte[]> mAgentReadNvkeyMap;
    private String mClientVersion;
    private String mAgentVersion;

    private Dst mAwsPeerdst;

    public boolean isStopRequested = false;
    private boolean mBackgroundMode = false;

    private String mStrPartnerStateEnum;
    private String mStrAgentStateEnum;

    /**
     * Created once with the instance; getFotaDualSettings hands out this same object rather than a
     * copy.
     */
    public FotaSingleSettings singleSettings = new FotaSingleSettings();

    public FotaDualSettings dualSettings = new FotaDualSettings();
    public FotaDualInfo dualInfo = new FotaDualInfo();
    public FotaSingleInfo singleInfo = new FotaSingleInfo();

    public boolean isUpdateActive = false;
    private int mFotaPartitionStartAddress = 0xFF;

    private byte mAgentFotaStorageType = (byte) 0xFF;
    private boolean mQueryAddressIsUnreasonable = false;

    private byte mAgentAudioChannel = (byte) 0xFF;
    private byte mClientAudioChannel = (byte) 0xFF;

    /**
     * Starts true, so flash operations are allowed until a caller clears this.
     */
    private boolean mIsFlashOperationAllowed = true;
    private boolean mIsNeedToUpdateFileSystem = false;
    private byte[] mPartnerFwInfo;
    private byte[] mPartnerRofsVersion;

    /** The partner's relay destination, from the available destinations. */
    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerdst = dst;
    }

    public final Dst getAwsPeerDst() {
        return mAwsPeerdst;
    }

    public final FotaDualSettings getFotaDualSettings() {
        return dualSettings;
    }

    public final void setFlashOperationAllowed(boolean allowed) {
        mIsFlashOperationAllowed = allowed;
    }

    public final boolean isFlashOperationAllowed() {
        return mIsFlashOperationAllowed;
    }

    public final void setNeedToUpdateFileSystem(boolean need) {
        mIsNeedToUpdateFileSystem = need;
    }

    public final boolean isNeedToUpdateFileSystem() {
        return mIsNeedToUpdateFileSystem;
    }

    public final void setPartnerAudioChannel(byte audioChannel) {
        mClientAudioChannel = audioChannel;
    }

    public final byte getPartnerAudioChannel() {
        return mClientAudioChannel;
    }

    /** Keeps the answer of an NV key read, the agent's or the partner's. */
    public final void addReadNvKeyEvent(String nvKey, byte[] packet, boolean isAgent) {
        // Checking only the agent map is enough because both maps are always created together
        // under this lock.
        synchronized (gSingletonLock) {
            if (mAgentReadNvkeyMap == null) {
                mAgentReadNvkeyMap = new ConcurrentHashMap<>();
                mPartnerReadNvkeyMap = new ConcurrentHashMap<>();
            }
        }
        (isAgent ? mAgentReadNvkeyMap : mPartnerReadNvkeyMap).put(nvKey, packet);
    }

    public final void setPartnerFwInfo(byte[] fwInfo) {
        mPartnerFwInfo = fwInfo;
    }

    public final byte[] getPartnerFwInfo() {
        return mPartnerFwInfo;
    }

    public final void setPartnerRofsVersion(byte[] rofsVersion) {
        mPartnerRofsVersion = rofsVersion;
    }

    public final byte[] getPartnerRofsVersion() {
        return mPartnerRofsVersion;
    }

    public final void setPartnerVersion(byte[] version) {
        // Each byte is read as US-ASCII, and any byte above 0x7F becomes a replacement character.
        mClientVersion = new String(version, java.nio.charset.StandardCharsets.US_ASCII);
        dualInfo.partnerVersion = mClientVersion;
    }

    /** The two state bytes, low first; kept as "high low" in hex, e.g. "03 11". */
    public final void setClientFotaState(byte[] state) {
        mStrPartnerStateEnum = stateString(state);
        dualInfo.partnerFotaState = mStrPartnerStateEnum;
    }

    public final String getClientFotaState() {
        return mStrPartnerStateEnum;
    }

    public static String stateString(byte[] state) {
        // Needs at least two bytes, or an ArrayIndexOutOfBoundsException is thrown, and any bytes
        // after the second are ignored. Masking with 0xFF stops sign extension, so {0x80, 0x00}
        // gives "00 80" rather than a string containing FFFFFF80.
        return String.format("%02X %02X", state[1] & 0xFF, state[0] & 0xFF);
    }
}
