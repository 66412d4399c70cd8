/*
 * Runs a firmware update over an SPP or GATT link, either for one device or for a TWS pair, on top
 * of the RACE OTA base class. Callers first store firmware as paths or byte arrays and register
 * listeners, then call start. start configures battery thresholds and packet pacing, then either
 * queries the device at once or connects. The base class reports queried states back through
 * handleQueriedStates2 or handleTwsQueriedStates2, which pick an action; handleSingleAction or
 * handleDualAction then launches it after a one-second delay. Stage progress is folded into one
 * 0–100 value, and every event reaches callers through gLorvevelFotaExListenerMgr.
 */
package com.lorvevel.libfota155x;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libutils.Converter;

import java.util.HashMap;

public class LorvevelFotaMgrEx extends LorvevelRaceOtaMgr {

    private final static String TAG = "LorvevelFotaMgrEx";

    /**
     * Set by onAgentChannelReceived and false until then; it decides which firmware goes to the
     * agent in a dual update.
     */
    private boolean mIsAgentRightSide;
    /**
     * Also serves as the only file slot for a single-device update.
     */
    private String mRightFilePath;
    private String mLeftFilePath;
    private byte[] mRightBinayFile;
    private byte[] mLeftBinayFile;

    /**
     * The dual action currently in progress. It blocks a repeated StartFota in handleDualAction
     * and gates progress notifications in onStageProgress.
     */
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;
    private FotaSingleActionEnum mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;

    /**
     * Kept only for getLinkParam; startWithParams connects with its own linkParam argument
     * instead.
     */
    private LinkParam mLinkParam;

    /**
     * Registered on the base class under TAG by the constructor. It turns base callbacks into
     * calls on gLorvevelFotaExListenerMgr, and callbacks with empty bodies are dropped.
     */
    public LorvevelFotaListener fotaListener = new LorvevelFotaListener() {

        @Override
        public void notifyBatterLevelLow() {
            gLorvevelFotaExListenerMgr.notifyError2(FotaErrorEnum.BATTERY_LOW);
        }

        @Override
        public void notifyCompleted(final String fileName) {

        }

        @Override
        public void notifyError(final int stageCode, final int errorCode, final String data) {
            // The data string is not forwarded; listeners get only the stage and error codes.
            gLorvevelFotaExListenerMgr.notifyFailed(stageCode, errorCode);
        }

        @Override
        public void notifyInterrupted(final String info) {
            gLorvevelFotaExListenerMgr.notifyError2(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void notifyPartnerTransferComplete() {

        }

        @Override
        public void notifyStateEnum(byte stateId, final String stateName, final int param) {

        }

        @Override
        public void notifyStatus(final String percentage) {

        }

        @Override
        public void onAgentChannelReceived(final boolean isRightSide) {
            // Stored before forwarding, so any dual update started later orders its files by this
            // side.
            setAgentRightSide(isRightSide);
            logger.d(TAG, "onAgentChannelReceived: mIsAgentRightSide = " + isAgentRightSide());
            gLorvevelFotaExListenerMgr.notifyAgentChannelReceived(isAgentRightSide());
        }

        @Override
        public void onAvailableDualActionUpdated(final FotaDualActionEnum type) {

        }

        @Override
        public void onAvailableSingleActionUpdated(final FotaSingleActionEnum type) {

        }

        @Override
        public void onBatteryStatusReceived(byte role, int level) {

        }

        @Override
        public void onModelNameReceived(String modelName) {

        }

        @Override
        public void onProgressUpdated(final String stageName, final int completedStageCount, final int totalStageCount, final int completedTaskCount, final int totalTaskCount, final int extra) {

        }

        @Override
        public void onRhoNotification(int state) {
            gLorvevelFotaExListenerMgr.notifyRhoNotification(state);
        }

        @Override
        public void onVersionReceived(final byte role, final String version) {

        }
    };

    /**
     * The anonymous listener above reads this field only when a callback fires, so declaring it
     * after that listener is fine.
     */
    public LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr = new LorvevelFotaExListenerMgr();

    public LorvevelFotaMgrEx(final String linkIdName, final LorvevelLinker lorvevelLinker, final LinkParam linkParam, final Handler messageHandler) {
        super(linkIdName, lorvevelLinker, messageHandler);
        mLinkParam = linkParam;
        addListener(TAG, fotaListener);
    }

    public final void start(final LinkParam linkParam, final int battery, final boolean isManualMode, final boolean isTws, final boolean isDebugMode) {
        // Passes a fixed fotaSecurity of 2048.
        startWithParams(linkParam, battery, isManualMode, isTws, isDebugMode, 2048);
    }

    public final void startWithParams(final LinkParam linkParam, final int battery, final boolean isManualMode, final boolean isTws, final boolean isDebugMode, final int fotaSecurity) {
        logger.d(TAG, "start()");
        // Every run-state flag is reset below, so a new run does not inherit a paused, cancelled,
        // rebooting or committing state from an earlier one.
        linkAddress = linkParam.getLinkAddress();
        this.isTws = isTws;
        dualFotaConfig.batteryThreshold = battery;
        singleFotaConfig.batteryThreshold = battery;
        fotaBatteryThreshold = battery;
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
        retryCount = 0;
        isPaused = false;
        isRebooting = false;
        isDoingCommit = false;
        isCancelled = false;
        // Manual mode uses long packets (3 commands, 200 ms delay), turns active preparation off
        // and spaces programming by 200. Automatic mode turns long packets off with no delay,
        // turns preparation on and uses a programming interval of 0.
        if (isManualMode) {
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
            enableSingleActiveFotaPreparation(false);
            enableTwsActiveFotaPreparation(false);
            singleFotaConfig.programInterval = 200;
            dualFotaConfig.programInterval = 200;
        } else {
            enableLongPacketMode(false);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(0);
            enableSingleActiveFotaPreparation(true);
            enableTwsActiveFotaPreparation(true);
            singleFotaConfig.programInterval = 0;
            dualFotaConfig.programInterval = 0;
        }
        // The FOTA state is reset before isActive is set, so the run starts from a clean state.
        resetFotaState();
        isActive = true;
        // An existing connection is queried right away. Otherwise hostStateListener is attached
        // under TAG and a connection is opened for the link type. Any link type other than SPP or
        // GATT_LE opens no connection.
        if (linker.isConnected(linkAddress)) {
            queryAfterConnected2();
        } else {
            final HashMap<String, HostStateListener> listenerHashMap = new HashMap<>();
            listenerHashMap.put(TAG, hostStateListener);
            switch (linkParam.getLinkType()) {
                case SPP: {
                    connection = linker.connect((SppLinkParam) linkParam, listenerHashMap);
                    break;
                }
                case GATT_LE: {
                    connection = linker.connect((GattLinkParam) linkParam, listenerHashMap);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void setFilePath(final String filePath) {
        // Fills only the right slot. That slot is the one handleSingleAction reads, whereas a dual
        // update needs both paths.
        mRightFilePath = filePath;
    }

    public final void setFilePath(final String rightChannelFilePath, final String leftChannelFilePath) {
        mRightFilePath = rightChannelFilePath;
        mLeftFilePath = leftChannelFilePath;
    }

    public final void setBinaryFile(final byte[] rightChannelBinaryFile, final byte[] leftChannelBinaryFile) {
        // Binaries are used only when no usable path is set: handleSingleAction prefers
        // mRightFilePath, and handleDualAction prefers a complete pair of paths.
        mRightBinayFile = rightChannelBinaryFile;
        mLeftBinayFile = leftChannelBinaryFile;
    }

    @Override
    public final void cancel() {
        logger.d(TAG, "Cancel()");
        super.cancel();
    }

    public final void addLorvevelFotaListener(final String key, final LorvevelFotaExListener listener) {
        gLorvevelFotaExListenerMgr.addListener(key, listener);
    }

    public final void removeLorvevelFotaListener(final String key) {
        gLorvevelFotaExListenerMgr.removeListener(key);
    }

    public final LinkParam getLinkParam() { return mLinkParam; }

    /**
     * Treats the argument as an index into FotaErrorEnum.values(). An ordinal at or past the enum
     * count yields "Unknown Error".
     */
    public final String findErrorMsg(final int errorOrdinal) {
        String msg = "Unknown Error";
        final FotaErrorEnum[] fotaErrorEnums = FotaErrorEnum.values();
        if (errorOrdinal < fotaErrorEnums.length) {
            msg = FotaErrorMsg.findErrorMsg(fotaErrorEnums[errorOrdinal]);
        }
        return msg;
    }

    @Override
    public final void queryAfterConnected2() {
        logger.d(TAG, "queryAfterConnected()");
        // isTws was set by startWithParams, so start must run before this method is called.
        if (isTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
    }

    @Override
    public final void handleQueriedStates2() {
        logger.d(TAG, "handleQueriedStates()");
        logger.d(TAG, "mHistoryState= " + historyState);
        // On history state 529 the commit state is restored and listeners hear that the transfer
        // is complete. Any other state goes through the single-action logic.
        if (historyState == 529) {
            restoreCommitState();
            gLorvevelFotaExListenerMgr.notifyTransferCompleted();
        } else {
            handleSingleAction();
        }
    }

    @Override
    public final void onStageProgress(final AgentPartnerEnum roleIndex, final ILorvevelFotaStage fotaStage, final int currentProgress, final int totalProgress) {
        // A negative start means the stage has no share of the overall bar, so nothing is
        // reported.
        final StartPortion startPortion = computeStartPortion(fotaStage);
        if (startPortion.start < 0) {
            return;
        }
        float progress = 0;
        // For erase and write stages, the commands outside the stage's own total count as already
        // done. For example, with 80 write commands in all, a write stage reporting 30 of 60 gives
        // (30 + 20) / 80 of its span.
        if (fotaStage instanceof FotaStage_24_TwsErasePartition) {
            progress = (float) (currentProgress + (FotaStage.gRealEraseCmdCount - totalProgress)) / (float) FotaStage.gRealEraseCmdCount * startPortion.span;
        } else if (fotaStage instanceof FotaStage_25_TwsWriteFlash) {
            progress = (float) (currentProgress + (FotaStage.gTotalWriteCmdCount - totalProgress)) / (float) FotaStage.gTotalWriteCmdCount * startPortion.span;
        } else if (fotaStage instanceof FotaStage_14_ErasePartition) {
            progress = (float) (currentProgress + (FotaStage.gRealEraseCmdCount - totalProgress)) / (float) FotaStage.gRealEraseCmdCount * startPortion.span;
        } else if (fotaStage instanceof FotaStage_15_WriteFlash) {
            progress = (float) (currentProgress + (FotaStage.gTotalWriteCmdCount - totalProgress)) / (float) FotaStage.gTotalWriteCmdCount * startPortion.span;
        } else {
            // Any other stage with a non-negative start is scaled by its own count alone. In
            // computeStartPortion, only CheckIntegrity reaches this case, spanning 99 to 100.
            progress = (float) currentProgress / (float) totalProgress * startPortion.span;
        }
        // Continuing the example with 20 erase commands: the write span is 79 from start 20, so 20
        // + 50 / 80 × 79 = 69.375, which truncates to 69.
        final int overAllProgress = (int) (startPortion.start + progress);
        logger.d(TAG, "over-all progress: " + overAllProgress + ", " + fotaStage.getClass().getSimpleName());
        // Progress is sent only while a dual StartFota or TwsCommit, or a single StartFota, is in
        // progress; during other actions it is only logged.
        if (mActingDualAction == FotaDualActionEnum.StartFota || mActingDualAction == FotaDualActionEnum.TwsCommit || mActingSingleAciton == FotaSingleActionEnum.StartFota) {
            gLorvevelFotaExListenerMgr.notifyProgressChanged(roleIndex, overAllProgress);
        }
    }

    @Override
    public final void onPacketReceived(final byte[] data, final int opcode, final int extra, final int startIndex) {
        // Only packets with opcode 93 and extra 3287 are handled. The byte at startIndex is passed
        // on as the RHO status, and every other packet is ignored.
        if (opcode == 93 && extra == 3287) {
            logger.d(TAG, "RHO resp: " + Converter.byte2HexStr(data));
            final byte notificationStatus = data[startIndex];
            gLorvevelFotaExListenerMgr.notifyRhoNotification(notificationStatus);
        }
    }

    /**
     * Holds a stage's starting point and width on the 0–100 bar. A start of -1 means the stage is
     * not shown.
     */
    public class StartPortion {
        public int start;
        public int span;

        public StartPortion(final int startProgress, final int spanProgress) {
            start = startProgress;
            span = spanProgress;
        }
    }

    public final StartPortion computeStartPortion(final ILorvevelFotaStage fotaStage) {
        int startProgress = 0;
        int spanProgress = 0;

        // The erase share of the bar is proportional to command counts. For example, 20 erase and
        // 80 write commands give 20 / 100 × 100 = 20. The float cast keeps the ratio from
        // truncating to 0, and the guard keeps the denominator positive.
        int exatPortion = 0;
        if (FotaStage.gRealEraseCmdCount > 1) {
            exatPortion = (int) ((float) FotaStage.gRealEraseCmdCount / (float) (FotaStage.gRealEraseCmdCount + FotaStage.gTotalWriteCmdCount) * 100f);
        }

        if (fotaStage instanceof FotaStage_24_TwsErasePartition) {
            // With one erase command or fewer, the erase stage is hidden and exatPortion stays 0,
            // so writing covers 0 to 99.
            if (FotaStage.gRealEraseCmdCount > 1) {
                startProgress = 0;
                spanProgress = exatPortion;
            } else {
                startProgress = -1;
            }
        } else if (fotaStage instanceof FotaStage_25_TwsWriteFlash) {
            startProgress = exatPortion;
            // Writing ends at 99, leaving the last 1 to the integrity check.
            spanProgress = (99 - exatPortion);
        } else if (fotaStage instanceof FotaStage_00_CheckIntegrity) {
            startProgress = 99;
            spanProgress = 1;
        } else if (fotaStage instanceof FotaStage_14_ErasePartition) {
            if (FotaStage.gRealEraseCmdCount > 1) {
                startProgress = 0;
                spanProgress = exatPortion;
            } else {
                startProgress = -1;
            }
        } else if (fotaStage instanceof FotaStage_15_WriteFlash) {
            startProgress = exatPortion;
            spanProgress = (99 - exatPortion);
        } else {
            // Stages not listed here get -1, so onStageProgress drops them.
            startProgress = -1;
        }
        return new StartPortion(startProgress, spanProgress);
    }

    @Override
    public final void handleTwsQueriedStates2() {
        logger.d(TAG, "handleTwsQueriedStates()");
        logger.d(TAG, "mAgentFotaState= " + agentFotaState);
        logger.d(TAG, "mPartnerFotaState= " + partnerFotaState);
        // Unmatched state pairs fall through to the checks below
        if (agentFotaState == 65535) {
            if (partnerFotaState == 65535) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
            if (partnerFotaState == 785) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }
        if (agentFotaState == 257) {
            if (partnerFotaState == 257) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
            if (partnerFotaState == 785) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }
        if (agentFotaState == 785) {
            if (partnerFotaState == 785) {
                if (mActingDualAction == FotaDualActionEnum.StartFota) {
                    // The commit state is restored before TwsCommit is dispatched. The dispatched
                    // action then reports the partner at 100 and a completed transfer.
                    restoreCommitState();
                    handleDualAction(FotaDualActionEnum.TwsCommit);
                } else {
                    handleDualAction(FotaDualActionEnum.StartFota);
                }
                return;
            }
            // The base class is kept active across the role switch.
            isActive = true;
            handleDualAction(FotaDualActionEnum.RoleSwitch);
            return;
        }
        if (agentFotaState != 785 && partnerFotaState == 785) {
            handleDualAction(FotaDualActionEnum.StartFota);
            return;
        }
        if (agentFotaState == 513) {
            if (partnerFotaState == 513) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
            if (partnerFotaState == 785) {
                handleDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }
        if (agentFotaState == 784 && partnerFotaState == 785) {
            handleDualAction(FotaDualActionEnum.StartFota);
            return;
        }
        handleDualAction(FotaDualActionEnum.StartFota);
    }

    public final void setActiveMode(final boolean isActiveMode) {
        logger.d(TAG, "setActiveMode: " + isActiveMode);
        // Active mode turns long packets off with a command count of 0 and enables preparation.
        // Passive mode matches the manual settings in startWithParams. Programming intervals are
        // left unchanged.
        if (isActiveMode) {
            enableLongPacketMode(false);
            setLongPacketCmdCount(0);
            setLongPacketCmdDelay(0);
            enableSingleActiveFotaPreparation(true);
            enableTwsActiveFotaPreparation(true);
        } else {
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
            enableSingleActiveFotaPreparation(false);
            enableTwsActiveFotaPreparation(false);
        }
    }

    public final void startCommitProcess() {
        logger.d(TAG, "startCommitProcess()");
        // Only the single path records Commit as the acting action; in the TWS path
        // mActingDualAction keeps its current value.
        if (isTws) {
            startTwsCommit();
        } else {
            mActingSingleAciton = FotaSingleActionEnum.Commit;
            startSingleCommit();
        }
        // Listeners hear completed as soon as the commit is started, and later progress is
        // reported against the agent.
        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Same as the method above, but passes a battery threshold to the commit call.
     */
    public final void startCommitProcess(final int battery) {
        logger.d(TAG, "startCommitProcess: batteryThrd= " + battery);
        if (isTws) {
            startTwsCommit(battery);
        } else {
            mActingSingleAciton = FotaSingleActionEnum.Commit;
            startSingleCommit(battery);
        }
        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void destroy() {
        logger.d(TAG, "destroy()");
        // Base teardown runs first, then the internal listener and all caller listeners are
        // detached.
        super.destroy();
        removeListener(TAG);
        gLorvevelFotaExListenerMgr.clearListener();
    }

    public final void handleSingleAction() {
        logger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
        logger.d(TAG, "mIsDoingCommit= " + isDoingCommit);
        // Nothing happens while a single StartFota is already in progress. After a commit
        // (isDoingCommit), the stored firmware is cleared and a reboot is reported. Otherwise the
        // update starts.
        if (mActingSingleAciton != FotaSingleActionEnum.StartFota) {
            if (isDoingCommit) {
                // The run ends here. Files and the action are cleared, so a following start needs
                // new firmware.
                isActive = false;
                isDoingCommit = false;
                mRightFilePath = null;
                mLeftFilePath = null;
                mRightBinayFile = null;
                mLeftBinayFile = null;
                mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
                gLorvevelFotaExListenerMgr.notifyDeviceRebooted();
                logger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
            } else {
                // The action is recorded before the flash check, so even when flashing is not
                // allowed, a repeat call is still ignored.
                mActingSingleAciton = FotaSingleActionEnum.StartFota;
                logger.d(TAG, "mIsFlashOperationAllowed= " + isFlashOperationAllowed);
                if (isFlashOperationAllowed) {
                    // Starts the update after 1000 ms on the base handler. A path takes precedence
                    // over a binary, and nothing starts when both are null.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mRightFilePath != null) {
                                startSingleFota(mRightFilePath, singleFotaConfig);
                            } else if (mRightBinayFile != null) {
                                startSingleFota(mRightBinayFile, singleFotaConfig);
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    public final void handleDualAction(final FotaDualActionEnum actionEnum) {
        logger.d(TAG, "notifyDualAction");
        logger.d(TAG, "actionEnum= " + actionEnum);
        logger.d(TAG, "mActingDualAction= " + mActingDualAction);
        logger.d(TAG, "mIsDoingCommit= " + isDoingCommit);
        // Returns quietly only when StartFota is requested while StartFota is already in progress.
        // Any other action, including a repeated TwsCommit, goes ahead.
        if (mActingDualAction != FotaDualActionEnum.StartFota || actionEnum != FotaDualActionEnum.StartFota) {
            // A StartFota request during a commit ends the run: the stored firmware is cleared and
            // a reboot is reported instead of flashing again.
            if (isDoingCommit && actionEnum == FotaDualActionEnum.StartFota) {
                isActive = false;
                isDoingCommit = false;
                mRightFilePath = null;
                mLeftFilePath = null;
                mRightBinayFile = null;
                mLeftBinayFile = null;
                mActingDualAction = FotaDualActionEnum.UNKNOWN;
                gLorvevelFotaExListenerMgr.notifyDeviceRebooted();
                logger.d(TAG, "mActingDualAction= " + mActingDualAction);
            } else {
                // The action is recorded before the flash check, so progress gating and duplicate
                // blocking follow it even when nothing is posted.
                mActingDualAction = actionEnum;
                logger.d(TAG, "mIsFlashOperationAllowed= " + isFlashOperationAllowed);
                if (isFlashOperationAllowed) {
                    // The action runs after 1000 ms on the base handler. Each action posts its own
                    // work from inside this runnable.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FotaDualActionEnum.StartFota == actionEnum) {
                                logger.d(TAG, "mIsAgentRightSide = " + isAgentRightSide());
                                // The agent's firmware is passed first. For example, with a
                                // left-side agent the left file leads. A complete pair of paths
                                // takes precedence over binaries.
                                if (mRightFilePath != null && mLeftFilePath != null) {
                                    if (isAgentRightSide()) {
                                        startDualFota(mRightFilePath, mLeftFilePath, dualFotaConfig);
                                    } else {
                                        startDualFota(mLeftFilePath, mRightFilePath, dualFotaConfig);
                                    }
                                } else if (mRightBinayFile != null && mLeftBinayFile != null) {
                                    if (isAgentRightSide()) {
                                        startDualFota(mRightBinayFile, mLeftBinayFile, dualFotaConfig);
                                    } else {
                                        startDualFota(mLeftBinayFile, mRightBinayFile, dualFotaConfig);
                                    }
                                } else {
                                    logger.d(TAG, "Error: both FilePath and BinayFile are null");
                                }
                            } else if (FotaDualActionEnum.TwsCommit == actionEnum) {
                                // TwsCommit does not flash; it reports the partner at 100 and then
                                // signals that the transfer is complete.
                                gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                            } else if (FotaDualActionEnum.RoleSwitch == actionEnum) {
                                doRoleSwitch();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    private boolean isAgentRightSide() {
        return mIsAgentRightSide;
    }

    private boolean setAgentRightSide(final boolean isRightSide) {
        // Assigns the field and returns the new value, which the only caller ignores.
        return mIsAgentRightSide = isRightSide;
    }
}
