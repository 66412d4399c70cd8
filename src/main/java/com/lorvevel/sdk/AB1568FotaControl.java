/*
 * Runs a firmware-over-the-air update for one connected device through one of two library
 * managers: an LEA manager wrapped in a state machine when the device prefers LEA and the SDK
 * reports earbuds or a headset, otherwise the AB1568 manager. The constructors resolve the device
 * and linker, build protocol-specific link parameters and a timeout, then create the chosen
 * manager and register the two listener objects on it. The public operations requestDFUInfo,
 * startDataTransfer, stopDataTransfer and applyNewFirmware are serialized through fotaLock with a
 * timed tryLock. requestDFUInfo also blocks on mFlowLock until onVersionReceived or
 * stopDataTransfer notifies it. Manager callbacks write the SDK's shared fotaRunning, fotaStatus
 * and roleSwitching fields and pass progress and status to the start listener and the registered
 * listeners.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaListener;
import com.lorvevel.libfota1568.fota.LorvevelFotaMgr1568;
import com.lorvevel.libfota1568.fota.LorvevelLeaFotaMgr;
import com.lorvevel.libfota1568.fota.OnLorvevelFotaStatusClientAppListener;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.LeaActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;
import com.lorvevel.libfota1568.fota.statemachine.LorvevelLeaFotaStateListener;
import com.lorvevel.libfota1568.fota.statemachine.LorvevelLeaFotaStateMachine;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AB1568 Fota Mgr Controller.
 */
public class AB1568FotaControl implements LorvevelFOTAControl {

    public String logTag = AB1568FotaControl.class.getSimpleName();

    public LorvevelSDK sdk;
    public LorvevelConnector connector;
    public LorvevelDevice device;
    public LorvevelLinker linker;
    public LinkParam linkParam;

    public LorvevelFotaMgr1568 fotaMgr;
    public LorvevelLeaFotaMgr leaFotaMgr;
    private LorvevelLeaFotaStateMachine mLeaFotaStateMachine;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Raw queue of LorvevelFOTAStatusListener objects added through registerOTAStatusListener.
     * Every access and iteration synchronizes on the queue itself.
     */
    public ConcurrentLinkedQueue statusListeners;
    /**
     * Listener handed to the most recent startDataTransfer call. It is notified before the
     * registered listeners and is replaced on each start.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Serializes the public operations. Each one unlocks in finally only when the current thread
     * holds the lock, because its tryLock may have timed out.
     */
    public ReentrantLock fotaLock = new ReentrantLock();
    /**
     * Timeout in milliseconds, reset in initLinkParams to 8000 for BLE or LEA and 5000 otherwise.
     * Start, stop and apply wait twice this long for fotaLock.
     */
    private int API_TIMEOUT = 5 * 1000;
    /**
     * Last side reported by onAgentChannelReceived. It is false until a report arrives.
     */
    private boolean mAgentIsRightSide = false;
    /**
     * Version of the device that is not on the right side. versionB holds the right-side version.
     * Both are cleared only at the start of requestDFUInfo.
     */
    public String versionA;
    public String versionB;

    public int currentProgress = 0;
    /**
     * Result of requestDFUInfo. It is reset to null at the start of each call and stays null if no
     * version reply arrives before the wait ends.
     */
    public FotaInfo fotaInfo;
    /**
     * True for a dual (both devices) update. It selects the TWS or single version request, splits
     * progress in halves and makes onVersionReceived wait for two replies.
     */
    public boolean isMcSyncFota = true;

    /**
     * Monitor for the wait/notify handshake between requestDFUInfo and onVersionReceived or
     * stopDataTransfer.
     */
    private Object mFlowLock = new Object();
    /**
     * Passed to the chosen manager each time startFota runs. It is 1 unless the three-argument
     * constructor supplies another count.
     */
    public int backgroundModCmdCount = 1;

    /**
     * initLinkParams must run before initFotaMgr, because isLeaFota reads device and the manager
     * constructors take linker and linkParam.
     */
    public AB1568FotaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        initLinkParams();
        initFotaMgr();
    }

    public AB1568FotaControl(LorvevelSDK sdk, LorvevelConnector connector, int count) {
        this.sdk = sdk;
        this.connector = connector;
        this.backgroundModCmdCount = count;
        initLinkParams();
        initFotaMgr();
    }

    public FotaStatus getOTAStatus() {
        return this.sdk.fotaStatus;
    }

    /**
     * Evaluated fresh on each call from the device's preferred protocol and the SDK singleton's
     * device type. initFotaMgr creates only one of leaFotaMgr and fotaMgr, so every dispatch
     * depends on this giving the same answer it gave there.
     */
    private boolean isLeaFota() {
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA &&
                (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS || LorvevelSDK.getInst().getDeviceType() == DeviceType.HEADSET)) {
            return true; //Lea Fota Mgr
        } else {
            return false; //AB1568Fota Mgr
        }
    }

    /**
     * Also creates statusListeners, so it must run before any register or dispatch call. BLE and
     * LEA devices get a GATT parameter that carries the related device address and connection
     * priority 0. Other devices get an SPP parameter with only the target address.
     */
    private void initLinkParams() {
        this.device = this.connector.getDevice();
        this.linker = this.connector.getLorvevelLinker();
        statusListeners = new ConcurrentLinkedQueue();
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            API_TIMEOUT = 8 * 1000;
            GattLinkParam param = new GattLinkParam(device.getTargetAddr());
            param.setRelatedAddress(device.getRelatedDeviceMAC());
            param.setConnectionPriority(0);
            this.linkParam = param;
        } else {
            API_TIMEOUT = 5 * 1000;
            SppLinkParam param = new SppLinkParam(device.getTargetAddr());
            this.linkParam = param;
        }

    }

    /**
     * Only the right binary path from the settings is used. A null argument clears the manager's
     * path, which onFailed relies on. The method returns true on every path.
     */
    public boolean prepareFilePath(FotaSettings fsettings) {
        if (fsettings == null) {
            logger.d(logTag, "state = doMgrSetFilePath: fotaSettings is null");

            if (isLeaFota()) {
                leaFotaMgr.setFilePath(null);
            } else {
                fotaMgr.setFilePath(null);
            }
            return true;
        }
        if (isLeaFota()) {
            leaFotaMgr.setFilePath(fsettings.getRightBinFilePath());
        } else {
            fotaMgr.setFilePath(fsettings.getRightBinFilePath());
        }
        return true;
    }

    /**
     * Resets progress before a new run. In the LEA branch the partner-existence flag is pushed
     * after start, from the SDK's current value. The AB1568 branch sets the target address again
     * before starting.
     */
    public void startFota(int batThreshold,
                          boolean isBackgroundFota,
                          boolean isAdaptiveFota,
                          int partialReadFlashLengthKb) {
        this.currentProgress = 0;
        if (isLeaFota()) {
            mLeaFotaStateMachine.getMgr().setBackgroundModCmdCount(backgroundModCmdCount);
            mLeaFotaStateMachine.start(batThreshold, isBackgroundFota, isMcSyncFota, isAdaptiveFota, partialReadFlashLengthKb);
            mLeaFotaStateMachine.setIsPartnerExisting(this.sdk.isPartnerExisting());
        } else {
            fotaMgr.setBdAdress(this.device.getTargetAddr());
            fotaMgr.setBackgroundModCmdCount(backgroundModCmdCount);
            fotaMgr.start(batThreshold, isBackgroundFota, isMcSyncFota, isAdaptiveFota, partialReadFlashLengthKb);
        }
    }

    /**
     * Does nothing; the transfer setup is done in startDataTransfer.
     */
    @Override
    public void preTransferInit() {

    }

    /**
     * Does nothing; the end-of-transfer state is set by the fotaListener callbacks.
     */
    @Override
    public void postTransferCleanup() {

    }

    public void cancelFota() {
        if (isLeaFota()) {
            leaFotaMgr.cancel();
        } else {
            fotaMgr.cancel();
        }
    }

    public void commitFirmware(int batThreshold) {
        if (isLeaFota()) {
            leaFotaMgr.startCommitProcess(batThreshold);
        } else {
            fotaMgr.startCommitProcess(batThreshold);
        }
    }

    /**
     * The replies arrive later through clientAppListener.onVersionReceived, which completes the
     * wait in requestDFUInfo.
     */
    public void requestFwVersion() {
        if (isLeaFota()) {
            if (this.isMcSyncFota) {
                leaFotaMgr.getTwsFwVersion();
            } else {
                leaFotaMgr.getSingleFwVersion();
            }
        } else {
            if (this.isMcSyncFota) {
                fotaMgr.getTwsFwVersion();
            } else {
                fotaMgr.getSingleFwVersion();
            }
        }
    }

    /**
     * The LEA path wraps its manager in a state machine, and startFota drives the machine rather
     * than the manager. Both paths register fotaListener for progress and outcome and
     * clientAppListener for versions and the agent's side.
     */
    public void initFotaMgr() {
        if (this.isLeaFota()) {
            leaFotaMgr = new LorvevelLeaFotaMgr(this.linker, this.linkParam, this.sdk.handler);
            leaFotaMgr.registerLorvevelOtaListener(fotaListener);
            leaFotaMgr.registerListener(clientAppListener);
            mLeaFotaStateMachine = new LorvevelLeaFotaStateMachine("LorvevelLeaFotaStateMachine", leaFotaMgr);
            mLeaFotaStateMachine.setIsPartnerExisting(this.sdk.isPartnerExisting());
        } else {
            fotaMgr = new LorvevelFotaMgr1568(this.linker, this.linkParam, this.sdk.handler);
            fotaMgr.setBdAdress(this.device.getTargetAddr());
            fotaMgr.registerLorvevelOtaListener(fotaListener);
            fotaMgr.registerListener(clientAppListener);
        }
    }


    public LorvevelFotaMgr1568 getLorvevelFotaMgr1568() {

        return this.fotaMgr;
    }

    public LorvevelLeaFotaStateMachine getLeaFotaStateMachine() {
        return mLeaFotaStateMachine;
    }


    public int getCurrentProgress() {
        return this.currentProgress;
    }

    /**
     * Takes fotaLock at once if it is free, otherwise waits up to API_TIMEOUT for it. If the lock
     * is never acquired, nothing is reset and the previous fotaInfo is returned. The return value
     * may be null when no reply comes within the wait.
     */
    public FotaInfo requestDFUInfo() {
        this.logger.d(logTag, "function = requestDFUInfo-begin");
        try {
            if (this.fotaLock.tryLock() || this.fotaLock.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    this.fotaInfo = null;
                    this.versionA = null;
                    this.versionB = null;
                    int batThreshold = -1;
                    // Dongles get battery threshold -1 before the version request.
                    if (this.sdk.mDeviceType == DeviceType.DONGLE) {
                        logger.d(logTag, "function = requestDFUInfo: set battery level threshold as -1 for dongle");
                        if (isLeaFota()) {
                            leaFotaMgr.setBatteryThrd(batThreshold);
                        } else {
                            fotaMgr.setBatteryThrd(batThreshold);
                        }
                    }
                    // Called while holding mFlowLock, so a reply delivered on another thread
                    // cannot run its notify until wait below releases the monitor. The reply
                    // therefore is not lost.
                    requestFwVersion();
                    logger.d(logTag, "state = FlowLock with timeout 5s");
                    // Wakes on a notify from onVersionReceived or stopDataTransfer, or after
                    // API_TIMEOUT. fotaLock stays held throughout the wait.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.fotaLock.isHeldByCurrentThread()) {
                this.fotaLock.unlock();
            }
        }
        this.logger.d(logTag, "function = requestDFUInfo-end");
        return this.fotaInfo;
    }

    /**
     * Single selects single-device mode, and every other target selects dual mode before the
     * version request.
     */
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum targetEnum) {
        switch (targetEnum) {
            case Single:
                this.isMcSyncFota = false;
                break;
            default:
                this.isMcSyncFota = true;
        }
        logger.d(logTag, "variable = mIsMCSyncFOTA: " + this.isMcSyncFota);
        return this.requestDFUInfo();
    }


    /**
     * For dongles this overwrites the battery threshold in the caller's settings object with -1.
     * The return value is sdk.fotaRunning. If fotaLock cannot be taken within twice API_TIMEOUT,
     * no status is posted and the previous fotaRunning value is returned.
     */
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener fotaStatusListener) {
        this.logger.d(logTag, "function = startDataTransfer-begin");
        logger.d(logTag, "variable = mLorvevelSDK.mDeviceType: " + this.sdk.mDeviceType.getName());
        if (this.sdk.mDeviceType == DeviceType.DONGLE) {
            logger.d(logTag, "function = startDataTransfer: set battery level threshold as -1 for dongle");
            fotaSettings.setBatteryLevelThrd(-1);
        }
        logger.d(logTag, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(logTag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        logger.d(logTag, "variable = FotaTarget: " + fotaSettings.getFotaTarget().toString());
        try {
            if (this.fotaLock.tryLock() || this.fotaLock.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                this.sdk.roleSwitching = false;
                this.statusListener = fotaStatusListener;
                // Here only Dual counts as a dual update, while requestDFUInfo(target) treats
                // every non-Single target as dual.
                this.isMcSyncFota = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual);
                logger.d(logTag, "variable = mIsMCSyncFOTA: " + this.isMcSyncFota);
                boolean isBackgroundFota = false;
                boolean isAdaptiveFota = false;
                // Background maps to background=true, adaptive=false, and Adaptive maps to both
                // true. Any other mode leaves both flags false.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        isBackgroundFota = true;
                        isAdaptiveFota = false;
                        break;
                    case Adaptive:
                        isBackgroundFota = true;
                        isAdaptiveFota = true;
                        break;

                }

                if (this.prepareFilePath(fotaSettings)) {
                    this.startFota(fotaSettings.getBatteryLevelThrd(), isBackgroundFota, isAdaptiveFota, fotaSettings.getPartialReadFlashLengthKB());
                    this.sdk.fotaRunning = true;
                    this.sdk.fotaStatus = FotaStatus.STATUS_STARTED;
                } else {
                    this.sdk.fotaRunning = false;
                    this.sdk.fotaStatus = FotaStatus.FOTA_START_FAIL;
                }

                // Posted to the SDK handler, so listeners receive STATUS_STARTED or
                // FOTA_START_FAIL after this method returns.
                this.sdk.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFotaStatus(sdk.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
            this.sdk.fotaRunning = false;
        } finally {
            if (this.fotaLock.isHeldByCurrentThread()) {
                this.fotaLock.unlock();
            }
        }
        this.logger.d(logTag, "function = startDataTransfer-end");
        return this.sdk.fotaRunning;
    }

    /**
     * Returns true once the cancel call has been issued without an exception; that alone does not
     * mean the device has stopped.
     */
    public boolean stopDataTransfer() {
        boolean isSuccess = false;
        this.logger.d(logTag, "function = stopDataTransfer-begin");
        // Wakes one requestDFUInfo blocked on mFlowLock first. That call holds fotaLock while it
        // waits, and this method needs fotaLock next.
        synchronized (mFlowLock) {
            logger.d(logTag, "state = notify FlowLock");
            mFlowLock.notify();
        }
        try {
            if (this.fotaLock.tryLock() || this.fotaLock.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                this.cancelFota();
                isSuccess = true;
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.fotaLock.isHeldByCurrentThread()) {
                this.fotaLock.unlock();
            }
        }
        this.logger.d(logTag, "function = stopDataTransfer-end");
        return isSuccess;
    }

    /**
     * Returns true once the commit has been started; the final outcome arrives through
     * onDeviceRebooted or onFailed. fotaRunning is set before the commit so callers see the run as
     * active.
     */
    public boolean applyNewFirmware(int batteryThrd) {
        int batThreshold = batteryThrd;
        boolean isSuccess = false;

        this.logger.d(logTag, "function = applyNewFirmware-begin");
        try {
            if (this.fotaLock.tryLock() || this.fotaLock.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                this.sdk.fotaRunning = true;
                this.sdk.roleSwitching = false;
                if (this.sdk.mDeviceType == DeviceType.DONGLE) {
                    logger.d(logTag, "function = applyNewFirmware: set battery level threshold as -1 for dongle");
                    batThreshold = -1;
                }
                commitFirmware(batThreshold);
                isSuccess = true;
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.fotaLock.isHeldByCurrentThread()) {
                this.fotaLock.unlock();
            }
        }
        this.logger.d(logTag, "function = applyNewFirmware-end");
        return isSuccess;
    }

    /**
     * Returns null on every call; this controller does not query a ROFS version.
     */
    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum targetEnum) {
        return null;
    }

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    /**
     * The contains check under the queue's monitor keeps a listener from being added twice.
     * Listeners are called in the order they were registered.
     */
    public void registerOTAStatusListener(LorvevelFOTAStatusListener othersListener) {
        this.logger.d(logTag, "function = registerOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (!statusListeners.contains(othersListener)) {
                statusListeners.add(othersListener);
            }
        }
        this.logger.d(logTag, "function = registerOTAStatusListener-end");
    }

    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener othersListener) {
        this.logger.d(logTag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (statusListeners.contains(othersListener)) {
                statusListeners.remove(othersListener);
            }
        }
        this.logger.d(logTag, "function = unregisterOTAStatusListener-end");
    }

    /**
     * Releases whichever manager exists and drops the state machine reference. The listener queue
     * and statusListener are left unchanged.
     */
    public void destroy() {
        this.logger.d(logTag, "function = destroy-begin");
        if (this.fotaMgr != null) {
            this.fotaMgr.destroy();
        }

        if (this.leaFotaMgr != null) {
            this.leaFotaMgr.destroy();
        }

        if (mLeaFotaStateMachine != null) {
            mLeaFotaStateMachine = null;
        }

        this.logger.d(logTag, "function = destroy-end");
    }

    /**
     * In dual mode the agent fills 0 to 50 and the partner fills 50 to 100, using integer halving.
     * Example: partner 40 becomes 20 + 50 = 70 and is dispatched as 69 because it exceeds 50.
     * Agent 100 becomes 50 and is dispatched as 50. Single 80 is dispatched as 79. Because of the
     * minus one, this path stops at 99, and the final 100 comes from onTransferCompleted.
     */
    public void updateProgress(int progress, AgentPartnerEnum agentPartner) {
        this.currentProgress = progress;
        if (this.isMcSyncFota) {
            this.currentProgress = this.currentProgress / 2;
            if (agentPartner == AgentPartnerEnum.PARTNER) {
                this.currentProgress += 50;
            }
        }
        this.dispatchProgress(this.currentProgress > 50 ? this.currentProgress - 1 : this.currentProgress);
    }

    /**
     * A listener passed to startDataTransfer that is also registered receives each update twice.
     */
    public void dispatchProgress(int progress) {
        if (this.statusListener != null) {
            this.statusListener.onFotaProgressChanged(progress);
        }
        synchronized (statusListeners) {
            Iterator iterator = statusListeners.iterator();

            while (iterator.hasNext()) {
                LorvevelFOTAStatusListener listener = (LorvevelFOTAStatusListener) iterator.next();
                listener.onFotaProgressChanged(progress);
            }
        }
    }

    /**
     * Same order as dispatchProgress: the start listener first, then each registered listener.
     */
    private void notifyFotaStatus(FotaStatus status) {
        if (this.statusListener != null) {
            this.statusListener.onFotaStatusChanged(status);
        }
        synchronized (statusListeners) {
            Iterator iterator = statusListeners.iterator();

            while (iterator.hasNext()) {
                LorvevelFOTAStatusListener listener = (LorvevelFOTAStatusListener) iterator.next();
                listener.onFotaStatusChanged(status);
            }

        }
    }


    /**
     * Receives the manager's outcome and progress callbacks. It writes the SDK's shared state and
     * then forwards it to the listeners.
     */
    public LorvevelFotaListener fotaListener = new LorvevelFotaListener() {
        @Override
        public void onFailed(LorvevelFotaErrorEnum lorvevelFotaErrorEnum) {
            // Clears roleSwitching, fotaRunning and the file path so a later start begins from a
            // clean state.
            logger.d(logTag, "function = onFailed: errorEnum: " + lorvevelFotaErrorEnum);
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            prepareFilePath(null);
            // Maps the failure to a FotaStatus through the error enum's ordinal, so the order of
            // LorvevelFotaErrorEnum and the mapping in FotaStatus.getEnum must stay aligned.
            sdk.fotaStatus = FotaStatus.getEnum(lorvevelFotaErrorEnum.ordinal());
            notifyFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onTransferStartNotification() {

        }

        // Reports 100 explicitly, because updateProgress stops at 99. The transfer ending moves
        // the status to reboot, not success.
        @Override
        public void onTransferCompleted() {
            logger.d(logTag, "function = onTransferCompleted");
            dispatchProgress(100);
            sdk.fotaRunning = false;
            sdk.fotaStatus = FotaStatus.STATUS_REBOOT;
            notifyFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "function = onCompleted");
        }

        // Marks the final success after the device reboots following the commit.
        @Override
        public void onDeviceRebooted() {
            logger.d(logTag, "function = onDeviceRebooted");
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            sdk.fotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onRhoCompleted() {
            logger.d(logTag, "function = onRhoCompleted");
        }

        // Marks a role switch in progress. It is cleared by onFailed, by onDeviceRebooted and at
        // the start of startDataTransfer or applyNewFirmware.
        @Override
        public void onRhoNotification() {
            logger.d(logTag, "function = onRhoNotification");
            sdk.roleSwitching = true;
        }

        @Override
        public void onProgressChanged(int progress, AgentPartnerEnum agentPartner) {
            updateProgress(progress, agentPartner);
        }
    };

    /**
     * Only onAgentChannelReceived and onVersionReceived act here; the other callbacks are left
     * empty.
     */
    public OnLorvevelFotaStatusClientAppListener clientAppListener = new OnLorvevelFotaStatusClientAppListener() {
        @Override
        public void notifyStatus(String s) {

        }

        @Override
        public void notifyCompleted(String s) {

        }

        @Override
        public void notifyError(String s) {

        }

        @Override
        public void notifyBatterLevelLow() {

        }

        @Override
        public void notifyInterrupted(String s) {

        }

        @Override
        public void notifyClientExistence(boolean b) {

        }

        @Override
        public void notifyStateEnum(byte b, String s, int i) {

        }

        @Override
        public void onSingleFotaInfoUpdated(SingleFotaInfo singleFotaInfo) {

        }

        @Override
        public void onDualFotaInfoUpdated(DualFotaInfo dualFotaInfo) {

        }

        @Override
        public void onAvailableSingleActionUpdated(SingleActionEnum singleActionEnum) {

        }

        @Override
        public void onAvailableDualActionUpdated(DualActionEnum dualActionEnum) {

        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            logger.d(logTag, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
            mAgentIsRightSide = isRightSide;
        }

        @Override
        public void onBatteryStatusReceived(byte b, int i) {

        }

        // A reply from the agent goes to versionA when the agent is on the left, and a reply from
        // the partner goes there when the agent is on the right. Any other reply goes to versionB.
        @Override
        public void onVersionReceived(byte role, String version) {
            if ((role == AgentPartnerEnum.AGENT.getId() && isAgentRightSide() == false)
                    || (role == AgentPartnerEnum.PARTNER.getId() && isAgentRightSide() == true)
            ) {
                versionA = version;
            } else {
                versionB = version;
            }
            // In single mode the first reply of any role completes the request as
            // FotaInfo(version, null).
            if (isMcSyncFota == false) {
                synchronized (mFlowLock) {
                    fotaInfo = new FotaInfo(version, null);
                    logger.d(logTag, "state = notify FlowLock");
                    mFlowLock.notify();
                }
                return;
            }
            // In dual mode this waits for both replies. A repeated reply from the same side only
            // overwrites its slot.
            if (versionA == null || versionB == null) {
                return;
            }

            synchronized (mFlowLock) {
                // The agent's version always goes first. With the agent on the right, versionB
                // holds the agent's version, so the order is (B, A). With the agent on the left it
                // is (A, B).
                if (isAgentRightSide()) {
                    fotaInfo = new FotaInfo(versionB, versionA);
                } else {
                    fotaInfo = new FotaInfo(versionA, versionB);
                }
                logger.d(logTag, "state = notify FlowLock");
                mFlowLock.notify();
            }

        }

        @Override
        public void onFotaComplete() {

        }

        @Override
        public void onTransmitIntervalUpdated(byte b, short i) {

        }

        @Override
        public void onRHO() {

        }

        @Override
        public void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount) {

        }
    };

    /**
     * LEA state callback whose onStateUpdate does nothing.
     */
    private LorvevelLeaFotaStateListener mLorvevelLeaFotaStateListener = new LorvevelLeaFotaStateListener() {
        @Override
        public void onStateUpdate(LeaActionEnum leaActionEnum) {

        }


    };

    /**
     * Reflects the last onAgentChannelReceived value and is false until the first report.
     */
    private boolean isAgentRightSide() {
        return mAgentIsRightSide;
    }
}
