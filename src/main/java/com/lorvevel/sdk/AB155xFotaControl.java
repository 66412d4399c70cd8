/*
 * Drives firmware-over-the-air updates for a single or paired (agent and partner) earbud device by
 * wrapping a LorvevelFotaMgrEx built from the connector's device and linker. Public calls (request
 * version info, start transfer, stop, commit) each take the ReentrantLock `lock`, trying at once
 * and then waiting up to 10 s, before calling into the manager. Two manager listeners carry
 * results back: the extended listener updates progress, status and shared `sdk` flags, and the
 * plain listener records versions and partner-transfer completion. requestDFUInfo blocks on
 * `mFlowLock` until onVersionReceived notifies it or 5 s pass. Status and progress go to the
 * listener passed to startDataTransfer and to every registered listener.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelFotaExListener;
import com.lorvevel.libfota155x.LorvevelFotaListener;
import com.lorvevel.libfota155x.LorvevelFotaMgrEx;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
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
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AB155xFotaControl implements LorvevelFOTAControl {
    // Argument
    public LorvevelSDK sdk;
    public LorvevelDevice device;
    public LorvevelConnector connector;
    public FotaInfo fotaInfo;
    public LorvevelLinker linker;
    public String leftVersion, rightVersion;

    // FOTA utility
    public LorvevelFotaMgrEx fotaMgr;

    /**
     * Static bridges like this one take an explicit instance and read or write its private state;
     * the setters and the adder return the value that was stored.
     */
    public static void dispatchFotaProgress(AB155xFotaControl curInstance, int progress) {
        curInstance.notifyFotaProgress(progress);
    }

    public static Object getFlowLock(AB155xFotaControl curInstance) {
        return curInstance.mFlowLock;
    }

    public static boolean isMcSyncFota(AB155xFotaControl curInstance) {
        return curInstance.mIsMCSyncFOTA;
    }

    public static void dispatchFotaStatus(AB155xFotaControl curInstance, FotaStatus status) {
        curInstance.notifyFotaStatus(status);
    }

    public static boolean isAgentRightSide(AB155xFotaControl curInstance) {
        return curInstance.mAgentIsRightSide;
    }

    public static boolean isPartnerTransferComplete(AB155xFotaControl curInstance) {
        return curInstance.mIsPartnerTransferComplete;
    }

    // Setter
    public static boolean setPartnerTransferComplete(AB155xFotaControl curInstance, boolean flag) {
        curInstance.mIsPartnerTransferComplete = flag;
        return flag;
    }

    // adder
    public static int addProgress(AB155xFotaControl curInstance, int value) {
        curInstance.mCurrentProgress += value;
        return curInstance.mCurrentProgress;
    }

    // Getter
    public static int getProgressValue(AB155xFotaControl curInstance) {
        return curInstance.mCurrentProgress;
    }

    // Setter
    public static int setProgressValue(AB155xFotaControl curInstance, int progress) {
        curInstance.mCurrentProgress = progress;
        return progress;
    }

    // Locker
    public ReentrantLock lock;

    // Listener
    public ConcurrentLinkedQueue listeners;
    private final int API_TIMEOUT = 5000;
    public LorvevelLogger logger;
    public String logTag = "AB155xFotaControl";
    /**
     * Set from onAgentChannelReceived; decides which side's version counts as left or right and
     * the order of the two versions in FotaInfo.
     */
    private boolean mAgentIsRightSide = false;
    /**
     * Holds the combined percentage computed in onProgressChanged, before the minus-one adjustment
     * that is applied to reported values.
     */
    private int mCurrentProgress = 0;
    private boolean mIsPartnerTransferComplete = false;
    @Override
    public final int getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * True means both sides are updated together; requestDFUInfo(target) and startDataTransfer
     * overwrite it before each use.
     */
    private boolean mIsMCSyncFOTA = true;

    public static boolean setAgentRightSide(AB155xFotaControl curInstance, boolean agentIsRightSide) {
        curInstance.mAgentIsRightSide = agentIsRightSide;
        return agentIsRightSide;
    }

    private LorvevelFotaExListener mLorvevelFotaExListener = new LorvevelFotaExListener() {
        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            logger.d(logTag, "function = onAgentChannelReceived: isRightSide: " +
                    isRightSide);
            setAgentRightSide(AB155xFotaControl.this, isRightSide);
        }

        @Override
        public void onCompleted() {
            logger.d(logTag, "function = onCompleted");
        }

        @Override
        public void onDeviceRebooted() {
            logger.d(logTag, "function = onDeviceRebooted");
            // A reboot ends the flow as a success: both running flags are cleared before listeners
            // are told.
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            sdk.fotaStatus = FotaStatus.STATUS_SUCCEED;
            dispatchFotaStatus(AB155xFotaControl.this, sdk.fotaStatus);
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            logger.d(logTag, "function = onFailed: stageEnum: " +
                    stageEnum + "; errorEnum: " + errorEnum);
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            // Clears the firmware paths so a later start has to supply them again through
            // startDataTransfer.
            fotaMgr.setFilePath(null, null);
            // The manager's error code is turned into a FotaStatus and that becomes the SDK-wide
            // status seen by getOTAStatus.
            sdk.fotaStatus = FotaStatus.getEnum(errorEnum);
            dispatchFotaStatus(AB155xFotaControl.this, AB155xFotaControl.this.sdk.fotaStatus);
        }

        @Override
        public void onProgressChanged(int stageEnum, int progress) {
            // Stores the raw value first; in dual mode it is then halved, and 50 is added once
            // notifyPartnerTransferComplete has set the flag. Example: raw 60 before the partner
            // finishes gives 30; raw 60 after gives 80.
            setProgressValue(AB155xFotaControl.this, progress);
            if (isMcSyncFota(AB155xFotaControl.this)) {
                // 50/50 percent stands for agent/partner FOTA
                setProgressValue(AB155xFotaControl.this, progress / 2);
                if (isPartnerTransferComplete(AB155xFotaControl.this)) {
                    addProgress(AB155xFotaControl.this, 50);
                }
            }

            // Values above 50 are reported one lower, so a raw 100 gives 100 stored but 99
            // reported; 100 itself is only sent by onTransferCompleted. Values of 50 or less are
            // reported unchanged.
            int reportPro = (getProgressValue(AB155xFotaControl.this) > 50) ?
                    (getProgressValue(AB155xFotaControl.this) - 1) :
                    getProgressValue(AB155xFotaControl.this);
            dispatchFotaProgress(AB155xFotaControl.this, reportPro);
        }

        @Override
        public void onRhoNotification(int newAgentChannel) {
            logger.d(logTag, "function = onRhoNotification");
            // roleSwitching becomes true only when the new agent channel is zero, and is cleared
            // on any other value.
            sdk.roleSwitching = (newAgentChannel == 0x0);
        }

        @Override
        public void onTransferCompleted() {
            logger.d(logTag, "function = onTransferCompleted");
            // Full progress is reported before the status moves to STATUS_REBOOT; the running flag
            // is cleared because the remaining step is the commit that applyNewFirmware starts.
            dispatchFotaProgress(AB155xFotaControl.this, 100);
            sdk.fotaRunning = false;
            sdk.fotaStatus = FotaStatus.STATUS_REBOOT;
            dispatchFotaStatus(AB155xFotaControl.this, sdk.fotaStatus);
        }
    };

    private LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener() {
        @Override
        public void notifyBatterLevelLow() {

        }

        @Override
        public void notifyCompleted(String model) {

        }

        @Override
        public void notifyError(int errorCode, int errorType, String message) {

        }

        @Override
        public void notifyInterrupted(String message) {

        }

        @Override
        public void notifyPartnerTransferComplete() {
            // Read by onProgressChanged; startDataTransfer resets it to false so a previous run
            // cannot shift the new run's progress.
            setPartnerTransferComplete(AB155xFotaControl.this, true);
        }

        @Override
        public void notifyStateEnum(byte state, String model, int errorType) {

        }

        @Override
        public void notifyStatus(String message) {

        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaDualActionEnum) {

        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaSingleActionEnum) {

        }

        @Override
        public void onBatteryStatusReceived(byte connectionStatus, int batLv) {

        }

        @Override
        public void onModelNameReceived(String modelName) {

        }

        @Override
        public void onProgressUpdated(String model, int current,
                                      int total, int progress,
                                      int estimatedSecond, int type) {

        }

        @Override
        public void onRhoNotification(int newAgentChannel) {

        }

        @Override
        public void onVersionReceived(byte target, String fwVersion) {
            // The labelled block lets the early exits below skip the final notify without
            // returning from the method.
            예외처리: {
                // Asign FW version.
                if ((target == AgentPartnerEnum.AGENT.getId() &&
                        !isAgentRightSide(AB155xFotaControl.this)) ||
                        (target == AgentPartnerEnum.PARTNER.getId() &&
                                isAgentRightSide(AB155xFotaControl.this))) {
                    leftVersion = fwVersion;
                } else {
                    rightVersion = fwVersion;
                }

                // Single-side FOTA: notify as soon as one version is received.
                if (isMcSyncFota(AB155xFotaControl.this) == false) {
                    synchronized (getFlowLock(AB155xFotaControl.this)) {
                        fotaInfo = new FotaInfo(fwVersion, null);
                        logger.d(logTag, "state = notify FlowLock");
                        getFlowLock(AB155xFotaControl.this).notify();
                    }
                    break 예외처리;
                }

                // In dual mode, waits until both sides have reported; requestDFUInfo nulls both
                // versions first, so earlier replies do not count.
                if (leftVersion == null || rightVersion == null) {
                    break 예외처리;
                }

                synchronized (getFlowLock(AB155xFotaControl.this)) {
                    // Notify lock if FW version from dual side
                    // have received.
                    if(isAgentRightSide(AB155xFotaControl.this)) {
                        fotaInfo = new FotaInfo(rightVersion, leftVersion);
                    } else {
                        fotaInfo = new FotaInfo(leftVersion, rightVersion);
                    }
                    logger.d(logTag, "state = notify FlowLock");
                    getFlowLock(AB155xFotaControl.this).notify();
                }

            }
        }
    };
    /**
     * Monitor shared by requestDFUInfo (waits), onVersionReceived (notifies when versions are
     * ready) and stopDataTransfer (notifies to end a wait early).
     */
    private Object mFlowLock = new Object();

    public AB155xFotaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        super();
        // Init argument.
        this.sdk = sdk;
        this.logger = LorvevelLogger.getInstance();
        this.lock = new ReentrantLock();
        this.connector = connector;
        this.device = this.connector.getDevice();
        this.linker = this.connector.getLorvevelLinker();
        this.listeners = new ConcurrentLinkedQueue();

        // Init FOTA utility.
        LinkParam linkParam;
        // BLE and LE Audio devices use a GATT link that also carries the related device address;
        // every other protocol uses SPP.
        if (this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
            this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            linkParam = new GattLinkParam(this.device.getTargetAddr());
            ((GattLinkParam)linkParam).setRelatedAddress(this.device.getRelatedDeviceMAC());
        } else{
            linkParam = new SppLinkParam(this.device.getTargetAddr());
        }
        
        // The manager posts work through the SDK handler, and both listeners are registered under
        // logTag, the same key for each.
        this.fotaMgr = new LorvevelFotaMgrEx(this.device.getTargetAddr(),
                this.linker, linkParam, this.sdk.handler);
        this.fotaMgr.addLorvevelFotaListener(logTag, mLorvevelFotaExListener);
        this.fotaMgr.addListener(logTag, mLorvevelFotaListener);        
    }

    @Override
    public final boolean startDataTransfer(FotaSettings settings,
                                           LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = startDataTransfer-begin");
        logger.d(logTag, "variable = isBackgroundFOTA: " +
                settings.isBackgroundFOTA());
        logger.d(logTag, "variable = BatteryLevelThrd: " +
                settings.getBatteryLevelThrd());

        try {
            // A non-blocking attempt first, then up to 10 s of waiting; if the lock is still not
            // held nothing in the block runs and the method returns the current sdk.fotaRunning.
            if (this.lock.tryLock() ||
                    this.lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                LinkParam linkParam;
                GattLinkParam param;
                this.sdk.roleSwitching = false;
                mIsPartnerTransferComplete = false;
                // This listener is called by notifyFotaStatus and notifyFotaProgress in addition
                // to the registered ones, so a listener both registered and passed here hears each
                // event twice.
                this.fotaStatusListener = lorvevelFOTAStatusListener;
                // The manager takes the right path first and the left path second.
                fotaMgr.setFilePath(settings.getRightBinFilePath(),
                        settings.getLeftBinFilePath());

                if (this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                    this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                    // A fresh link parameter is built per start; unlike the one in the
                    // constructor, it also has its connection priority set to 0.
                    linkParam = (param = new GattLinkParam(this.device.getTargetAddr()));
                    param.setRelatedAddress(this.device.getRelatedDeviceMAC());
                    int CONN_PRIORITY_HIGH = 0;
                    param.setConnectionPriority(CONN_PRIORITY_HIGH);
                } else {
                    linkParam = new SppLinkParam(this.device.getTargetAddr());
                }

                // Dual target means both sides update together, which also turns on the 50/50
                // progress split.
                mIsMCSyncFOTA = settings.getFotaTarget()
                        == FotaSettings.FotaTargetEnum.Dual;
                this.fotaMgr.start(linkParam,
                        settings.getBatteryLevelThrd(),
                        settings.isBackgroundFOTA(),
                        mIsMCSyncFOTA,
                        true);
                this.sdk.fotaRunning = true;
                this.sdk.fotaStatus = FotaStatus.STATUS_STARTED;
                // The STARTED status is posted through sdk.handler rather than sent from this
                // thread while the lock is held.
                this.sdk.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchFotaStatus(AB155xFotaControl.this, AB155xFotaControl.this.sdk.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
            this.sdk.fotaRunning = false;
        } finally {
            // Unlocks only if held, because the lock may never have been taken when tryLock timed
            // out or threw.
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }

        logger.d(logTag, "function = startDataTransfer-end");
        return this.sdk.fotaRunning;
    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = registerOTAStatusListener-begin");
        // Synchronizing on the queue makes the contains-then-add pair atomic with respect to
        // unregister and the notify loops, so duplicates are not added.
        synchronized (this.listeners) {
            if (!this.listeners.contains(lorvevelFOTAStatusListener)) {
                this.listeners.add(lorvevelFOTAStatusListener);
            }
        }
        logger.d(logTag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(logTag, "function = stopDataTransfer-begin");

        boolean res = false;
        // requestDFUInfo keeps `lock` while waiting on mFlowLock, because Object.wait releases
        // only the monitor; waking it first lets that wait end so the tryLock below can succeed
        // within its timeout.
        synchronized (this.mFlowLock) {
            logger.d(logTag, "state = notify FlowLock");
            mFlowLock.notify();
        }

        try {
            if (this.lock.tryLock() ||
                    this.lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                // Returns true only when the lock was taken and cancel returned normally; cancel
                // results arrive through the listeners.
                this.fotaMgr.cancel();
                res = true;
            }
        } catch (Exception e) {
            logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }

        logger.d(logTag, "function = stopDataTransfer-end");
        return res;
    }

    @Override
    public final boolean applyNewFirmware(int delayTime) {
        logger.d(logTag, "function = applyNewFirmware-begin");
        try {
            if (this.lock.tryLock() ||
                    this.lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                // Marks the SDK as running again for the commit; completion comes back through
                // onDeviceRebooted or onFailed.
                this.sdk.fotaRunning = true;
                this.sdk.roleSwitching = false;
                fotaMgr.startCommitProcess(delayTime);
            }
        } catch (Exception e) {
            logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }

        logger.d(logTag, "function = applyNewFirmware-end");
        // Returns true even when the lock was not taken or an exception occurred; the outcome must
        // be read from getOTAStatus or the listeners.
        return true;
    }

    @Override
    public final void unregisterOTAStatusListener(
            LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        logger.d(logTag, "function = unregisterOTAStatusListener-begin");
        synchronized (this.listeners) {
            if (this.listeners.contains(lorvevelFOTAStatusListener)) {
                this.listeners.remove(lorvevelFOTAStatusListener);
            }
        }

        logger.d(logTag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return this.sdk.fotaStatus;
    }

    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        // Single selects a one-side version request; Dual and any other value select both sides.
        switch (target) {
            case Single:
                mIsMCSyncFOTA = false;
                break;
            case Dual:
            default:
                mIsMCSyncFOTA = true;
                break;
        }
        return requestDFUInfo();
    }

    @Override
    public final FotaInfo requestDFUInfo() {

        logger.d(logTag, "function = requestDFUInfo-begin");
        try {

            // The 10 s lock wait and the 5 s flow wait add up, so this call can block for about 15
            // s in total.
            if (this.lock.tryLock() ||
                    this.lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    // Clearing these under mFlowLock means a reply can only complete after the
                    // request is sent, since onVersionReceived needs the same monitor to notify.
                    fotaInfo = null;
                    leftVersion = null;
                    rightVersion = null;
                    if(mIsMCSyncFOTA) {
                        fotaMgr.getTwsFwVersion();
                    } else {
                        fotaMgr.getSingleFwVersion();
                    }
                    logger.d(logTag, "state = FlowLock with timeout 5s");
                    // Waits at most 5 s; on timeout, or when only one side answers in dual mode,
                    // fotaInfo stays null and null is returned.
                    mFlowLock.wait(5*1000);
                }
            }

        } catch (Exception e) {
            logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }


        logger.d(logTag, "function = requestDFUInfo-end");
        // fotaInfo is read after both locks are released, so it holds whatever onVersionReceived
        // last stored.
        return fotaInfo;
    }

    @Override
    public void preTransferInit() {
    }

    @Override
    public void postTransferCleanup() {
    }

    @Override
    public final void destroy() {
        logger.d(logTag, "function = destroy-begin");
        fotaMgr.destroy();
        logger.d(logTag, "function = destroy-end");
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Always returns null; ROFS information is not requested from this device family.
        return null;
    }

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    private void notifyFotaStatus(FotaStatus fotaStatus) {
        // The transfer-specific listener is called before the registered ones; each call runs on
        // the thread that raised the event.
        if (this.fotaStatusListener != null) {
            this.fotaStatusListener.onFotaStatusChanged(fotaStatus);
        }
        // Locking the queue keeps register and unregister calls from this class out while
        // listeners are called; a listener that blocks here also blocks those calls.
        synchronized (listeners) {
            for(LorvevelFOTAStatusListener l: (ConcurrentLinkedQueue<LorvevelFOTAStatusListener>)listeners) {
                l.onFotaStatusChanged(fotaStatus);
            }
        }
    }

    private void notifyFotaProgress(int progress) {
        if (this.fotaStatusListener != null) {
            this.fotaStatusListener.onFotaProgressChanged(progress);
        }
        synchronized (listeners) {
            // Progress goes out in the same order as status: first the listener passed to
            // startDataTransfer, then each registered listener.
            for(LorvevelFOTAStatusListener l: (ConcurrentLinkedQueue<LorvevelFOTAStatusListener>)listeners) {
                l.onFotaProgressChanged(progress);
            }
        }
    }

    // Listener
    public LorvevelFOTAStatusListener fotaStatusListener;
}
