/*
 * Runs firmware and file-system updates of an AB1562 device, either in single mode (one device) or
 * in dual mode (an agent and a partner), by driving a LorvevelFotaMgrEx1562 that the constructor
 * creates over a GATT or SPP link. Query methods take controlLock, send a request to the manager
 * while holding flowLock, then wait on flowLock for up to API_TIMEOUT. The fotaListener callbacks
 * build fotaInfo or rofsInfo under flowLock and notify, and the query returns what was stored, or
 * null if nothing arrived in time. startDataTransfer sets file paths and starts the transfer;
 * after that, fotaExListener folds per-device progress into one 0 to 100 value and reports it, and
 * each status, to statusListener and to the registered listeners. mcSyncFota,
 * fileSystemNeedToUpgrade, readyToUpdateFileSystem and doingFsUpdating are shared by both
 * listeners and decide how progress and versions are read.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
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
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives an update of an AB1562 device through LorvevelFotaMgrEx1562. Blocking requests are
 * serialised by controlLock and completed by manager callbacks through flowLock.
 */
public class AB1562FotaControl implements LorvevelFOTAControl {
    /**
     * Milliseconds that query methods wait, both for controlLock and for a callback on flowLock;
     * startDataTransfer, stopDataTransfer and applyNewFirmware wait up to 10000 ms for controlLock
     * instead.
     */
    private final int API_TIMEOUT = 5000;
    public String tag = "AB1562FotaControl";
    public LorvevelSDK sdk;
    public LorvevelConnector connector;
    public LorvevelDevice device;
    public LorvevelLinker linker;
    /**
     * Registered status listeners, kept free of duplicates by register and unregister, and
     * iterated under the queue's own monitor by the notify methods.
     */
    public ConcurrentLinkedQueue listeners;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Serialises the public request methods: each one tries to take it at once, then waits up to
     * its timeout, and skips its work if neither attempt succeeds.
     */
    public ReentrantLock controlLock = new ReentrantLock();
    public LorvevelFotaMgrEx1562 fotaMgr;
    /**
     * Result slot of requestDFUInfo, cleared before the query and filled under flowLock by
     * onDualFotaInfoUpdated or onSingleFotaInfoUpdated, which both put the agent's version first.
     */
    public FotaInfo fotaInfo;
    /**
     * Result slot of requestROFSVersion and getRofsVersion, filled under flowLock by
     * onFileSystemVersionReceived.
     */
    public RofsInfo rofsInfo;
    public String leftVersion;
    public String rightVersion;
    public String leftFsVersion;
    public String rightFsVersion;
    /**
     * Set by onAgentChannelReceived; decides which side's version leads in fotaInfo and rofsInfo,
     * and which side has its major version zeroed in dual mode.
     */
    private boolean agentIsRightSide = false;
    /**
     * Combined progress stored by onProgressChanged; in dual mode it spans both devices and, when
     * the file system is upgraded too, both phases.
     */
    private int currentProgress = 0;
    private FotaSettings settings;
    /**
     * Listener passed to startDataTransfer; it is told before the registered listeners, so a
     * listener given both ways hears each event twice.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    private FotaSingleInfo singleInfo;
    private FotaDualInfo dualInfo;
    private boolean partnerTransferComplete = false;
    /**
     * True once the file-system phase has begun, either at start for SpecialUpgrade or after the
     * automatic commit in onTransferCompleted; it moves dual-mode progress into the upper half.
     */
    private boolean doingFsUpdating = false;
    /**
     * Set only by onFileSystemTypeReceived, so startDataTransfer checks for the file-system image
     * only if that callback has arrived before it.
     */
    private boolean fileSystemNeedToUpgrade = false;
    /**
     * Recomputed by each fota info callback and set true by RestoreNewFileSystem actions; if it is
     * false when a transfer with a pending file-system upgrade ends, the firmware is committed
     * automatically.
     */
    private boolean readyToUpdateFileSystem = true;
    /**
     * True for dual mode. requestDFUInfo(target) and requestROFSVersion set it from their target,
     * startDataTransfer sets it again, and every callback that splits work between agent and
     * partner reads it.
     */
    private boolean mcSyncFota = true;
    /**
     * Monitor on which the query methods wait and the callbacks notify; stopDataTransfer also
     * notifies it to wake a waiting query.
     */
    private Object flowLock = new Object();
    /** True while getRofsVersion waits for the agent alone, which answers once. */
    private boolean rofsAgentOnly = false;
    /**
     * Transfer-stage callbacks for progress, completion, failure and reboot; each updates the sdk
     * fields and dispatches to the listeners.
     */
    private LorvevelFotaExListener1562 fotaExListener = new LorvevelFotaExListener1562() {

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
            setAgentRightSide(isRightSide);
        }

        @Override
        public void onCompleted() {
            logger.d(tag, "function = onCompleted");
        }

        @Override
        public void onDeviceRebooted() {
            logger.d(tag, "function = onDeviceRebooted");
            // A reboot ends the run, so the running and role-switching flags are cleared before
            // STATUS_SUCCEED is reported.
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            sdk.fotaStatus = FotaStatus.STATUS_SUCCEED;
            dispatchFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            logger.d(tag, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);
            sdk.roleSwitching = false;
            sdk.fotaRunning = false;
            // Failure clears the image paths held by the manager; startDataTransfer hands them
            // over again on the next run.
            fotaMgr.setFilePath(null, null);
            // errorEnum is translated by FotaStatus.getEnum and becomes the reported status.
            sdk.fotaStatus = FotaStatus.getEnum(errorEnum);
            dispatchFotaStatus(sdk.fotaStatus);
        }

        @Override
        public void onProgressChanged(int role, int progress) {
            logger.d(tag, "function = onProgressChanged: role: " + role + "; progress: " + progress);
            // Raw 0 and 100 are never forwarded, and nothing is reported before startDataTransfer
            // has stored settings.
            if (progress == 0 || progress == 100 || getFotaSettings() == null) {
                // skip invalid progress
                logger.d(tag, "state = skip this progress update!");
                return;
            }
            // In background mode a raw 50 is dropped as well.
            if (getFotaSettings().isBackgroundFOTA() && progress == 50) {
                return;
            }
            // Single mode forwards the raw value unchanged; for example, 37 is reported as 37.
            if (!isMCSyncFota()) {
                setCurrentProgress(progress);
                dispatchFotaProgress(readCurrentProgress());
                return;
            }
            // With a file-system upgrade, the firmware phase fills 0 to 50 and the file-system
            // phase fills 50 to 100, each phase split between agent and partner.
            if (isFileSystemNeedToUpgrade()) {
                // ---- firmware and file system share the progress range
                if (isDoingFsUpdating()) {
                    // In the file-system phase, a partner raw 50 maps to 75 and any other value to
                    // 75 + (p - 50) / 2 with integer division, so raw 80 gives 90. An agent raw 50
                    // stays 50 and raw 70 gives 50 + 10 = 60.
                    if (role == AgentPartnerEnum.PARTNER.getId()) {
                        if (progress == 50) {
                            setCurrentProgress(75);
                        } else {
                            // Calculate progress percentage for partner
                            setCurrentProgress(75 + (progress - 50) / 2);
                        }
                    } else {
                        // agent side
                        if (progress == 50) {
                            setCurrentProgress(progress);
                        } else {
                            setCurrentProgress(50 + (progress - 50) / 2);
                        }
                    }
                } else if (readCurrentProgress() != 50) {
                    // In the firmware phase, an agent raw p gives p / 2 and the partner adds 25,
                    // so agent 60 gives 30 and partner 60 gives 55. Once the stored value is
                    // exactly 50, firmware-phase updates no longer change it and the stored 50 is
                    // sent again.
                    setCurrentProgress(progress / 2);
                    if (role == AgentPartnerEnum.PARTNER.getId()) {
                        addProgress(25);
                    }
                }
            } else {
                // ---- firmware only
                setCurrentProgress(progress / 2);
                // Firmware only: an agent raw p gives p / 2, within 0 to 50, and a partner raw p
                // gives p / 2 + 50, so partner 40 gives 70.
                if (role == AgentPartnerEnum.PARTNER.getId()) {
                    addProgress(50);
                }
            }
            // Notify progress
            dispatchFotaProgress(readCurrentProgress());
        }

        @Override
        public void onTransferCompleted() {
            logger.d(tag, "function = onTransferCompleted");
            // Acts only for a run started by startDataTransfer that is still marked as running.
            if (getFotaSettings() == null || !sdk.fotaRunning) {
                return;
            }
            // With a file-system upgrade, 100 is sent only when the agent state, and in dual mode
            // the partner state too, equals the compared value; otherwise 50 is sent. Neither
            // value is stored in currentProgress.
            if(isFileSystemNeedToUpgrade()){
                if (!isMCSyncFota()) {
                    if (getSingleInfo().agentFotaState.equals("02 22")) {
                        dispatchFotaProgress(100);
                    } else {
                        dispatchFotaProgress(50);
                    }
                } else {
                    if (getDualInfo().agentFotaState.equals("03 22")
                            && getDualInfo().partnerFotaState.equals("03 22")) {
                        dispatchFotaProgress(100);
                    } else {
                        dispatchFotaProgress(50);
                    }
                }
            } else {
                // FW only
                dispatchFotaProgress(100);
            }
            // A pending file-system upgrade that is not yet ready, outside background mode, leads
            // to an automatic commit of the new firmware; in every other case the run ends with
            // STATUS_REBOOT.
            if (isFileSystemNeedToUpgrade() && !isReadyToUpdateFileSystem() && !getFotaSettings().isBackgroundFOTA()) {
                // commit automatically and continue with the file system
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on its own thread, so the callback returns without waiting out the
                        // one-second sleep or the controlLock wait of up to 10 s inside
                        // applyNewFirmware.
                        try {
                            sdk.roleSwitching = false;
                            sdk.fotaRunning = false;
                            sdk.fotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
                            dispatchFotaStatus(sdk.fotaStatus);
                            // Listeners get STATUS_AUTO_REBOOT one second before the commit is
                            // requested.
                            Thread.sleep(1000);
                            applyNewFirmware(getFotaSettings().getBatteryLevelThrd());
                            // Set only after applyNewFirmware returns, so only progress arriving
                            // afterwards is mapped to the file-system half.
                            setDoingFsUpdating(true);
                        } catch (Exception e) {
                            logger.e(e);
                        }

                    }
                }).start();
            } else {
                sdk.fotaRunning = false;
                sdk.fotaStatus = FotaStatus.STATUS_REBOOT;
                dispatchFotaStatus(sdk.fotaStatus);
            }
        }
    };
    /**
     * Query and state callbacks for fota info, file-system type and versions, and available
     * actions; the info and version callbacks end the waits in the query methods.
     */
    private Lorvevel1562FotaListener fotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void onBatteryStatusReceived(byte role, int batteryLevel) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum action) {
            logger.d(tag, "function = onAvailableDualActionUpdated: " + action);
            // The RestoreNewFileSystem action marks the device ready for the file-system phase and
            // reports that status; other actions are only logged.
            if (action == FotaDualActionEnum.RestoreNewFileSystem) {
                setReadyToUpdateFileSystem(true);
                sdk.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                dispatchFotaStatus(sdk.fotaStatus);
            }
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) {
            logger.d(tag, "function = onAvailableSingleActionUpdated: " + action);
            if (action == FotaSingleActionEnum.RestoreNewFileSystem) {
                setReadyToUpdateFileSystem(true);
                sdk.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                dispatchFotaStatus(sdk.fotaStatus);
            }
        }

        @Override
        public void onProgressUpdated(String s, int i, int i1, int i2, int i3) {
            // No use
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo dualFotaInfo) {
            setDualInfo(dualFotaInfo);
            // A channel setting of 2 means the agent is the right ear, as the branch comments
            // state; any other value is treated as left.
            if (getDualInfo().agentAudioChannelSetting == 2) {
                // Agent is Right, Partner is Left
                rightVersion = getDualInfo().agentVersion;
                leftVersion = getDualInfo().partnerVersion;
            } else {
                // Agent is Left, Partner is Right
                rightVersion = getDualInfo().partnerVersion;
                leftVersion = getDualInfo().agentVersion;
            }
            // If either version is missing, nothing is stored or notified, so requestDFUInfo waits
            // out its timeout and returns null.
            if (leftVersion == null || rightVersion == null) {
                return;
            }
            logger.d(tag, "variable = mLeftVersion: " + leftVersion);
            logger.d(tag, "variable = mRightVersion: " + rightVersion);
            logger.d(tag, "variable = agentFotaState: " + getDualInfo().agentFotaState);
            logger.d(tag, "variable = partnerFotaState: " + getDualInfo().partnerFotaState);
            logger.d(tag, "variable = FotaStatus: " + sdk.getFotaStatus());
            FotaInfo.FlashSizeEnum flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;

            // A file-system upgrade is reported as the 2M flash layout; otherwise 4M is reported.
            if (isFileSystemNeedToUpgrade()) {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // Ready only when agent and partner report the same one of the two compared
                // states. In that case the agent side's major version is replaced with 0, so 3.1.4
                // becomes 0.1.4 and 5 becomes 0.
                if (getDualInfo().agentFotaState.equals("01 01") && getDualInfo().partnerFotaState.equals("01 01")
                        || getDualInfo().agentFotaState.equals("03 22") && getDualInfo().partnerFotaState.equals("03 22")) {
                    setReadyToUpdateFileSystem(true);
                    try {
                        // replace the major version of the agent side with 0
                        String sideVersion = isAgentRightSide() ? rightVersion : leftVersion;
                        // split takes a regular expression, hence the escaped dot.
                        String[] versionArray = sideVersion.split("\\.");
                        versionArray[0] = "0";
                        String imageVerison = "";
                        for (int i = 0; i < versionArray.length; i++) {
                            imageVerison += versionArray[i];
                            if (i != versionArray.length - 1)
                                imageVerison += ".";
                        }
                        sideVersion = imageVerison;
                        if (isAgentRightSide()) {
                            rightVersion = sideVersion;
                        } else {
                            leftVersion = sideVersion;
                        }
                    } catch (Exception ee) {
                        logger.e(ee);
                    }
                } else {
                    setReadyToUpdateFileSystem(false);
                }
            } else {
                flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                setReadyToUpdateFileSystem(false);
            }

            // Publishes under flowLock and wakes the thread waiting in requestDFUInfo; notify
            // wakes only one waiter.
            synchronized (getFlowLock()) {
                if (isAgentRightSide()) {
                    // The agent's version always goes first, whichever side the agent is on.
                    fotaInfo = new FotaInfo(rightVersion, leftVersion, flashSize, isReadyToUpdateFileSystem());
                } else {
                    fotaInfo = new FotaInfo(leftVersion, rightVersion, flashSize, isReadyToUpdateFileSystem());
                }
                logger.d(tag, "state = notify FlowLock");
                getFlowLock().notify();
            }
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaSingleInfo) {
            setSingleInfo(fotaSingleInfo);
            leftVersion = getSingleInfo().agentVersion;
            // Single mode reports one device as the agent; a null version leaves requestDFUInfo to
            // time out with null.
            if (leftVersion == null) {
                logger.d(tag, "state = mLeftVersion is null");
                return;
            }
            logger.d(tag, "variable = mLeftVersion: " + leftVersion);
            logger.d(tag, "variable = agentFotaState: " + getSingleInfo().agentFotaState);
            logger.d(tag, "variable = FotaStatus: " + sdk.getFotaStatus());
            FotaInfo.FlashSizeEnum flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
            if (isFileSystemNeedToUpgrade()) {
                // 2M
                flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // The same rule as dual mode with a single state check, so version 2.0.7 is
                // reported as 0.0.7 when ready.
                if (getSingleInfo().agentFotaState.equals("01 01") || getSingleInfo().agentFotaState.equals("02 22")) {
                    setReadyToUpdateFileSystem(true);
                    try {
                        // replace the major version with 0
                        String[] versionArray = leftVersion.split("\\.");
                        versionArray[0] = "0";
                        String imageVerison = "";
                        for (int i = 0; i < versionArray.length; i++) {
                            imageVerison += versionArray[i];
                            if (i != versionArray.length - 1)
                                imageVerison += ".";
                        }
                        leftVersion = imageVerison;
                    } catch (Exception ee) {
                        logger.e(ee);
                    }
                } else {
                    setReadyToUpdateFileSystem(false);
                }
            } else {
                // 4M
                setReadyToUpdateFileSystem(false);
            }

            synchronized (getFlowLock()) {
                // The second version is always null in single mode.
                fotaInfo = new FotaInfo(leftVersion, null, flashSize, isReadyToUpdateFileSystem());
                logger.d(tag, "state = notify FlowLock");
                getFlowLock().notify();
            }
        }

        @Override
        public void notifyStatus(String s) {
            // No use
        }

        @Override
        public void notifyInterrupted(String s) {
            // No use
        }

        @Override
        public void notifyCompleted(String s) {
            // No use
        }

        @Override
        public void notifyError(int i, int i1, String s) {
            // No use
        }

        @Override
        public void onFileSystemTypeReceived(boolean isAuto) {
            logger.d(tag, "function = onFileSystemTypeReceived: " + isAuto);
            setFileSystemNeedToUpgrade(isAuto);
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum roleEnum, String version) {
            logger.d(tag, "function = onFileSystemVersionReceived: role: " + roleEnum + "; version: " + version);
            if (isMCSyncFota()) {
                boolean isRight;
                boolean swapSide = false;
                // This reads the last dual info, or the reported agent channel when no dual info
                // has been stored yet.
                if (getDualInfo() != null ? getDualInfo().agentAudioChannelSetting == 2 : isAgentRightSide()) {
                    swapSide = true;
                }
                // Only the agent role sets isRight; a partner reply leaves it false.
                if (roleEnum == AgentPartnerEnum.AGENT) {
                    isRight = true;
                } else {
                    isRight = false;
                }
                // The XOR maps role to side. An agent on the left (swapSide false, isRight true)
                // fills leftFsVersion, an agent on the right fills rightFsVersion, and a partner
                // reply fills the opposite side.
                if (swapSide ^ isRight) {
                    leftFsVersion = version;
                } else {
                    rightFsVersion = version;
                }
            }
            // In single mode, or when the agent alone was asked, the first reply is published
            // immediately with no second version.
            if (!isMCSyncFota() || rofsAgentOnly) {
                // The result holds just this reply's version, with null in second place.
                synchronized (getFlowLock()) {
                    rofsInfo = new RofsInfo(version, null);
                    logger.d(tag, "state = notify FlowLock");
                    getFlowLock().notify();
                }
                return;
            }
            // In dual mode the waiter is woken only once both ears have answered.
            if (leftFsVersion == null || rightFsVersion == null) {
                // Until both sides are stored, the waiter keeps waiting, so a reply from only one
                // ear ends in the query's timeout and a null result.
                return;
            }
            synchronized (getFlowLock()) {
                // The agent's file-system version goes first, as in fotaInfo.
                if (isAgentRightSide()) {
                    rofsInfo = new RofsInfo(rightFsVersion, leftFsVersion);
                } else {
                    rofsInfo = new RofsInfo(leftFsVersion, rightFsVersion);
                }
                logger.d(tag, "state = notify FlowLock");
                getFlowLock().notify();
            }
        }
    };

    /**
     * Builds a link parameter for the device's preferred protocol: GATT for BLE and LEA, with the
     * related address, and SPP otherwise. It then creates the manager on the SDK handler and
     * registers both listeners under tag.
     */
    public AB1562FotaControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        this.device = connector.getDevice();
        this.linker = this.connector.getLorvevelLinker();
        this.listeners = new ConcurrentLinkedQueue();
        LinkParam param;
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            param = new GattLinkParam(device.getTargetAddr());
            ((GattLinkParam) param).setRelatedAddress(device.getRelatedDeviceMAC());
        } else {
            param = new SppLinkParam(device.getTargetAddr());
        }
        fotaMgr = new LorvevelFotaMgrEx1562(device.getTargetAddr(), linker, param, this.sdk.handler);
        fotaMgr.addLorvevelFotaListener(tag, fotaExListener);
        fotaMgr.addListener(tag, fotaListener);
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public void postTransferCleanup() {

    }

    private void setAgentRightSide(boolean isRight) {
        agentIsRightSide = isRight;
    }

    private Object getFlowLock() {
        return flowLock;
    }

    private boolean isAgentRightSide() {
        return agentIsRightSide;
    }

    private FotaSettings getFotaSettings() {
        return settings;
    }

    private boolean isMCSyncFota() {
        return mcSyncFota;
    }

    private int readCurrentProgress() {
        return currentProgress;
    }

    private int setCurrentProgress(int progress) {
        currentProgress = progress;
        return currentProgress;
    }

    private int addProgress(int progress) {
        currentProgress += progress;
        return currentProgress;
    }

    /**
     * The callbacks report through this and dispatchFotaProgress, which reach statusListener and
     * the listeners queue.
     */
    private void dispatchFotaStatus(FotaStatus status) {
        notifyFotaStatus(status);
    }

    private void dispatchFotaProgress(int progress) {
        notifyFotaProgress(progress);
    }

    private boolean isFileSystemNeedToUpgrade() {
        return fileSystemNeedToUpgrade;
    }

    private boolean setFileSystemNeedToUpgrade(boolean flag) {
        fileSystemNeedToUpgrade = flag;
        return fileSystemNeedToUpgrade;
    }

    private boolean isDoingFsUpdating() {
        return doingFsUpdating;
    }

    private boolean setDoingFsUpdating(boolean flag) {
        doingFsUpdating = flag;
        return doingFsUpdating;
    }

    /**
     * Calls statusListener first, then each registered listener in registration order while
     * holding the queue's monitor, so register and unregister wait until the loop has finished.
     */
    private void notifyFotaProgress(int progress) {
        logger.d(tag, "function = notifyFotaProgress: progress: " + progress);
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(progress);
        }
        synchronized (listeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener l : (ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener>) listeners) {
                l.onFotaProgressChanged(progress);
            }
        }
    }

    /**
     * Uses the same order and monitor as notifyFotaProgress, without logging.
     */
    private void notifyFotaStatus(FotaStatus status) {
        if (statusListener != null) {
            statusListener.onFotaStatusChanged(status);
        }
        synchronized (listeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener l : (ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener>) listeners) {
                l.onFotaStatusChanged(status);
            }
        }
    }

    private FotaSingleInfo getSingleInfo() {
        return singleInfo;
    }

    private FotaSingleInfo setSingleInfo(FotaSingleInfo info) {
        singleInfo = info;
        return singleInfo;
    }

    private FotaDualInfo getDualInfo() {
        return dualInfo;
    }

    private FotaDualInfo setDualInfo(FotaDualInfo info) {
        dualInfo = info;
        return dualInfo;
    }

    private boolean isReadyToUpdateFileSystem() {
        return readyToUpdateFileSystem;
    }

    private boolean setReadyToUpdateFileSystem(boolean ready) {
        readyToUpdateFileSystem = ready;
        return readyToUpdateFileSystem;
    }

    // override LorvevelFOTAControl method

    @Override
    public final FotaInfo requestDFUInfo() {
        // Asks the manager for single or dual fota info according to mcSyncFota and blocks for up
        // to API_TIMEOUT until onSingleFotaInfoUpdated or onDualFotaInfoUpdated notifies. The
        // query is sent while flowLock is held, so a callback on another thread cannot notify
        // before wait releases the monitor. If controlLock is not obtained in time, nothing is
        // sent and the previous fotaInfo is returned.
        logger.d(tag, "function = requestDFUInfo-begin");
        try {
            if (controlLock.tryLock() || controlLock.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (getFlowLock()) {
                    // Cleared so that a timeout, or a callback that returns early, yields null
                    // rather than the previous result.
                    fotaInfo = null;
                    // Clean un sync version
                    leftVersion = null;
                    rightVersion = null;
                    if (!isMCSyncFota()) {
                        fotaMgr.querySingleFotaInfo();
                    } else {
                        fotaMgr.queryDualFotaInfo();
                    }
                    logger.d(tag, "state = FlowLock with timeout 5s");
                    // Returns on a notify from a callback, on a notify from stopDataTransfer, or
                    // when the timeout expires.
                    getFlowLock().wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during the wait, sets the SDK status to
            // EXCEPTION and returns the current fotaInfo.
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            // The guard is needed because both tryLock attempts may have failed.
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    /**
     * Single selects single mode and every other target selects dual mode; the choice stays in
     * mcSyncFota for later calls and callbacks until it is set again.
     */
    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        switch (target) {
            case Single:
                mcSyncFota = false;
                break;
            default:
                mcSyncFota = true;
                break;
        }
        return requestDFUInfo();
    }

    /**
     * Uses the same wait pattern as requestDFUInfo. Single mode asks the agent only; dual mode
     * asks both, and onFileSystemVersionReceived notifies only after both versions have arrived.
     */
    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        logger.d(tag, "function = requestROFSVersion-begin");
        switch (target) {
            case Single:
                mcSyncFota = false;
                break;
            default:
                mcSyncFota = true;
                break;
        }
        try {
            if (controlLock.tryLock() || controlLock.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (getFlowLock()) {
                    rofsInfo = null;
                    // Both side slots are cleared so that the dual-mode check in the callback
                    // waits for fresh replies.
                    leftFsVersion = null;
                    rightFsVersion = null;
                    if (!isMCSyncFota()) {
                        fotaMgr.getRofsVersion(AgentPartnerEnum.AGENT);
                    } else {
                        fotaMgr.getRofsVersion(AgentPartnerEnum.BOTH);
                    }
                    logger.d(tag, "state = FlowLock with timeout 5s");
                    getFlowLock().wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = requestROFSVersion-end");
        return rofsInfo;
    }

    /**
     * Asks for the file-system version of the role matching deviceRole: master roles map to AGENT,
     * slave roles to PARTNER, and any other role to BOTH. Unlike requestROFSVersion, it leaves
     * mcSyncFota unchanged.
     */
    public final RofsInfo getRofsVersion(DeviceRole deviceRole) {
        logger.d(tag, "function = getRofsVersion-begin");
        try {
            if (controlLock.tryLock() || controlLock.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized (getFlowLock()) {
                    rofsInfo = null;
                    AgentPartnerEnum partnerEnum;
                    switch (deviceRole) {
                        case MASTER:
                        case TWS_MASTER:
                            partnerEnum = AgentPartnerEnum.AGENT;
                            break;
                        case SLAVE:
                        case TWS_SLAVE:
                            partnerEnum = AgentPartnerEnum.PARTNER;
                            break;
                        default:
                            partnerEnum = AgentPartnerEnum.BOTH;
                            break;
                    }
                    leftFsVersion = null;
                    rightFsVersion = null;
                    // For AGENT, the callback publishes the first reply even in dual mode instead
                    // of waiting for both sides.
                    rofsAgentOnly = partnerEnum == AgentPartnerEnum.AGENT;
                    fotaMgr.getRofsVersion(partnerEnum);
                    logger.d(tag, "state = FlowLock with timeout 5s");
                    getFlowLock().wait(API_TIMEOUT);
                    // Reset after the wait, so later replies follow the usual dual-mode rule
                    // again.
                    rofsAgentOnly = false;
                }
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = getRofsVersion-end");
        return rofsInfo;
    }

    /**
     * Stores the settings and listener, checks for the file-system image if one is needed, hands
     * image paths to the manager according to the fota type, and starts the transfer with
     * mcSyncFota taken from the target. The status is posted to the SDK handler after controlLock
     * is released. The result is sdk.fotaRunning, which this call sets true only once start has
     * been issued.
     */
    @Override
    public final boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = startDataTransfer-begin");
        logger.d(tag, "variable = isBackgroundFOTA: " + fotaSettings.isBackgroundFOTA());
        logger.d(tag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        logger.d(tag, "variable = mIsFileSystemNeedToUpgrade: " + fileSystemNeedToUpgrade);
        try {
            if (controlLock.tryLock() || controlLock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                sdk.fotaStatus = FotaStatus.STATUS_UNKNOWN;
                sdk.roleSwitching = false;
                partnerTransferComplete = false;
                settings = fotaSettings;
                statusListener = listener;
                // Check image is exist or not
                String fileSystemImgFilePath = null;
                if (fileSystemNeedToUpgrade) {
                    // The image is looked up next to the left firmware file by replacing every
                    // FotaPackage in its path, so /ota/FotaPackage_L.bin becomes
                    // /ota/FileSystemImage_L.bin.
                    fileSystemImgFilePath = fotaSettings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    if (!(new PrivacyFile(fileSystemImgFilePath)).exists()) {
                        // This status survives the catch below, which only overwrites
                        // STATUS_UNKNOWN.
                        sdk.fotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        throw new Exception("Cannot find the File System img file: " + fileSystemImgFilePath);
                    }
                }
                // Reset so that Typical runs start in the firmware phase; SpecialUpgrade sets it
                // back to true.
                doingFsUpdating = false;
                // setting file path according to the fota type and target
                switch (settings.getFotaType()) {
                    // Typical single passes the left image and the file-system path; Typical dual
                    // passes the right image, then the left, then the file-system path.
                    case Typical: {
                        if (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single) {
                            fotaMgr.setFilePath(settings.getLeftBinFilePath(), fileSystemImgFilePath);
                        } else {
                            fotaMgr.setFilePath(settings.getRightBinFilePath(), settings.getLeftBinFilePath(), fileSystemImgFilePath);
                        }
                        break;
                    }
                    case SpecialUpgrade:
                        // Only the file-system image is sent, so progress is mapped as the
                        // file-system phase from the start.
                        doingFsUpdating = true;
                        // Upgrade FileSystem only
                        fotaMgr.setFilePath(null, null, fileSystemImgFilePath);
                        break;
                }
                LinkParam param;
                if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                    param = new GattLinkParam(device.getTargetAddr());
                    ((GattLinkParam) param).setRelatedAddress(device.getRelatedDeviceMAC());
                    ((GattLinkParam) param).setConnectionPriority(0);
                } else {
                    param = new SppLinkParam(device.getTargetAddr());
                }
                // Only Dual selects dual mode here, replacing whatever the query methods set.
                mcSyncFota = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                fotaMgr.start(param, settings.getBatteryLevelThrd(), settings.isBackgroundFOTA(), mcSyncFota, true);
                sdk.fotaRunning = true;
                sdk.fotaStatus = FotaStatus.STATUS_STARTED;
            }
        } catch (Exception e) {
            logger.e(e);
            // A more specific status already set, such as FOTA_BIN_FILE_NOT_FOUND, is kept.
            if (sdk.fotaStatus == FotaStatus.STATUS_UNKNOWN) {
                sdk.fotaStatus = FotaStatus.EXCEPTION;
            }
        } finally {
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = startDataTransfer-end");
        // Posted on the SDK handler, so listeners receive the status this call ended with, whether
        // the run started or failed.
        sdk.handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchFotaStatus(sdk.fotaStatus);
            }
        });
        return sdk.fotaRunning;
    }

    @Override
    public final boolean stopDataTransfer() {
        logger.d(tag, "function = stopDataTransfer-begin");
        boolean result = false;
        // Wakes a query waiting on flowLock first, so that it releases controlLock and this call
        // can take the lock to cancel.
        synchronized (flowLock) {
            logger.d(tag, "state = notify FlowLock");
            flowLock.notify();
        }
        try {
            if (controlLock.tryLock() || controlLock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                fotaMgr.cancel();
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = stopDataTransfer-end");
        return result;
    }

    /**
     * Asks the manager to commit the transferred image, passing batteryLevel on, and marks the run
     * as active again. It returns true whether or not the commit was issued. onTransferCompleted
     * also calls it to move on to the file-system phase.
     */
    @Override
    public final boolean applyNewFirmware(int batteryLevel) {
        logger.d(tag, "function = applyNewFirmware-begin");
        try {
            if (controlLock.tryLock() || controlLock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                sdk.fotaRunning = true;
                sdk.roleSwitching = false;
                fotaMgr.startCommitProcess(batteryLevel);
            }
        } catch (Exception e) {
            logger.e(e);
            sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (controlLock.isHeldByCurrentThread()) {
                controlLock.unlock();
            }
        }
        logger.d(tag, "function = applyNewFirmware-end");
        return true;
    }

    @Override
    public final void registerOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = registerOTAStatusListener-begin");
        synchronized (listeners) {
            // Adding a listener that is already registered does nothing.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        logger.d(tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = unregisterOTAStatusListener-begin");
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
        logger.d(tag, "function = unregisterOTAStatusListener-end");
    }

    @Override
    public final LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return sdk.fotaStatus;
    }

    /**
     * Returns the last stored combined value; the 50 and 100 sent by onTransferCompleted are
     * dispatched without being stored.
     */
    @Override
    public final int getCurrentProgress() {
        return currentProgress;
    }

    @Override
    public final void destroy() {
        logger.d(tag, "function = destroy-begin");
        fotaMgr.destroy();
        logger.d(tag, "function = destroy-end");
    }

    /**
     * Gives callers direct access to the manager created in the constructor.
     */
    public final LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx1562() {
        return fotaMgr;
    }

}
