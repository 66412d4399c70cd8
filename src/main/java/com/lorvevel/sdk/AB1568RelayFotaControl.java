/*
 * Runs firmware-over-the-air updates for a pair of earbuds through a relay manager. The
 * constructors pick a GATT or SPP link from the device's preferred protocol and build the
 * LorvevelFotaMgr1568Relay. The public calls (version query, transfer start, stop, commit) each
 * take fotaLock with a timeout and forward to that manager. Results come back asynchronously on
 * two listeners: fotaListener turns progress, reboot and failure events into FotaStatus values
 * kept on the shared sdk object and sent to the status listeners, while clientAppListener fills in
 * firmware versions that requestDFUInfo waits for on mFlowLock. Before a transfer starts,
 * setFilePaths checks the IC name header of each bin file.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaListener;
import com.lorvevel.libfota1568.fota.LorvevelFotaMgr1568;
import com.lorvevel.libfota1568.fota.LorvevelFotaMgr1568Relay;
import com.lorvevel.libfota1568.fota.OnLorvevelFotaStatusClientAppListener;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AB1568RelayFotaControl implements LorvevelFOTAControl {

    public String tag = "AB1568RelayFotaControl";

    public LorvevelDevice device;
    public LorvevelLinker linker;
    public LorvevelSDK sdk;
    public LorvevelConnector connector;

    public ConcurrentLinkedQueue<LorvevelFOTAStatusListener> statusListeners;

    public LorvevelFOTAStatusListener statusListener;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LinkParam linkParam;

    /**
     * Serializes the public control calls; each takes it with tryLock, waiting API_TIMEOUT ms for
     * version queries and twice that for start, stop and commit, and skips its work if the wait
     * runs out.
     */
    public ReentrantLock fotaLock = new ReentrantLock();
    private final int API_TIMEOUT = 5000;
    public LorvevelFotaMgr1568Relay fotaMgrRelay;
    public LorvevelFotaMgr1568 fotaMgr;


    /**
     * Set from the device's agent-channel report; decides whether a received version is stored in
     * agentVersion or partnerVersion.
     */
    private boolean mAgentIsRightSide = false;

    /**
     * Combined progress shown to listeners; once it reaches 100, further updates are ignored until
     * startTransfer resets it.
     */
    public int currentProgress = 0;

    /**
     * Chosen by requestDFUInfo(target) and by startDataTransfer; it decides whether one or two
     * versions are awaited and whether each side's progress is halved.
     */
    public boolean isDualTarget = true;

    /**
     * Result slot written under mFlowLock by onVersionReceived and returned by requestDFUInfo; it
     * stays null when no answer arrives in time.
     */
    public FotaInfo fotaInfo;

    public String agentVersion;
    public String partnerVersion;

    /**
     * Monitor that hands version results from the manager's callback to the thread waiting in
     * requestDFUInfo; stopDataTransfer also notifies it to end that wait early.
     */
    private Object mFlowLock = new Object();

    /**
     * Passed to the relay manager before each start; it is 1 unless the buildID constructor
     * supplies another value.
     */
    public int backgroundModCmdCount = 1;

    public LorvevelFotaListener fotaListener = new LorvevelFotaListener() {
        @Override
        public void onProgressChanged(int progress, AgentPartnerEnum agentOrPartner) {
            updateTotalProgress(progress, agentOrPartner);

        }

        @Override
        public void onTransferStartNotification() {

        }

        @Override
        public void onTransferCompleted() {
            logger.d(tag, "function = onTransferCompleted");
            // Reports full progress directly, bypassing updateTotalProgress, then marks the
            // transfer finished and the device as pending reboot.
            notifyFotaProgress(100);
            sdk.fotaRunning = false;
            dispatchFotaStatus(sdk.fotaStatus = FotaStatus.STATUS_REBOOT);
        }

        @Override
        public void onRhoNotification() {

            logger.d(tag, "function = onRhoNotification");
            // Stays true through the role handover until a reboot or a failure clears it.
            sdk.roleSwitching = true;
        }

        @Override
        public void onRhoCompleted() {
            logger.d(tag, "function = onRhoCompleted");
        }


        @Override
        public void onDeviceRebooted() {
            logger.d(tag, "function = onDeviceRebooted");

            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            dispatchFotaStatus(sdk.fotaStatus = FotaStatus.STATUS_SUCCEED);
        }

        @Override
        public void onFailed(LorvevelFotaErrorEnum errorEnum) {
            logger.d(tag, "function = onFailed: errorEnum: " + errorEnum);
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;

            // Clears both file paths in the manager, so a later start must supply them again.
            setFilePaths(null);
            // Passes the error's ordinal position, not the error itself, to FotaStatus.getEnum, so
            // reordering the error constants changes the value passed.
            sdk.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
            dispatchFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onCompleted() {
            logger.d(tag, "function = onCompleted");
        }

    };

    public OnLorvevelFotaStatusClientAppListener clientAppListener = new OnLorvevelFotaStatusClientAppListener() {
        @Override
        public void notifyStatus(String status) {

        }

        @Override
        public void notifyError(String errorMessege) {


        }

        @Override
        public void notifyClientExistence(boolean isAlive) {

        }

        @Override
        public void notifyInterrupted(String interrruptMessage) {

        }

        @Override
        public void notifyCompleted(String completedMessage) {

        }

        @Override
        public void notifyStateEnum(byte val, String reason, int progress) {


        }

        @Override
        public void notifyBatterLevelLow() {

        }

        @Override
        public void onTransmitIntervalUpdated(byte mode, short interval) {

        }

        @Override
        public void onAvailableSingleActionUpdated(SingleActionEnum action) {

        }

        @Override
        public void onAvailableDualActionUpdated(DualActionEnum action) {

        }

        @Override
        public void onSingleFotaInfoUpdated(SingleFotaInfo fotaInfo) {

        }

        @Override
        public void onDualFotaInfoUpdated(DualFotaInfo fotaInfo) {

        }

        @Override
        public void onProgressUpdated(String action, int precent, int interval, int offset, int total) {

        }

        @Override
        public void onVersionReceived(byte which, String version) {
            // A version goes to agentVersion when it comes from the agent while the agent is not
            // on the right, or from the partner while the agent is on the right. Every other
            // report, including an unknown which, goes to partnerVersion.
            if ((which == AgentPartnerEnum.AGENT.getId() && !isAgentRightSide() ||
                    (which == AgentPartnerEnum.PARTNER.getId() && isAgentRightSide()))) {
                agentVersion = version;
            } else
                partnerVersion = version;

            // For one target, the first version received completes the query and the second
            // FotaInfo slot stays null.
            if (!isDualTarget) {
                synchronized (mFlowLock) {
                    fotaInfo = new FotaInfo(version, null);
                    logger.d(tag, "state = notify FlowLock");
                    // notify wakes only one waiting thread, which is enough for the single
                    // requestDFUInfo caller that fotaLock allows.
                    mFlowLock.notify();
                }
            } else {
                // For two targets it waits until both slots are filled. The order they go into
                // FotaInfo depends on the agent side: with the agent on the right, partnerVersion
                // is passed first.
                if (agentVersion != null && partnerVersion != null) {
                    synchronized (mFlowLock) {
                        if (isAgentRightSide())
                            fotaInfo = new FotaInfo(partnerVersion, agentVersion);
                        else
                            fotaInfo = new FotaInfo(agentVersion, partnerVersion);

                        logger.d(tag, "state = notify FlowLock");
                        mFlowLock.notify();
                    }
                }
            }
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSideAgent) {
            logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + isRightSideAgent);
            // Must arrive before the versions for onVersionReceived to sort them by side, since
            // the flag is read when each version arrives.
            setAgentRightSide(isRightSideAgent);

        }

        @Override
        public void onBatteryStatusReceived(byte which, int battery) {

        }

        @Override
        public void onFotaComplete() {

        }

        @Override
        public void onRHO() {

        }
    };

    public AB1568RelayFotaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        // initDeviceAndLink runs first because initFotaMgr needs the linker, link parameters and
        // device that it sets.
        initDeviceAndLink();
        initFotaMgr();
    }

    public AB1568RelayFotaControl(LorvevelSDK sdk, LorvevelConnector connector, int buildID) {
        this.sdk = sdk;
        this.connector = connector;
        this.backgroundModCmdCount = buildID;
        initDeviceAndLink();
        initFotaMgr();
    }

    private void dispatchFotaStatus(FotaStatus type) {
        notifyFotaStatus(type);
    }

    private boolean isAgentRightSide() {
        return mAgentIsRightSide;
    }

    private boolean setAgentRightSide(boolean isRightSide) {
        return mAgentIsRightSide = isRightSide;
    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        // The choice persists and is reused by updateTotalProgress until startDataTransfer sets it
        // again.
        isDualTarget = (target == FotaSettings.FotaTargetEnum.Dual);
        return requestDFUInfo();
    }

    @Override
    public final FotaInfo requestDFUInfo() {
        logger.d(tag, "function = requestDFUInfo-begin");
        try {
            // tryLock() takes a free lock at once; only if that fails does it wait up to
            // API_TIMEOUT ms. If both fail, the query is skipped and whatever fotaInfo already
            // holds is returned.
            if (fotaLock.tryLock() || fotaLock.tryLock(API_TIMEOUT,
                    TimeUnit.MILLISECONDS)) {

                synchronized (mFlowLock) {

                    // Cleared under mFlowLock before asking, so an answer or a half-filled pair
                    // from an earlier query cannot complete this one.
                    fotaInfo = null;
                    agentVersion = null;
                    partnerVersion = null;

                    if (isDualTarget) {
                        fotaMgrRelay.getTwsFwVersion();
                    } else {
                        querySingleFwVersion();
                    }
                    logger.d(tag, "state = FlowLock with timeout 5s");
                    // Releases mFlowLock, but not fotaLock, while waiting, which lets
                    // onVersionReceived take it. It returns after a notify or after 5000 ms,
                    // leaving fotaInfo null if nothing arrived.
                    mFlowLock.wait(5000);
                }
            }
        } catch (Exception e) {
            logger.e(e);

            // The exception is only recorded in sdk.fotaStatus; no listener is told.
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (fotaLock.isHeldByCurrentThread())
                fotaLock.unlock();
        }

        logger.d(tag, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        // Returns null for every target; no ROFS query is sent.
        return null;
    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = registerOTAStatusListener-begin");
        // Guarded by the same monitor as the notify loops, so a listener is not added or removed
        // during a dispatch; the contains check keeps each listener in the queue once.
        synchronized (statusListeners) {
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
        logger.d(tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (statusListeners.contains(listener)) {
                statusListeners.remove(listener);
            }
        }
        logger.d(tag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public final boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = startDataTransfer-begin");

        logger.d(tag, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(tag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());

        try {
            // Waits up to twice API_TIMEOUT. If the lock stays busy, nothing starts and the
            // current sdk.fotaRunning is returned.
            if (fotaLock.tryLock() || fotaLock.tryLock(API_TIMEOUT * 2,
                    TimeUnit.MILLISECONDS)) {
                sdk.roleSwitching = false;
                // Kept apart from statusListeners and called first; a listener that is both passed
                // here and registered hears each event twice.
                this.statusListener = listener;
                boolean isBackground = false;
                boolean isAdaptive = false;

                isDualTarget = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual) ? true : false;

                // Background sets only the background flag, Adaptive sets both flags, and every
                // other mode sets neither.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        isAdaptive = false;
                        isBackground = true;
                        break;
                    case Adaptive:
                        isBackground = true;
                        isAdaptive = isBackground;
                        break;
                    default:
                        isBackground = false;
                        break;
                }

                // A failed header check stops the start and reports FOTA_START_FAIL instead of
                // STARTED.
                if (setFilePaths(fotaSettings)) {
                    startTransfer(fotaSettings.getBatteryLevelThrd(), isBackground, isAdaptive, fotaSettings.getPartialReadFlashLengthKB());
                    sdk.fotaRunning = true;
                    sdk.fotaStatus = FotaStatus.STATUS_STARTED;

                } else {
                    sdk.fotaRunning = false;
                    sdk.fotaStatus = FotaStatus.FOTA_START_FAIL;
                }
                // Dispatch is posted to sdk.handler, so listeners hear STARTED or FOTA_START_FAIL
                // later, on that handler's thread, after fotaLock is released.
                sdk.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchFotaStatus(sdk.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);

            // On an exception the status is set but not dispatched, and false is returned.
            sdk.fotaStatus = FotaStatus.EXCEPTION;
            sdk.fotaRunning = false;
        } finally {
            if (fotaLock.isHeldByCurrentThread())
                fotaLock.unlock();
        }

        logger.d(tag, "function = startDataTransfer-end");
        return sdk.fotaRunning;
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(tag, "function = stopDataTransfer-begin");
        boolean result = false;

        // Wakes a requestDFUInfo caller first. That caller waits on mFlowLock while still holding
        // fotaLock, so without this notify the tryLock below could stall for the rest of its 5 s
        // wait.
        synchronized (mFlowLock) {
            logger.d(tag, "state = notify FlowLock");
            mFlowLock.notify();
        }

        try {
            if (fotaLock.tryLock() || fotaLock.tryLock(API_TIMEOUT * 2,
                    TimeUnit.MILLISECONDS)) {
                cancelTransfer();
                // True only means the cancel was sent to the manager while the lock was held; the
                // outcome arrives through fotaListener.
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (fotaLock.isHeldByCurrentThread())
                fotaLock.unlock();
        }

        logger.d(tag, "function = stopDataTransfer-end");
        return result;
    }

    @Override
    public final boolean applyNewFirmware(int commitTime) {
        logger.d(tag, "function = applyNewFirmware-begin");
        boolean result = false;

        try {
            if (fotaLock.tryLock() || fotaLock.tryLock(API_TIMEOUT * 2,
                    TimeUnit.MILLISECONDS)) {
                // Marks FOTA running again for the commit phase; reboot or failure is reported
                // later through fotaListener.
                sdk.fotaRunning = true;
                sdk.roleSwitching = false;
                startCommitProcess(commitTime);
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (fotaLock.isHeldByCurrentThread())
                fotaLock.unlock();
        }

        logger.d(tag, "function = applyNewFirmware-end");
        return result;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return sdk.fotaStatus;
    }

    @Override
    public final int getCurrentProgress() {
        return currentProgress;
    }

    @Override
    public final void destroy() {
        logger.d(tag, "function = destroy-begin");

        if (fotaMgrRelay != null)
            fotaMgrRelay.destroy();

        logger.d(tag, "function = destroy-end");
    }

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public void postTransferCleanup() {
    }

    @Override
    public void preTransferInit() {
    }

    public final void cancelTransfer() {
        fotaMgrRelay.cancel();
    }

    public final void querySingleFwVersion() {
        fotaMgrRelay.getSingleFwVersion();
    }


    public final void startCommitProcess(int commitTime) {
        fotaMgrRelay.startCommitProcess(commitTime);
    }

    public final LorvevelFotaMgr1568Relay getLorvevelFotaMgr1568Realy() {
        return fotaMgrRelay;
    }

    public final void updateTotalProgress(int progress, AgentPartnerEnum agentOrPartner) {

        // Once progress is full, later callbacks are ignored until startTransfer resets it to 0.
        if (currentProgress == 100) {
            logger.d(tag, "state = TotalProgress is 100 so skip");
            return;
        }

        // Ignores an agent report of 100 that arrives before any progress has been counted.
        if (agentOrPartner == AgentPartnerEnum.AGENT && currentProgress == 0 && progress == 100) {
            return;
        }

        // In dual mode each side covers half: agent progress 60 gives 30, and partner progress 40
        // gives 20 + 50 = 70.
        currentProgress = isDualTarget ? progress / 2 : progress;

        if (agentOrPartner == AgentPartnerEnum.PARTNER)
            currentProgress += 50;

        notifyFotaProgress(currentProgress);
    }


    public final void initFotaMgr() {
            // Callbacks from the manager are delivered with sdk.handler, the same handler
            // startDataTransfer posts its status dispatch to.
            fotaMgrRelay = new LorvevelFotaMgr1568Relay(linker, linkParam, sdk.handler);
            fotaMgrRelay.setBdAdress(device.getTargetAddr());
            fotaMgrRelay.registerLorvevelOtaListener(fotaListener);
            fotaMgrRelay.registerListener(clientAppListener);
    }

    public final boolean setFilePaths(FotaSettings fotaSettings) {
        // onFailed passes null to clear both paths; this counts as success.
        if (fotaSettings == null) {
            logger.d(tag, "state = doMgrSetFilePath: fotaSettings is null");
            fotaMgrRelay.setFilePath(null, null);
            return true;
        }

        String leftFilePath = fotaSettings.getLeftBinFilePath();
        String rightFilePath = fotaSettings.getRightBinFilePath();
        String vendorKey = sdk.extraInfo;

        String commonChipKey;

        String rightChipKey;

        // All six keys chosen below contain the substring DUAL_CHIP.
        if (sdk.mChipType == ChipType.AB158x_DUAL) {
            commonChipKey = "DUAL_CHIP_BT";

            rightChipKey = "DUAL_CHIP_ULL";
        } else if (sdk.mChipType == ChipType.AB157x_DUAL) {
            commonChipKey = "DUAL_CHIP_SLAVE";

            rightChipKey = "DUAL_CHIP_MASTER";
        } else {
            commonChipKey = "AB1565_DUAL_CHIP";

            rightChipKey = "AB1568_DUAL_CHIP";
        }


        // Paths are handed to the manager before checking. In the test below && binds tighter than
        // ||, and only a result of 0 rejects, so a file whose IC name record is missing or
        // unreadable (-1) passes. Because every right-side key contains DUAL_CHIP, the right file
        // is rejected exactly when its IC name lacks DUAL_CHIP; the left file needs vendorKey or
        // commonChipKey.
        fotaMgrRelay.setFilePath(leftFilePath, rightFilePath);
        // Reject the files when their IC name headers do not match the expected chips
        if (findHeaderMatchInFile(leftFilePath, vendorKey) == 0 &&
                findHeaderMatchInFile(leftFilePath, commonChipKey) == 0 ||
                findHeaderMatchInFile(rightFilePath, "DUAL_CHIP") == 0 &&
                findHeaderMatchInFile(rightFilePath, rightChipKey) == 0 &&
                findHeaderMatchInFile(rightFilePath, commonChipKey) == 0) {
            return false;
        }

        fotaMgrRelay.setFilePath(leftFilePath, rightFilePath);
        return true;
    }


    public final void startTransfer(int batteryThrd, boolean isBackground, boolean isAdaptive, int partialReadfLashLengthKB) {
        // Reset so that the stop-at-100 guard and the early agent-100 guard in updateTotalProgress
        // start fresh for this transfer.
        currentProgress = 0;
        // The address is read from the device again at each start, not taken from initFotaMgr.
        fotaMgrRelay.setBdAdress(device.getTargetAddr());
        fotaMgrRelay.setBackgroundModCmdCount(backgroundModCmdCount);
        fotaMgrRelay.start(batteryThrd, isBackground, isDualTarget, isAdaptive, partialReadfLashLengthKB);

    }


    public final void notifyFotaProgress(int progress) {

        if (this.statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }

        // Holds the same monitor as register and unregister, so the queue is not changed by those
        // calls during this pass.
        synchronized (statusListeners) {
            Iterator<LorvevelFOTAStatusListener> iterator = statusListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onFotaProgressChanged(progress);
            }
        }
    }

    private void notifyFotaStatus(FotaStatus type) {

        if (this.statusListener != null) {
            statusListener.onFotaStatusChanged(type);
        }

        synchronized (statusListeners) {
            Iterator<LorvevelFOTAStatusListener> iterator = statusListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onFotaStatusChanged(type);
            }
        }

    }

    public final void initDeviceAndLink() {
        device = connector.getDevice();
        linker = connector.getLorvevelLinker();
        statusListeners = new ConcurrentLinkedQueue<LorvevelFOTAStatusListener>();

        // BLE and LE Audio devices get GATT parameters with the related address and connection
        // priority 0; every other protocol uses SPP on the target address.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            GattLinkParam param = new GattLinkParam(device.getTargetAddr());
            param.setRelatedAddress(device.getRelatedDeviceMAC());
            param.setConnectionPriority(0);
            linkParam = param;
        } else {
            linkParam = new SppLinkParam(device.getTargetAddr());
        }
    }

    /**
     * Ids of the records that findHeaderMatchInFile walks. All are below 0x80, so comparing them
     * with a signed byte matches directly.
     */
    public enum FOTAHeaderType {
        PackageInfo(0x11),
        MoverInfo(0x12),
        VersionInfo(0x13),
        MoverSHA(0x14),
        IC_name(0x20),
        FW_name(0x21);

        private int mValue;

        /**
         * Constructs a header type.
         *
         * @param value id of the header type.
         */
        FOTAHeaderType(int value) {
            this.mValue = value;
        }

        /**
         * Get the id of the header type.
         *
         * @return id of the header type.
         */
        public int getValue() {
            return this.mValue;
        }
    }

    /**
     * Scans the FOTA headers of a bin file for the IC name.
     *
     * @return 1 if the IC name contains checkStr, 0 if it does not, -1 if no IC name was found or reading failed.
     */
    public final int findHeaderMatchInFile(String filePath, String checkStr) {
        // Stays -1 unless an IC_name record is reached.
        int ret = -1;
        FileInputStream fis = null;
        try {
        // Headers are searched from byte 256 up to the 4096-byte buffer. A single read may return
        // fewer bytes, leaving the rest of the buffer zero.
        int binFrom = 256;
        int binTo = 4096;

        fis = new PrivacyFileInputStream(new PrivacyFile(filePath), 0);
        byte[] binFile = new byte[binTo];
        fis.read(binFile);

        int index = binFrom;
        // Each record is a 2-byte id, of which only the first byte is compared, then a 2-byte
        // length whose bytes go to Converter.bytesToShort in reverse order, then the body.
        // Example: a VersionInfo record at 256 with length 8 puts the next record at 256 + 2 + 2 +
        // 8 = 268.
        while (index < binTo) {
            // copyOfRange pads with zeros past the buffer end, and a zero id falls to the final
            // else and ends the scan.
            byte[] eventId = Arrays.copyOfRange(binFile, index, index + 2);
            index += eventId.length;
            byte[] headerLengthByte = Arrays.copyOfRange(binFile, index, index + 2);
            index += headerLengthByte.length;
            int headerLength = Converter.bytesToShort(headerLengthByte[1], headerLengthByte[0]);

            if (FOTAHeaderType.PackageInfo.getValue() == eventId[0] || FOTAHeaderType.VersionInfo.getValue() == eventId[0]) {
                index += headerLength;
            } else if (FOTAHeaderType.MoverInfo.getValue() == eventId[0]) {

                // The MoverInfo body is a 4-byte count followed by that many 12-byte entries; the
                // length field is not used. A count of 3 moves index 4 + 36 = 40 bytes past the
                // length field.
                byte[] moverInfo = Arrays.copyOfRange(binFile, index, index + 4);
                index += moverInfo.length;
                index += Converter.bytesToInt32(moverInfo) * 12;
            } else if (FOTAHeaderType.MoverSHA.getValue() == eventId[0]) {
                // MoverSHA follows the same pattern: a 4-byte count, then 32 bytes per entry.
                byte[] prePost = Arrays.copyOfRange(binFile, index, index + 4);
                index += prePost.length;
                index += Converter.bytesToInt32(prePost) * 32;
            } else if (FOTAHeaderType.IC_name.getValue() == eventId[0] || FOTAHeaderType.FW_name.getValue() == eventId[0]) {
                // FW_name records are skipped by length; only an IC_name record decides the
                // result.
                if (eventId[0] == 0x20) {
                    String ICnameHex = Converter.hexToAsciiString(Arrays.copyOfRange(binFile, index, index + headerLength),
                            (byte) 0);
                    // Only the decoded name is upper-cased, so checkStr must already be upper case
                    // for its letters to match.
                    String ICName = ICnameHex.toUpperCase();
                    ret = (ICName.contains(checkStr) ? 1 : 0);

                    break;
                }
                index += headerLength;
            } else {
                // An unknown id ends the scan, leaving ret at -1.
                break;
            }
        }
        fis.close();
        } catch (Exception e) {
            // Errors are logged and the stream closed. ret keeps the value it held, which is -1
            // unless the IC name was already checked.
            logger.e(e);
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

}
