/*
 * Runs firmware-over-the-air updates for one device or a TWS pair on top of Lorvevel1562FotaMgr.
 * The device states passed to handleQueriedStates3 (single mode) or handleTwsQueriedStates3 (dual
 * mode) are mapped to an action. That action goes to handleSingleAction or handleDualAction, which
 * record it and, one second later on the handler, start a transfer with the stored image or
 * file-system paths. The acting actions, the three paths and the shared FotaStage.gIsDoingCommit
 * flag are the state that fotaListener.notifyCompleted reads to choose between reporting a reboot
 * or a user cancel, and that it then clears. Callers set paths with setFilePath, call start, and
 * later call startCommitProcess; reportStageProgress and computeStartPortion turn per-stage counts
 * into an overall percentage.
 */
package com.lorvevel.libfota1562;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.util.HashMap;

public class LorvevelFotaMgrEx1562 extends Lorvevel1562FotaMgr {

    /**
     * Action being run in single mode; UNKNOWN means none. notifyCompleted, reportStageProgress
     * and the 65535 query branch all branch on it.
     */
    private FotaSingleActionEnum mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
    /**
     * Left image path, read only in dual mode. It is cleared when a commit starts, when a
     * file-system restore is scheduled and when the update completes or is cancelled.
     */
    private String mLeftFilePath;
    /**
     * File-system image path. It is used as the transfer file only when the right image path is
     * null, which is the case after startCommitProcess has cleared the image paths.
     */
    private String mFileSystemPath;

    /**
     * Action being run in dual mode; UNKNOWN means none.
     */
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;

    private final static String TAG = "AirohaFotaMgrEx1562";
    /**
     * Listeners of the callers of this class. fotaListener forwards base callbacks here, and
     * close() clears them.
     */
    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr = new LorvevelFotaExListenerMgr();
    /**
     * Right image path. In single mode it holds the only image, because the two-argument
     * setFilePath stores it here.
     */
    private String mRightFilePath;
    /**
     * Set by the second constructor, by startInternal or by setLinkParam. startInternal reads the
     * address and the link type from it.
     */
    private LinkParam mLinkParam;

    // constructor
    public LorvevelFotaMgrEx1562(Context context, Handler handler) {
        super(context, handler);
        mLogger.d(TAG, "LorvevelFotaMgrEx constructor");
        // The context constructor creates its own linker, while the other constructor takes one
        // from the caller.
        mLorvevelLinker = new LorvevelLinker(mContext, mHandler);
        // Registers fotaListener with the base under TAG so that base callbacks reach the inner
        // listener below; both constructors do this.
        addListener(TAG, fotaListener);
    }

    public LorvevelFotaMgrEx1562(String bdAddress, LorvevelLinker linker, LinkParam linkParam, Handler handler) {
        super(bdAddress, linker, handler);
        mLinkParam = linkParam;
        addListener(TAG, fotaListener);
    }

    /**
     * These accessors take the instance explicitly because the anonymous runnables and
     * fotaListener call them with LorvevelFotaMgrEx1562.this. Each setter returns the value it
     * just stored.
     */
    private FotaSingleActionEnum getActingSingleAction(LorvevelFotaMgrEx1562 obj) {
        return obj.mActingSingleAction;
    }

    private FotaSingleActionEnum setActingSingleAction(LorvevelFotaMgrEx1562 obj, FotaSingleActionEnum action) {
        obj.mActingSingleAction = action;
        return obj.mActingSingleAction;
    }

    private String getLeftFilePath(LorvevelFotaMgrEx1562 obj) {
        return obj.mLeftFilePath;
    }

    private String setLeftFilePath(LorvevelFotaMgrEx1562 obj, String path) {
        obj.mLeftFilePath = path;
        return obj.mLeftFilePath;
    }

    private String getFileSystemPath(LorvevelFotaMgrEx1562 obj) {
        return obj.mFileSystemPath;
    }

    private String setFileSystemPath(LorvevelFotaMgrEx1562 obj, String path) {
        obj.mFileSystemPath = path;
        return obj.mFileSystemPath;
    }

    private FotaDualActionEnum getActingDualAction(LorvevelFotaMgrEx1562 obj) {
        return obj.mActingDualAction;
    }

    private FotaDualActionEnum setActingDualAction(LorvevelFotaMgrEx1562 obj, FotaDualActionEnum action) {
        obj.mActingDualAction = action;
        return obj.mActingDualAction;
    }

    private LorvevelFotaExListenerMgr getFotaExListenerMgr(LorvevelFotaMgrEx1562 obj) {
        return obj.gLorvevelFotaExListenerMgr;
    }

    private String getRightFilePath(LorvevelFotaMgrEx1562 obj) {
        return obj.mRightFilePath;
    }

    private String setRightFilePath(LorvevelFotaMgrEx1562 obj, String path) {
        obj.mRightFilePath = path;
        return obj.mRightFilePath;
    }

    /**
     * Start percentage and span of the progress range that one stage covers. A start of -1 tells
     * reportStageProgress to report nothing.
     */
    public class StartPortion {
        public int start;
        public int span;

        public StartPortion(int start, int span) {
            this.start = start;
            this.span = span;
        }
    }

    /**
     * Records a dual-mode action and schedules it. FotaComplete and a commit that is still waiting
     * for the user are filtered out first. The delayed runnable starts only StartFota or a
     * file-system restore.
     */
    public final void handleDualAction(FotaDualActionEnum action) {
        mLogger.d(TAG, "notifyDualAction");
        mLogger.d(TAG,"actionEnum= "+action);
        mLogger.d(TAG, "mActingDualAction= "+mActingDualAction);
        mLogger.d(TAG, "gIsDoingCommit= "+FotaStage.gIsDoingCommit);

        // FotaComplete is only recorded, not run. notifyCompleted later sees this value, reports
        // the reboot and clears the state.
        if (FotaDualActionEnum.FotaComplete == action) {
            mActingDualAction = action;
            mLogger.d(TAG, "wait for reset FOTA state");
            return;
        }

        // While a user commit is awaited, a TwsCommit from a state query is ignored and the acting
        // action keeps its previous value.
        if ((FotaDualActionEnum.TwsCommit == action) && isWaitingUserCommit()) {
            mLogger.d(TAG, "wait for user trigger commit");
            return;
        }

        mActingDualAction = action;

        mLogger.d(TAG, "mIsFlashOperationAllowed= "+mIsFlashOperationAllowed);

        // The action is already stored at this point, so a refused flash operation leaves it in
        // mActingDualAction while INTERRUPTED is reported and nothing is scheduled.
        if (!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        // Copied into the parameters before scheduling; the runnable may overwrite it with
        // StartFota.
        mDualFotaParam.actionEnum = mActingDualAction;

        // run the dual action after a 1 second delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The captured action is tested for StartFota, but the restore check reads the
                // acting action at run time, so a call made within the one-second delay can change
                // the outcome. Any other action does nothing here.
                if (FotaDualActionEnum.StartFota == action || FotaDualActionEnum.RestoreNewFileSystem == getActingDualAction(LorvevelFotaMgrEx1562.this)) {
                    String filePath_R;
                    String filePath_L;

                    mLogger.d(TAG, "mIsAgentRightSide = "+mIsAgentRightSide);
                    mLogger.d(TAG, "mActingDualAction = "+getActingDualAction(LorvevelFotaMgrEx1562.this));

                    // The file-system path feeds both sides only for a restore with no right image
                    // path. Example: after startCommitProcess nulls the image paths and a query in
                    // state 802 requests RestoreNewFileSystem, both arguments become
                    // mFileSystemPath.
                    if (getRightFilePath(LorvevelFotaMgrEx1562.this) == null && FotaDualActionEnum.RestoreNewFileSystem == getActingDualAction(LorvevelFotaMgrEx1562.this)) {
                        filePath_R = getFileSystemPath(LorvevelFotaMgrEx1562.this);
                        filePath_L = getFileSystemPath(LorvevelFotaMgrEx1562.this);
                        setLeftFilePath(LorvevelFotaMgrEx1562.this, null);
                    } else {
                        // Otherwise the action and the parameters are forced to StartFota, so a
                        // restore requested while a right image path is still set runs as an image
                        // transfer.
                        setActingDualAction(LorvevelFotaMgrEx1562.this, FotaDualActionEnum.StartFota);
                        LorvevelFotaMgrEx1562.this.mDualFotaParam.actionEnum = getActingDualAction(LorvevelFotaMgrEx1562.this);
                        filePath_R = getRightFilePath(LorvevelFotaMgrEx1562.this);
                        filePath_L = getLeftFilePath(LorvevelFotaMgrEx1562.this);
                    }

                    mLogger.d(TAG, "filePath_R = "+filePath_R);
                    mLogger.d(TAG, "filePath_L = "+filePath_L);

                    // Both paths must be non-null. The single-image setFilePath leaves the left
                    // path null, so in dual mode a StartFota then falls to the else branch.
                    if (filePath_R != null && filePath_L != null) { //dual FOTA
                        // Clears the commit flag before a new transfer, so that the null-path
                        // branch below does not treat this run as a finishing commit.
                        FotaStage.gIsDoingCommit = false;

                        // startDualFota takes the agent's file first: the right file when the
                        // agent is on the right side, otherwise the left.
                        if (LorvevelFotaMgrEx1562.this.mIsAgentRightSide) {
                            startDualFota(filePath_R, filePath_L, LorvevelFotaMgrEx1562.this.mDualFotaParam);
                        } else {
                            startDualFota(filePath_L, filePath_R, LorvevelFotaMgrEx1562.this.mDualFotaParam);
                        }

                    } else { // Error: file path is null
                        mLogger.d(TAG, "Error: FilePath is null");

                        // A null path during a restore with the commit flag set is handled as the
                        // end of the update: the action returns to UNKNOWN, the flag is cleared
                        // and a reboot is reported. In any other case it is only logged.
                        if (FotaDualActionEnum.RestoreNewFileSystem == getActingDualAction(LorvevelFotaMgrEx1562.this) && FotaStage.gIsDoingCommit) {
                            setActingDualAction(LorvevelFotaMgrEx1562.this, FotaDualActionEnum.UNKNOWN);
                            FotaStage.gIsDoingCommit = false;
                            getFotaExListenerMgr(LorvevelFotaMgrEx1562.this).notifyDeviceRebooted();
                            mLogger.d(TAG, "mActingDualAction= "+getActingDualAction(LorvevelFotaMgrEx1562.this));
                        }
                    }
                }
            }
        }, 1000L);
    }


    /**
     * Single-mode counterpart of handleDualAction, with the same filters, using Commit and
     * mSingleFotaParam.
     */
    public final void handleSingleAction(FotaSingleActionEnum actionEnum) {
        mLogger.d(TAG,"actionEnum= "+actionEnum);
        mLogger.d(TAG, "mActingSingleAction= "+mActingSingleAction);

        if (FotaSingleActionEnum.FotaComplete == actionEnum) {
            mActingSingleAction = actionEnum;
            mLogger.d(TAG, "wait for reset FOTA state");
            return;
        }

        if ((FotaSingleActionEnum.Commit == actionEnum) && isWaitingUserCommit()) {
            mLogger.d(TAG, "wait for user trigger commit");
            return;
        }

        mActingSingleAction = actionEnum;

        mLogger.d(TAG, "mIsFlashOperationAllowed= "+mIsFlashOperationAllowed);

        if (!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        mSingleFotaParam.actionEnum = mActingSingleAction;

        // run the single action after a 1 second delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String filePath;
                // Unlike the dual runnable, every scheduled action reaches this test. Any action
                // except a restore with no right image path is rewritten to StartFota and uses the
                // right image path.
                if (getRightFilePath(LorvevelFotaMgrEx1562.this) == null && FotaSingleActionEnum.RestoreNewFileSystem == getActingSingleAction(LorvevelFotaMgrEx1562.this)) {
                    filePath = getFileSystemPath(LorvevelFotaMgrEx1562.this);
                    setLeftFilePath(LorvevelFotaMgrEx1562.this, null);
                } else {
                    setActingSingleAction(LorvevelFotaMgrEx1562.this, FotaSingleActionEnum.StartFota);
                    LorvevelFotaMgrEx1562.this.mSingleFotaParam.actionEnum = getActingSingleAction(LorvevelFotaMgrEx1562.this);
                    filePath = getRightFilePath(LorvevelFotaMgrEx1562.this);
                }

                // A null path, for example a Commit reaching here after the image paths were
                // cleared, is only logged. Otherwise the transfer targets the agent role.
                if (filePath != null) {
                    //single FOTA
                    startSingleFota(filePath, LorvevelFotaMgrEx1562.this.mSingleFotaParam, AgentPartnerEnum.AGENT.getId());
                } else {
                    mLogger.d(TAG, "FOTA file path is null!");
                }
            }
        }, 1000L);
    }

    /**
     * Translates base callbacks into notifications for external listeners; only the callbacks
     * below with bodies have any effect.
     */
    public Lorvevel1562FotaListener fotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo devInfo) {
            boolean agentIsRightSide;
            // A channel setting of 2 is reported as the agent being on the right side; every other
            // value is reported as left.
            if (devInfo.agentAudioChannelSetting == 2) {
                agentIsRightSide = true;
            } else {
                agentIsRightSide = false;
            }
            gLorvevelFotaExListenerMgr.notifyAgentChannelReceived(agentIsRightSide);
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo devInfo) {
            boolean agentIsRightSide;
            if (devInfo.agentAudioChannelSetting == 2) {
                agentIsRightSide = true;
            } else {
                agentIsRightSide = false;
            }
            gLorvevelFotaExListenerMgr.notifyAgentChannelReceived(agentIsRightSide);
        }

        // Ignored. In this class, dual actions come only from handleTwsQueriedStates3 and
        // startCommitProcess.
        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum actionEnum) {
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum actionEnum) {
            // RestoreNewFileSystem is already run directly by handleQueriedStates3.
            if (FotaSingleActionEnum.RestoreNewFileSystem != actionEnum) {
                // Every other action passes through handleSingleAction's filters: FotaComplete is
                // only recorded, and Commit is dropped while a user commit is awaited.
                handleSingleAction(actionEnum);
            }
        }

        @Override
        public void notifyError(int updateTransport, int errorReason, String errorStr) {
            // Only the transport and the reason code are forwarded; the error string is dropped.
            gLorvevelFotaExListenerMgr.notifyFailed(updateTransport, errorReason);
        }

        @Override
        public void notifyCompleted(String msg) {

            mLogger.d(TAG, "mActingSingleAction= "+getActingSingleAction(LorvevelFotaMgrEx1562.this));
            mLogger.d(TAG, "mActingDualAction= "+getActingDualAction(LorvevelFotaMgrEx1562.this));

                // Dual completion is checked first, then single completion, then a cancel in
                // either mode. Any other acting action makes this callback do nothing. Both
                // completion branches clear the paths, the running flag and the commit flag, and
                // report a reboot.
                if (FotaDualActionEnum.FotaComplete == getActingDualAction(LorvevelFotaMgrEx1562.this)) {
                    gIsFotaRunning = false;
                    setRightFilePath(LorvevelFotaMgrEx1562.this, null);
                    setLeftFilePath(LorvevelFotaMgrEx1562.this, null);
                    setFileSystemPath(LorvevelFotaMgrEx1562.this, null);
                    FotaStage.gIsDoingCommit = false;
                    setActingDualAction(LorvevelFotaMgrEx1562.this, FotaDualActionEnum.UNKNOWN);
                    getFotaExListenerMgr(LorvevelFotaMgrEx1562.this).notifyDeviceRebooted();
                    mLogger.d(TAG, "mActingDualAction= "+getActingDualAction(LorvevelFotaMgrEx1562.this));
                } else if (FotaSingleActionEnum.FotaComplete == getActingSingleAction(LorvevelFotaMgrEx1562.this)) {
                    gIsFotaRunning = false;
                    setRightFilePath(LorvevelFotaMgrEx1562.this, null);
                    setLeftFilePath(LorvevelFotaMgrEx1562.this, null);
                    setFileSystemPath(LorvevelFotaMgrEx1562.this, null);
                    FotaStage.gIsDoingCommit = false;
                    setActingSingleAction(LorvevelFotaMgrEx1562.this, FotaSingleActionEnum.UNKNOWN);
                    getFotaExListenerMgr(LorvevelFotaMgrEx1562.this).notifyDeviceRebooted();
                    mLogger.d(TAG, "mActingSingleAction= " + getActingSingleAction(LorvevelFotaMgrEx1562.this));
                } else if ((FotaSingleActionEnum.Cancel == getActingSingleAction(LorvevelFotaMgrEx1562.this)) || (FotaDualActionEnum.Cancel == getActingDualAction(LorvevelFotaMgrEx1562.this))) {
                    gIsFotaRunning = false;
                    setRightFilePath(LorvevelFotaMgrEx1562.this, null);
                    setLeftFilePath(LorvevelFotaMgrEx1562.this, null);
                    setFileSystemPath(LorvevelFotaMgrEx1562.this, null);
                    setActingSingleAction(LorvevelFotaMgrEx1562.this, FotaSingleActionEnum.UNKNOWN);
                    setActingDualAction(LorvevelFotaMgrEx1562.this, FotaDualActionEnum.UNKNOWN);
                    getFotaExListenerMgr(LorvevelFotaMgrEx1562.this).notifyError(FotaErrorEnum.USER_CANCELLED);
                }

        }

        @Override
        public void notifyInterrupted(String msg) {
            // The message text is dropped; callers only get INTERRUPTED.
            getFotaExListenerMgr(LorvevelFotaMgrEx1562.this).notifyError(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void onProgressUpdated(String tag, int trasport, int progress, int sec, int data) {

        }

        @Override
        public void notifyStatus(String msg) {
            return;
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) {
            return;
        }

        @Override
        public void onFileSystemTypeReceived(boolean isCrc_AES256_FileSystem) {
            return;
        }

        @Override
        public void onBatteryStatusReceived(byte role, int BatteryLevel) {
            return;
        }
    };

    public final void addLorvevelFotaListener(String keyCode, LorvevelFotaExListener1562 listener) {
        gLorvevelFotaExListenerMgr.addListener(keyCode, listener);
    }
    public final void removeLorvevelFotaListener(String keyCode) {
        gLorvevelFotaExListenerMgr.removeListener(keyCode);
    }

    public final void start(LinkParam link, int batteryThrd, boolean agentAsRightSide, boolean isMp, boolean keepClkPPM) {
        // Fixed maximum request size passed on to startInternal.
        int maxTransferOneRequestSize = 2048;
        startInternal(link, batteryThrd, agentAsRightSide, isMp, keepClkPPM, maxTransferOneRequestSize);

    }

    /**
     * Prepares a fresh run and then starts the flow at once or after connecting. isMp selects dual
     * mode through mIsTws, and one battery threshold is applied to both parameter sets.
     */
    public final void startInternal(LinkParam link, int batteryThrd, boolean agentAsRightSide, boolean isMp, boolean keepClkPPM, int maxTransferOneRequestSize) {
        mLogger.d(TAG, "start()");
        mLinkParam = link;
        mBdAddr = mLinkParam.getLinkAddress();
        mIsTws = isMp;
        setBackgroundMode(agentAsRightSide);
        mDualFotaParam.batteryThreshold = batteryThrd;
        mSingleFotaParam.batteryThreshold = batteryThrd;

        // Clears actions left from a previous run so that the idle checks for state 65535 start
        // from UNKNOWN.
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

        resetFotaState();
        // While this flag is set, the first query in state 529, 546, 785 or 802 starts an action
        // and clears the flag. Later queries in those states report the transfer as completed
        // instead.
        gIsFirstQueryAfterStart = true;
        gIsFotaRunning = true;

        // When the address is already connected, the flow starts immediately. Otherwise an SPP or
        // GATT connection is requested; link types other than those two open no connection here.
        if (mLorvevelLinker.isConnected(mBdAddr)) {
            startFotaFlow();

        } else {
            HashMap<String, HostStateListener> param = new HashMap<>();
            param.put(TAG, mHostStateListener);
            switch (mLinkParam.getLinkType()) {
                case SPP:
                    mHost = mLorvevelLinker.connect((SppLinkParam) link, param);
                    break;
                case GATT_LE:
                    mHost = mLorvevelLinker.connect((GattLinkParam) link, param);
                    break;
            }
            // connect can return null, and then no host listeners are added.
            if (mHost != null) {
                mHost.addHostStateListener(TAG, mHostStateListener);
                mHost.addHostDataListener(TAG, mHostDataListener);
            }
        }
    }

    public final void setLinkParam(LinkParam param) {
        mLinkParam = param;
    }

    public final void setBdAddress(String bdAddress) {
        mBdAddr = bdAddress;
    }

    public final void cancel() {
        mLogger.d(TAG, "Cancel()");

        // The action is set to Cancel before cancelling so that notifyCompleted reports
        // USER_CANCELLED rather than ignoring the completion.
        if (mIsTws) {
            mActingDualAction = FotaDualActionEnum.Cancel;
            cancelDualFota();
        } else {
            mActingSingleAction = FotaSingleActionEnum.Cancel;
            cancelSingleFota();
        }
    }

    public final void close() {
        // Removes external listeners and releases the linker resources for the current address.
        gLorvevelFotaExListenerMgr.clearAllListener();
        mLorvevelLinker.releaseResource(mBdAddr);
    }

    public final void setFilePath(String binFilePath, String fileSystemPath) {

        mLogger.d(TAG, "setFilePath");
        mLogger.d(TAG, "binFilePath = "+binFilePath);
        mLogger.d(TAG, "fileSystemPath = "+fileSystemPath);
        // A single image is stored as the right path because the single-mode runnable reads only
        // that path. The left path is cleared, so dual mode will not start with this setter.
        this.mRightFilePath = binFilePath;
        this.mLeftFilePath = null;
        this.mFileSystemPath = fileSystemPath;
    }

    public final void setFilePath(String filePath_R, String filePath_L, String fileSystemPath) {

        mLogger.d(TAG, "setFilePath");
        mLogger.d(TAG, "rightFilePath = "+filePath_R);
        mLogger.d(TAG, "leftFilePath = "+filePath_L);
        mLogger.d(TAG, "fileSystemPath = "+fileSystemPath);
        // Both images are stored for dual mode. The file-system path is used for a restore once
        // the image paths have been cleared.
        this.mRightFilePath = filePath_R;
        this.mLeftFilePath = filePath_L;
        this.mFileSystemPath = fileSystemPath;
    }

    /**
     * Commits when the agent state is 785 in dual mode or 529 in single mode, and resets in any
     * other state. Clearing the image paths first makes a later restore pick the file-system path
     * and makes reportStageProgress add 50.
     */
    public final void startCommitProcess() {
        mLogger.d(TAG, "startCommitProcess()");
        mLogger.d(TAG, "mAgentFotaState: " + mAgentFotaState);
        mLogger.d(TAG, "mIsTws: " + mIsTws);

        if (mIsTws) {
            if (mAgentFotaState == 785) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit();
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset();
            }
        } else {
            if (mAgentFotaState == 529) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit();
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset();
            }
        }
        // Progress reporting switches back to the agent role after the commit or reset starts.
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Same decision as startCommitProcess(), with the battery threshold passed to each start call.
     */
    public final void startCommitProcess(int batteryThrd) {
        mLogger.d(TAG, "startCommitProcess: batteryThrd= "+batteryThrd);
        mLogger.d(TAG, "mAgentFotaState: " + mAgentFotaState);

        if (mIsTws) {
            if (mAgentFotaState == 785) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit(batteryThrd);
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset(batteryThrd);
            }
        } else {
            if (mAgentFotaState == 529) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit(batteryThrd);
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset(batteryThrd);
            }
        }
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Picks the next dual action from the state pair of agent and partner; a pair whose states
     * differ falls to the final branch.
     */
    @Override
    public final void handleTwsQueriedStates3() {
        mLogger.d(TAG, "handleTwsQueriedStates()");
        mLogger.d(TAG, "mAgentFotaState= "+mAgentFotaState);
        mLogger.d(TAG, "mPartnerFotaState= "+mPartnerFotaState);
        mLogger.d(TAG, "mActingDualAction= "+mActingDualAction);

        // Both at 257 with no file-system update: a reopen queues the relay and the single
        // start-transaction stages and only records FotaComplete; otherwise the image transfer
        // starts.
        if ((mAgentFotaState == 257) && (mPartnerFotaState == 257)) {
            if (!mIsNeedToUpdateFileSystem) {
                if (mIsReOpen) {
                    FotaStage dualStage01 = new FotaStage_01_StartTranscationRelay(this);
                    mStagesQueue.offer(dualStage01);
                    FotaStage singleStage01 = new FotaStage_01_StartTranscation(this);
                    mStagesQueue.offer(singleStage01);
                    handleDualAction(FotaDualActionEnum.FotaComplete);
                } else {
                    handleDualAction(FotaDualActionEnum.StartFota);
                }
            } else {
                // With a file-system update pending and no run or action yet, only StartFota is
                // recorded and nothing is scheduled. Otherwise the restore is announced and
                // started.
                if ((!gIsFotaRunning) && (FotaDualActionEnum.UNKNOWN == mActingDualAction)){
                    mActingDualAction = FotaDualActionEnum.StartFota;
                } else {
                    gLorvevel1562FotaListenerMgr.notifyAvailableDualAction(FotaDualActionEnum.RestoreNewFileSystem);
                    handleDualAction(FotaDualActionEnum.RestoreNewFileSystem);
                }
            }
        } else if ((mAgentFotaState == 65535) && (mPartnerFotaState == 65535)) {
            // Both at 65535: ignored when idle. After a Reset, FotaComplete is recorded so
            // notifyCompleted reports the reboot; otherwise the image transfer starts.
            if ((!gIsFotaRunning) && (FotaDualActionEnum.UNKNOWN == mActingDualAction)){
                return;
            } else if (FotaDualActionEnum.Reset == mActingDualAction) {
                handleDualAction(FotaDualActionEnum.FotaComplete);
            } else {
                handleDualAction(FotaDualActionEnum.StartFota);
            }
        } else if ((mAgentFotaState == 785) && (mPartnerFotaState == 785)) {
            if (gIsFirstQueryAfterStart) {
                gIsFirstQueryAfterStart = false;
                handleDualAction(FotaDualActionEnum.StartFota);
            } else {
                // Later queries at 785 report partner progress of 50 when a file-system update
                // still follows, or 100 when it does not, then report the transfer as complete.
                if (mIsNeedToUpdateFileSystem) {
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 50);
                } else {
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                }
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
            }
        } else if (mAgentFotaState == 802 && mPartnerFotaState == 802) {
            if (gIsFirstQueryAfterStart) {
                gIsFirstQueryAfterStart = false;
                handleDualAction(FotaDualActionEnum.RestoreNewFileSystem);
            } else {
                gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
            }
        }  else{
            // Any other state or differing pair starts the image transfer.
            handleDualAction(FotaDualActionEnum.StartFota);
        }
    }

    @Override
    public final void handleQueriedStates3(int state) {
        mLogger.d(TAG, "handleQueriedStates()");
        mLogger.d(TAG, "queryState= "+state);

        // Single-mode states only; in dual mode this method does nothing.
        if (!mIsTws) {
            switch (state) {
                // 257 follows the same pattern as the dual 257 branch, except that the restore is
                // started without a running or idle check.
                case 257:
                    if (!mIsNeedToUpdateFileSystem) {
                        if (mIsReOpen) {
                            FotaStage stage = new FotaStage_01_StartTranscation(this);
                            mStagesQueue.offer(stage);
                            handleSingleAction(FotaSingleActionEnum.FotaComplete);
                        } else {
                            handleSingleAction(FotaSingleActionEnum.StartFota);
                        }
                    } else {
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                        handleSingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                    }
                    break;
                case 529:
                    if (gIsFirstQueryAfterStart) {
                        gIsFirstQueryAfterStart = false;
                        handleSingleAction(FotaSingleActionEnum.StartFota);
                    } else {
                        // Later queries at 529 announce Commit and report the transfer as
                        // completed.
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                        gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                    }
                    break;
                case 546:
                    if (gIsFirstQueryAfterStart) {
                        gIsFirstQueryAfterStart = false;
                        handleSingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                    } else {
                        // Later queries at 546 announce Reset instead of Commit.
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Reset);
                        gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                    }
                    break;
                case 258:
                    // State 258 is reported as DEVICE_CANCELLED_FOTA_FAIL and starts nothing.
                    gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                    break;
                case 65535:
                    // Acts only while running or while an action is set. After a Reset this
                    // records FotaComplete; otherwise StartFota is requested.
                    if (gIsFotaRunning || FotaSingleActionEnum.UNKNOWN != mActingSingleAction) {
                        if (FotaSingleActionEnum.Reset == mActingSingleAction) {
                            handleSingleAction(FotaSingleActionEnum.FotaComplete);
                        } else {
                            handleSingleAction(FotaSingleActionEnum.StartFota);
                        }
                    }
                    break;
                default:
                    // Any unlisted state starts the image transfer.
                    handleSingleAction(FotaSingleActionEnum.StartFota);
                    break;
            }
        }

    }

    @Override
    public final void resetActionState() {
        // Callers are notified first; the acting actions are cleared only when mIsReOpen is false.
        gLorvevelFotaExListenerMgr.notifyCompleted();
        if (!mIsReOpen) {
            mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
            mActingDualAction = FotaDualActionEnum.UNKNOWN;
        }
    }

    @Override
    public final void reportStageProgress(AgentPartnerEnum roleIndex, ILorvevelFotaStage stage, int indexOnPartition, int totalOnPartition) {
        // Adds the stage's start to its span scaled by the fraction done. Example for a write
        // stage with start 10, span 89, 90 writes in total, 30 on this partition and index 15: 10
        // + (15 + 60) / 90 × 89 ≈ 84.
        int roleIndexInt = roleIndex.getId();
        StartPortion sp = computeStartPortion(roleIndexInt, stage);
        int progress = sp.start;
        int sessionDenominator = sp.span;

        // A negative start, which computeStartPortion returns for unlisted stages, produces no
        // report.
        if (progress >= 0) {
            int convertedProgress;
            // Erase and write count commands outside the current partition as done, so the
            // fraction runs across all partitions rather than restarting at each one.
            if (stage instanceof FotaStage_11_EraseFlashPartition || stage instanceof FotaStage_21_EraseFlashPartitionRelay) {
                convertedProgress = (int) (progress + ((((float) indexOnPartition + (float) (FotaStage.getRealEraseCmdCount(roleIndexInt) - totalOnPartition)) / (float) FotaStage.getRealEraseCmdCount(roleIndexInt)) * sessionDenominator));
            } else if (stage instanceof FotaStage_12_WriteFlash || stage instanceof FotaStage_22_WriteFlashRelay) {
                convertedProgress = (int) (progress + ((((float) indexOnPartition + (float) (FotaStage.getTotalWriteCmdCount(roleIndexInt) - totalOnPartition)) / (float) FotaStage.getTotalWriteCmdCount(roleIndexInt)) * sessionDenominator));
            } else {
                // The remaining stages take start 99 and span 1, so index 1 of 1 gives 100.
                convertedProgress = (int) (progress + (((float) indexOnPartition / (float) totalOnPartition) * sessionDenominator));
            }

            if (mActingDualAction == FotaDualActionEnum.StartFota || mActingDualAction == FotaDualActionEnum.RestoreNewFileSystem
                    || mActingSingleAction == FotaSingleActionEnum.StartFota || mActingSingleAction == FotaSingleActionEnum.RestoreNewFileSystem) {
                // share the progress range between the FOTA image and the file system
                if (mIsNeedToUpdateFileSystem){
                    // While a file-system update is pending, the range is shared: the image fills
                    // 0–50 and the restore fills 50–100. Example: 84 becomes 42 during the image
                    // transfer, and 42 + 50 = 92 during the restore, when the right path is null.
                    if (mFileSystemPath != null || isWaitingUserCommit()) {
                        convertedProgress = convertedProgress/2;
                        if (mRightFilePath == null && mFileSystemPath != null){
                            convertedProgress = convertedProgress + 50;
                        }
                    }
                }
            } else {
                // No progress is reported unless a StartFota or a restore is acting.
                return;
            }
            mLogger.d(TAG, "role:"+roleIndex +", convertedProgress: "+convertedProgress);
            gLorvevelFotaExListenerMgr.notifyProgressChanged(roleIndex, convertedProgress);
        }
    }

    // start and span of the progress range used by the given stage
    public final StartPortion computeStartPortion(int role, ILorvevelFotaStage stage) {
        // Splits 0–99 between erase and write in proportion to their command counts, but only when
        // there is more than one real erase command. Example: 10 erases and 90 writes give
        // eraseEnd 10 and writeEnd 89; 1 erase and 50 writes give eraseEnd 0, and write spans
        // 0–99.
        int totalRealEraseCount = FotaStage.getRealEraseCmdCount(role);
        int totalWriteCount = FotaStage.getTotalWriteCmdCount(role);
        int startSector = 0;
        int total = 99;
        int eraseEnd = totalRealEraseCount > 1 ? (int) ((float) totalRealEraseCount / (totalRealEraseCount + totalWriteCount) * 100) : startSector;
        int writeEnd = totalRealEraseCount > 1 ? total - eraseEnd : total;

        // With one erase command or none, an erase stage falls through to the -1 result and
        // reports nothing.
        if (stage instanceof FotaStage_11_EraseFlashPartition && totalRealEraseCount > 1) {
            return new StartPortion(startSector, eraseEnd);
        } else if (stage instanceof FotaStage_12_WriteFlash) {
            return new StartPortion(eraseEnd, writeEnd);
        } else if (stage instanceof FotaStage_21_EraseFlashPartitionRelay && totalRealEraseCount > 1) {
            return new StartPortion(startSector, eraseEnd);
        } else if (stage instanceof FotaStage_22_WriteFlashRelay) {
            return new StartPortion(eraseEnd, writeEnd);
        } else if (stage instanceof FotaStage_04_CheckIntegrityStorage) {
            // Integrity-check and compare stages share the final point, 99 to 100.
            return new StartPortion(total, 1);
        } else if (stage instanceof FotaStage_04_CheckIntegrityStorageRelay) {
            return new StartPortion(total, 1);
        } else if (stage instanceof FotaStage_15_ComparePartitionFS) {
            return new StartPortion(total, 1);
        } else if (stage instanceof FotaStage_25_ComparePartitionFSRelay) {
            return new StartPortion(total, 1);
        }

        // Stages not listed above get start -1, which suppresses their progress.
        return new StartPortion(-1, 0);
    }
}
