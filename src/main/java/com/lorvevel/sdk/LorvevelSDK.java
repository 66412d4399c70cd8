/*
 * Coordinates one connected device: it holds a connector built by init, creates controls lazily
 * according to the chip type, and runs queued requests one at a time. Callers get an instance from
 * getInst, call init to build the connector, and then fetch controls through the getters. Most
 * getters also need chipInitialized to be true. addFlow queues FlowObj requests. runNextFlow takes
 * the next one under the fair flowLock, and execFlow routes it by its FLOW_ENUM to the HA, EQ,
 * common or chip-specific device control. runningFlow stays set until that control returns false
 * or runNextFlow is called again, and addFlow starts the queue only while it is null. destroy,
 * initManagers and initFlowQueue tear down or reset these pieces under the same lock.
 */
package com.lorvevel.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelSDK {
    /**
     * Also names the handler thread, because field initializers run in order and this is assigned
     * before handlerThread is built.
     */
    public String logTag = "LorvevelSDK";
    private Context mCtx;
    /**
     * Started by both constructors, so every instance, including each per-device one, owns its own
     * thread. The handler posts to this thread's looper and is passed to the dump manager.
     */
    private HandlerThread handlerThread = new HandlerThread(logTag);
    public Handler handler ;
    /**
     * The flow most recently handed to a control, or null when idle. addFlow starts the queue only
     * while this is null, and runNextFlow, execFlow and initFlowQueue clear it.
     */
    public FlowObj runningFlow;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Fair reentrant lock around flow-queue transitions and control teardown. Each method first
     * tries an immediate tryLock, which may barge ahead of waiting threads, then a timed tryLock
     * of 3000 ms. If both fail, the method body is skipped without any error. Reentrancy lets
     * runNextFlow, execFlow, destroy and destroyManagers call each other on one thread while
     * holding it.
     */
    public ReentrantLock flowLock = new ReentrantLock(true);
    /**
     * Created eagerly when the class loads, which starts its handler thread at that moment. The
     * only context it keeps is the application context stored by init.
     */
    @SuppressLint("StaticFieldLeak")
    private static LorvevelSDK gSingletonInstance = new LorvevelSDK();
    private LorvevelDevice mLorvevelDevice = null;
    /**
     * Set by init and reset to UNKNOWN by initManagers. It picks which device and FOTA control the
     * getters build, and its name is pushed into the common, EQ and HA managers.
     */
    public ChipType mChipType = ChipType.UNKNOWN;
    public DeviceType mDeviceType = DeviceType.UNKNOWN;
    public String extraInfo = "";
    public FotaStatus fotaStatus = FotaStatus.STATUS_UNKNOWN;
    public boolean fotaRunning = false;
    public boolean roleSwitching = false;
    public boolean partnerExisting = false;
    /**
     * Device, EQ, FOTA and HA getters return null while this is false. Within this class it is
     * only ever cleared, in initManagers.
     */
    public boolean chipInitialized = false; //mChipType initialization

    public boolean agentRightSideDevice = false;
    //AB1568
    public int deviceRoleIndex = -1;

    /**
     * Starts out parsed from an empty byte array. getLorvevelHaControl reads its
     * sidetone-with-beamforming flag only when it builds an HA control, so replacing this object
     * later does not reach an HA control that already exists.
     */
    public LorvevelFeatureCapabilities audioFeatureCapabilities = new LorvevelFeatureCapabilities(new byte[0]);

    /**
     * Holds FlowObj items in FIFO order. addFlow appends without taking flowLock, while
     * runNextFlow polls and initFlowQueue clears only under it.
     */
    public ConcurrentLinkedQueue flowQueue = new ConcurrentLinkedQueue(); // Flow Queue
    /**
     * Null until init runs. Every control getter except the dump-manager getter returns null while
     * it is null. Each control is built around the connector present at the time it is created.
     */
    private LorvevelConnector mLorvevelConnector;
    /**
     * This field and those below are created on first use by their getter and rebuilt when the
     * connector's device address changes. init sets all of them to null, and initManagers resets
     * all but the FOTA controls, which only destroy and init clear.
     */
    private LorvevelCommonControl mLorvevelCommonControl;
    private LorvevelPEQControl mLorvevelEQControl;
    private LorvevelHaControl mLorvevelHaControl;
    private AB155xFotaControl mAB155xFotaControl;
    private AB1562FotaControl mAB1562FotaControl;
    private AB1568FotaControl mAB1568FotaControl;
    private AB1568RelayFotaControl mAB1568RelayFotaControl;
    private AB155xDeviceControl mAB155xDeviceControl;
    private AB1562DeviceControl mAB1562DeviceControl;
    private AB1568DeviceControl mAB1568DeviceControl;
    private AB158xDeviceControl mAB158xDeviceControl;
    private LorvevelDumpMgr mLorvevelDumpMgr;
    /**
     * Per-device instances keyed by LorvevelDevice, so lookups depend on LorvevelDevice's equals and
     * hashCode. These instances are separate from the getInst() singleton.
     */
    public static HashMap sdkInstances = new HashMap();

    /**
     * Request kinds a FlowObj can carry. execFlow uses the value alone to choose which control
     * processes the flow.
     */
    public enum FLOW_ENUM {
        GET_ALL_EQ_SETTINGS,
        GET_RUNNING_EQ_SETTINGS,
        SET_EQ_SETTINGS,
        RESET_EQ_SETTINGS,
        REPLACE_EQ_SETTINGS,
        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        GET_ANC_SETTINGS,
        SET_ANC_SETTINGS,
        SET_PURE_ANC_GAIN,
        SET_ANC_PT_IN_EAR_DETECTION,

        GET_AUTO_PLAY_PAUSE_STATUS,
        SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS,
        SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS,
        SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS,
        SET_FIND_MY_BUDS,

        //Gesture
        GET_GESTURE_STATUS,
        SET_GESTURE_STATUS,
        RESET_GESTURE_STATUS,

        GET_DYNAMIC_LR_GESTURE_STATUS,
        SET_DYNAMIC_LR_GESTURE_STATUS,
        //Gesture

        GET_RUNNING_OTA_INFO,

        GET_TWS_CONNECT_STATUS,

        SYNC_CRC_WITH_DEVICE,

        GET_SEALING_STATUS,
        GET_SEALING_STATUS_WITH_MUSIC,

        GET_BATTERY_INFO,

        GET_CHIP_NAME,
        GET_NVDM_VERSION,
        GET_DEVICE_ROLE,

        //Smart Switch
        GET_SMART_SWITCH_STATUS,
        SET_SMART_SWITCH_STATUS,
        //Smart Switch

        //Touch Customize
        GET_TOUCH_STATUS,
        SET_TOUCH_STATUS,
        //Touch Customize

        SEND_CUSTOM_CMD,
        GET_SDK_VERSION,

        //Share Mode
        GET_SHARE_MODE_STATE,
        SET_SHARE_MODE,
        //Share Mode

        GET_DEVICE_TYPE,

        GET_SIDETONE_STATUS,
        SET_SIDETONE_STATUS,
        GET_GAME_CHAT_MIX_RATIO,
        SET_GAME_CHAT_MIX_RATIO,
        GET_GAME_MIC_VOLUME,
        SET_GAME_MIC_VOLUME,

        GET_DYNAMIC_LR_STATUS,
        SET_DYNAMIC_LR_STATUS,

        GET_PAIRING_MODE_STATE,
        SET_PAIRING_MODE_STATE,

        GET_LINK_HISTORY,
        SET_DEVICE_LINK,

        GET_ADVANCED_PASSTHROUGH_STATUS,
        SET_ADVANCED_PASSTHROUGH_STATUS,

        START_ANC_USER_TRIGGER,
        STOP_ANC_USER_TRIGGER,
        RESTORE_ANC_USER_TRIGGER_COEF,
        UPDATE_ANC_USER_TRIGGER_COEF,
        GET_EAR_CANAL_COMPENSATION_STATUS,
        SET_EAR_CANAL_COMPENSATION_STATUS,

        GET_ENVIRONMENT_DETECTION_INFO,
        GET_ENVIRONMENT_DETECTION_STATUS,
        SET_ENVIRONMENT_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS,
        SET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_INDEX,
        GET_FULL_ADAPTIVE_ANC_STATUS,
        SET_FULL_ADAPTIVE_ANC_STATUS,

        GET_FULL_ADAPTIVE_ANC_PERFORMANCE,
        GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
        SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,

        //Wind noise
        GET_WIND_INFO,
        GET_WIND_DETECTION_STATUS,
        SET_WIND_DETECTION_STATUS,

        //Conversation Denoising Setting
        GET_CONVERSATION_DENOISING_SETTING,
        SET_CONVERSATION_DENOISING_SWITCH,
        SET_CONVERSATION_DENOISING_PT_GAIN_LEVEL,
        SET_CONVERSATION_DENOISING_EQ_MODE,
        SET_CONVERSATION_DENOISING_NR_OFFSET,

        //sound event detection
        GET_SOUND_EVENT_INFO,
        GET_SOUND_EVENT_DETECTION_STATUS,
        SET_SOUND_EVENT_DETECTION_STATUS,
        GET_HEAR_THROUGH_SWITCH_ONOFF,
        SET_HEAR_THROUGH_SWITCH_ONOFF,
        GET_HA_VOLUME_LEVEL_SETTING,
        SET_HA_VOLUME_LEVEL_SETTING,
        GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
        GET_HA_SPECIFIC_MODE_SETTING,
        SET_HA_SPECIFIC_MODE_SETTING,
        GET_HA_AEA_SETTING,
        SET_HA_AEA_SETTING,
        GET_HA_WNR_ONOFF,
        SET_HA_WNR_ONOFF,
        GET_HA_BEAMFORMING_SETTING,
        SET_HA_BEAMFORMING_SETTING,
        GET_HA_AFC_SETTING,
        SET_HA_AFC_SETTING,
        GET_HA_INR_SETTING,
        SET_HA_INR_SETTING,
        GET_HA_USER_EQ_SETTING,
        SET_HA_USER_EQ_SETTING,
        GET_HA_COARSE_USER_EQ_SETTING,
        SET_HA_COARSE_USER_EQ_SETTING,
        GET_HA_SPEAKER_REF_TABLE,

        GET_PURETONE_GENERATOR,
        SET_PURETONE_GENERATOR,

        GET_HA_MIX_MODE_SETTING,
        SET_HA_MIX_MODE_SETTING,

        GET_HA_TUNING_MODE_STATUS,
        SET_HA_TUNING_MODE_STATUS,

        GET_HA_TEST_MODE_STATUS,
        SET_HA_TEST_MODE_STATUS,

        RESTORE_HA_SETTING,

        SET_HA_MUTE_STATUS,

        GET_HOWLING_DETECTION_SETTING,
        SET_HOWLING_DETECTION_SETTING,

        GET_MPO_ADJUSTMENT,
        SET_MPO_ADJUSTMENT,

        GET_HA_INEAR_DETECTION_ONOFF,
        SET_HA_INEAR_DETECTION_ONOFF,

        GET_HA_MIC_CONTROL_CHANNEL,
        SET_HA_MIC_CONTROL_CHANNEL,

        CAL_HA_COMPENSATION,
        SAVE_HA_COMPENSATION,

        GET_AUDIOGRAM_INFO,
        SCAN_BROADCAST_SOURCE_BIS,
        SELECT_BROADCAST_SOURCE_BIS,
        PLAY_SUBGROUP_BIS,
        STOP_BIS,
        RESET_BIS,
        GET_BIS_STATE,
        SET_BROADCAST_CODE,

        CHECK_GROUP_CHAT_CAPABILITY ,
        GET_GROUP_CHAT_SWITCH,
        SET_GROUP_CHAT_SWITCH,
        GET_GROUP_CHAT_LIST_INFO ,
        GET_GROUP_CHAT_CONTEXT_INFO ,
        CREATE_GROUP_CHAT_INFO ,
        SET_GROUP_CHAT_ACTIVE_SWITCH,
        DELETE_GROUP_CHAT_INFO ,
        JOIN_GROUP_CHAT_INFO ,
        GET_GROUP_CHAT_VOLUME_CONTROL_SETTING ,
        SET_GROUP_CHAT_VOLUME_CONTROL_SETTING ,
        GET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING,
        SET_DL_HEARING_COMPENSATION_DRC_SWITCH_SETTING,
        GET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING,
        SET_DL_HEARING_COMPENSATION_DRC_LEVEL_SETTING,
        GET_AUDIO_FEATURE_CAPABILITY,

        GET_HEAR_THROUGH_MODE,
        SET_HEAR_THROUGH_MODE,
        GET_HA_SPECIFIC_MODE_NAME,

        GET_VIVID_PT_AFC_SETTING,
        SET_VIVID_PT_AFC_SETTING,
        GET_VIVID_PT_LDNR_SETTING,
        SET_VIVID_PT_LDNR_SETTING,
        GET_VIVID_PT_MODE,
        SET_VIVID_PT_MODE,
        GET_VIVID_PT_GAINTABLE_MAXCOUNT,
        GET_VIVID_PT_GAINTABLE,
        SET_VIVID_PT_GAINTABLE,

        GET_SIDETONE_SWITCH_ONOFF,
        SET_SIDETONE_SWITCH_ONOFF,
        GET_SIDETONE_VOLUME_LEVEL_SETTING,
        SET_SIDETONE_VOLUME_LEVEL_SETTING,
        GET_SIDETONE_RUNNING_SPECIFIC_MODE_SETTING,
        GET_SIDETONE_SPECIFIC_MODE_SETTING,
        SET_SIDETONE_SPECIFIC_MODE_SETTING,
        GET_SIDETONE_WNR_ONOFF,
        SET_SIDETONE_WNR_ONOFF,
        GET_SIDETONE_BEAMFORMING_SETTING,
        SET_SIDETONE_BEAMFORMING_SETTING,
        GET_SIDETONE_AFC_SETTING,
        SET_SIDETONE_AFC_SETTING,
        GET_SIDETONE_USER_EQ_SETTING,
        SET_SIDETONE_USER_EQ_SETTING,
        GET_SIDETONE_COARSE_USER_EQ_SETTING,
        SET_SIDETONE_COARSE_USER_EQ_SETTING,
        RESTORE_SIDETONE_SETTING,
        SET_NVKEY_RESP_NVID,
        GET_NVKEY_RESP_NVID,
        SUSPEND_DSP,
        RESUME_DSP,
        GET_HEARING_TEST_MODE,
        SET_HEARING_TEST_MODE,
    }


    /**
     * Starts the thread before building the handler, because getLooper blocks until the thread's
     * looper exists. No connector exists until init is called.
     */
    private LorvevelSDK() {
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

    }

    /**
     * Returns the eagerly built shared instance, which is never one of the per-device instances in
     * sdkInstances.
     */
    public static LorvevelSDK getInst() {
        return gSingletonInstance;
    }

    /**
     * Passing UNKNOWN means getLorvevelDeviceControl and getLorvevelFotaControl return null until
     * mChipType is given a known value.
     */
    public final void init(Context ctx) {
        logger.d(logTag, "function = init()");
        init(ctx, ChipType.UNKNOWN);
    }

    /**
     * On first request for a device, builds a new instance with its own handler thread and no
     * connector. The caller must still call init on it before any getter returns a control.
     */
    public static LorvevelSDK getInst(LorvevelDevice lorvevelDevice) {
        if (!sdkInstances.containsKey(lorvevelDevice)) {
            LorvevelSDK lorvevelSDK = new LorvevelSDK(lorvevelDevice);
            sdkInstances.put(lorvevelDevice, lorvevelSDK);
        }
        return (LorvevelSDK) sdkInstances.get(lorvevelDevice);
    }

    /**
     * Stores the application context, which outlives any activity passed in. Builds a new
     * connector, destroying any earlier one through destroy(), and drops the common, EQ, HA,
     * device and FOTA controls and the dump manager, so the
     * getters create fresh ones. chipType is stored as given, and chipInitialized is not changed
     * here.
     */
    public final void init(Context ctx, ChipType chipType) {
        logger.d(logTag, "function = init(): " + chipType);
        try {
            // Waits at most about three seconds for a running flow or teardown to release the
            // lock. On timeout the context, chip type and connector all stay as they were.
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                //init
                mCtx = ctx.getApplicationContext();
                this.mChipType = chipType;
                // A second init on the same instance first releases the old connector, FOTA
                // controls and managers through destroy, which re-enters flowLock on this thread.
                if (mLorvevelConnector != null) {
                    destroy();
                }
                // Controls built after this point wrap the new connector. The nulling that follows
                // stops getters from handing out controls bound to the old one.
                mLorvevelConnector = new LorvevelConnector(this, mCtx);
                mLorvevelCommonControl = null;
                mLorvevelHaControl = null;
                mLorvevelEQControl = null;
                mAB155xFotaControl = null;
                mAB1562FotaControl = null;
                mAB1568FotaControl = null;
                mAB1568RelayFotaControl = null;
                mAB155xDeviceControl = null;
                mAB1562DeviceControl = null;
                mAB1568DeviceControl = null;
                mAB158xDeviceControl = null;
                mLorvevelDumpMgr = null;


            }
        } catch (Exception e) {
            // Exceptions, such as the one a null ctx raises, are logged and not rethrown. Every
            // step after the failing one is skipped.
            logger.e(e);
        } finally {
            // The unlock runs only when this call actually took the lock, so a timed-out attempt
            // never releases a hold owned by someone else.
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }
    }

    /**
     * Same thread setup as the shared constructor, but it also records the device that this
     * instance is keyed by in sdkInstances.
     */
    private LorvevelSDK(LorvevelDevice lorvevelDevice) {
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.mLorvevelDevice = lorvevelDevice;
    }

    public final void addFlow(FlowObj flowObj) {
        logger.d(logTag, "function = addFlow-begin");
        // A null flow is dropped before it reaches the queue, so the queue never holds null.
        if (null == flowObj) {
            logger.d(logTag, "state = flowObj is null");
            return;
        } else {
            logger.d(logTag, "state = addFlow: " + flowObj.getFlowEnum());
            // Queued before the lock is taken. If the lock then times out, the flow stays queued
            // and runs on a later runNextFlow call.
            flowQueue.add(flowObj);

            try {
                if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                    // Starts the queue only when nothing is running. Otherwise the new flow waits
                    // behind runningFlow until runNextFlow is called again.
                    if (runningFlow == null) {
                        runNextFlow();
                    } else {
                        logger.d(logTag, "state = mRunningFlow: " + runningFlow.getFlowEnum());
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
            }
        }
        logger.d(logTag, "function = addFlow-end");
    }

    /**
     * Destroys the managers held inside each existing control, the PEQ, common and HA managers,
     * and the dump manager. It leaves every field pointing at its control, so callers such as init
     * and initManagers null the fields afterwards.
     */
    public final void destroyManagers() {
        logger.d(logTag, "function = destroyMgr-begin");
        try {
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // Each chip family owns a different set of managers. For example, the AB1568
                // control has three managers destroyed, while the AB155x control has only one.
                if (mAB155xDeviceControl != null)
                    mAB155xDeviceControl.getLorvevelMmiMgr().destroy();

                if (mAB1562DeviceControl != null) {
                    mAB1562DeviceControl.getLorvevelMmiMgr().destroy();
                    mAB1562DeviceControl.getLorvevelAncMgr().destroy();
                }

                if (mAB1568DeviceControl != null) {
                    mAB1568DeviceControl.getLorvevelMmiMgr1568().destroy();
                    mAB1568DeviceControl.getLorvevelMmiMgr().destroy();
                    mAB1568DeviceControl.getLorvevelAncMgr().destroy();
                }

                if (mAB158xDeviceControl != null) {
                    mAB158xDeviceControl.getLorvevelMmiMgr158x().destroy();
                    mAB158xDeviceControl.getLorvevelMmiMgr().destroy();
                    mAB158xDeviceControl.getLorvevelAncMgr().destroy();
                }

                if (mLorvevelEQControl != null) {
                    mLorvevelEQControl.getLorvevelPeqMgr().destroy();
                }
                if (mLorvevelCommonControl != null) {
                    mLorvevelCommonControl.getLorvevelCommonMgr().destroy();
                }
                if (mLorvevelHaControl != null) {
                    mLorvevelHaControl.getLorvevelHaMgr().destroy();
                }

                if (mLorvevelDumpMgr != null) {
                    mLorvevelDumpMgr.destroy();
                }
            }
        } catch (Exception e) {
            // An exception thrown by any destroy call is logged, and the managers after it in this
            // sequence are not destroyed.
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }
        logger.d(logTag, "function = destroyMgr-end");
    }

    /**
     * Reached from runNextFlow while flowLock is held, so processFlow runs under the lock. Other
     * threads calling addFlow or the teardown methods wait up to about three seconds for it.
     */
    public final void execFlow(FlowObj flowObj) {
        logger.d(this.logTag, "function = execFlow-begin");
        boolean ret;
        // HA, hear-through, vivid PT and sidetone flows go to the HA control. EQ flows go to the
        // PEQ control, and chip, version, role and type queries go to the common control. All
        // others go to the chip-specific device control, including constants listed in no case,
        // such as the BIS and group chat ones. mLorvevelHaControl, mLorvevelEQControl and
        // mLorvevelCommonControl are only assigned by their getters, so the matching getter must
        // have been called before such a flow runs.
        switch (flowObj.getFlowEnum()) {
            case GET_HA_VOLUME_LEVEL_SETTING:
            case SET_HA_VOLUME_LEVEL_SETTING:
            case GET_HA_AEA_SETTING:
            case SET_HA_AEA_SETTING:
            case GET_HA_WNR_ONOFF:
            case SET_HA_WNR_ONOFF:
            case GET_HA_BEAMFORMING_SETTING:
            case SET_HA_BEAMFORMING_SETTING:
            case GET_HA_AFC_SETTING:
            case SET_HA_AFC_SETTING:
            case GET_HA_INR_SETTING:
            case SET_HA_INR_SETTING:
            case GET_HA_USER_EQ_SETTING:
            case SET_HA_USER_EQ_SETTING:
            case GET_HA_COARSE_USER_EQ_SETTING:
            case SET_HA_COARSE_USER_EQ_SETTING:
            case GET_HA_RUNNING_SPECIFIC_MODE_SETTING:
            case GET_HA_SPECIFIC_MODE_SETTING:
            case SET_HA_SPECIFIC_MODE_SETTING:
            case GET_HA_MIX_MODE_SETTING:
            case SET_HA_MIX_MODE_SETTING:
            case GET_PURETONE_GENERATOR:
            case SET_PURETONE_GENERATOR:
            case GET_HA_TUNING_MODE_STATUS:
            case SET_HA_TUNING_MODE_STATUS:
            case GET_HA_TEST_MODE_STATUS:
            case SET_HA_TEST_MODE_STATUS:
            case SET_HA_MUTE_STATUS:
            case GET_HOWLING_DETECTION_SETTING:
            case SET_HOWLING_DETECTION_SETTING:
            case RESTORE_HA_SETTING:
            case GET_MPO_ADJUSTMENT:
            case SET_MPO_ADJUSTMENT:
            case GET_HA_INEAR_DETECTION_ONOFF:
            case SET_HA_INEAR_DETECTION_ONOFF:
            case GET_HA_SPEAKER_REF_TABLE:
            case GET_HA_MIC_CONTROL_CHANNEL:
            case SET_HA_MIC_CONTROL_CHANNEL:
            case CAL_HA_COMPENSATION:
            case SAVE_HA_COMPENSATION:
            case GET_AUDIOGRAM_INFO:
            case GET_HEAR_THROUGH_SWITCH_ONOFF:
            case SET_HEAR_THROUGH_SWITCH_ONOFF:
            case GET_HEAR_THROUGH_MODE:
            case SET_HEAR_THROUGH_MODE:
            case GET_VIVID_PT_AFC_SETTING:
            case SET_VIVID_PT_AFC_SETTING:
            case GET_VIVID_PT_LDNR_SETTING:
            case SET_VIVID_PT_LDNR_SETTING:
            case GET_VIVID_PT_MODE:
            case SET_VIVID_PT_MODE:
            case GET_VIVID_PT_GAINTABLE_MAXCOUNT:
            case GET_VIVID_PT_GAINTABLE:
            case SET_VIVID_PT_GAINTABLE:
            case GET_SIDETONE_SWITCH_ONOFF:
            case SET_SIDETONE_SWITCH_ONOFF:
            case GET_SIDETONE_VOLUME_LEVEL_SETTING:
            case SET_SIDETONE_VOLUME_LEVEL_SETTING:
            case GET_SIDETONE_RUNNING_SPECIFIC_MODE_SETTING:
            case GET_SIDETONE_SPECIFIC_MODE_SETTING:
            case SET_SIDETONE_SPECIFIC_MODE_SETTING:
            case GET_SIDETONE_WNR_ONOFF:
            case SET_SIDETONE_WNR_ONOFF:
            case GET_SIDETONE_BEAMFORMING_SETTING:
            case SET_SIDETONE_BEAMFORMING_SETTING:
            case GET_SIDETONE_AFC_SETTING:
            case SET_SIDETONE_AFC_SETTING:
            case GET_SIDETONE_USER_EQ_SETTING:
            case SET_SIDETONE_USER_EQ_SETTING:
            case GET_SIDETONE_COARSE_USER_EQ_SETTING:
            case SET_SIDETONE_COARSE_USER_EQ_SETTING:
            case RESTORE_SIDETONE_SETTING:
            case GET_HEARING_TEST_MODE:
            case SET_HEARING_TEST_MODE:
                // A null mLorvevelHaControl throws NullPointerException here. runNextFlow catches
                // it, discards this flow and moves on to the next one.
                ret = mLorvevelHaControl.processFlow(flowObj);
                break;
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
            case SET_EQ_SETTINGS:
            case REPLACE_EQ_SETTINGS:
            case RESET_EQ_SETTINGS:
                ret = mLorvevelEQControl.processFlow(flowObj);
                break;
            case GET_CHIP_NAME:
            case GET_NVDM_VERSION:
            case GET_DEVICE_ROLE:
            case GET_DEVICE_TYPE:
                ret = mLorvevelCommonControl.processFlow(flowObj);
                break;
            case GET_DEVICE_INFO:
            case SET_DEVICE_NAME:
            case GET_ANC_SETTINGS:
            case SET_ANC_SETTINGS:
            case SET_PURE_ANC_GAIN:
            case SET_ANC_PT_IN_EAR_DETECTION:
            case SYNC_CRC_WITH_DEVICE:
            case GET_SEALING_STATUS:
            case GET_SEALING_STATUS_WITH_MUSIC:
            case GET_AUTO_PLAY_PAUSE_STATUS:
            case SET_AUTO_PLAY_PAUSE_STATUS:
            case GET_MULTI_AI_STATUS:
            case SET_MULTI_AI_STATUS:
            case GET_AUTO_POWER_OFF_STATUS:
            case SET_AUTO_POWER_OFF_STATUS:
            case GET_FIND_MY_BUDS:
            case SET_FIND_MY_BUDS:
            case GET_GESTURE_STATUS:
            case SET_GESTURE_STATUS:
            case RESET_GESTURE_STATUS:
            case GET_DYNAMIC_LR_GESTURE_STATUS:
            case SET_DYNAMIC_LR_GESTURE_STATUS:
            case GET_RUNNING_OTA_INFO:
            case GET_SMART_SWITCH_STATUS:
            case SET_SMART_SWITCH_STATUS:
            case SEND_CUSTOM_CMD:
            case GET_SDK_VERSION:
            case GET_TWS_CONNECT_STATUS:
            case GET_BATTERY_INFO:
            case GET_SHARE_MODE_STATE:
            case SET_SHARE_MODE:
            case GET_SIDETONE_STATUS:
            case SET_SIDETONE_STATUS:
            case GET_GAME_CHAT_MIX_RATIO:
            case SET_GAME_CHAT_MIX_RATIO:
            case GET_GAME_MIC_VOLUME:
            case SET_GAME_MIC_VOLUME:
            case GET_DYNAMIC_LR_STATUS:
            case SET_DYNAMIC_LR_STATUS:
            case GET_PAIRING_MODE_STATE:
            case SET_PAIRING_MODE_STATE:
            case GET_LINK_HISTORY:
            case SET_DEVICE_LINK:
            case GET_ADVANCED_PASSTHROUGH_STATUS:
            case SET_ADVANCED_PASSTHROUGH_STATUS:
            case START_ANC_USER_TRIGGER:
            case STOP_ANC_USER_TRIGGER:
            case RESTORE_ANC_USER_TRIGGER_COEF:
            case UPDATE_ANC_USER_TRIGGER_COEF:
            case GET_EAR_CANAL_COMPENSATION_STATUS:
            case SET_EAR_CANAL_COMPENSATION_STATUS:
            case GET_ENVIRONMENT_DETECTION_INFO:
            case GET_ENVIRONMENT_DETECTION_STATUS:
            case SET_ENVIRONMENT_DETECTION_STATUS:
            case GET_ADAPTIVE_EQ_DETECTION_STATUS:
            case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case SET_ADAPTIVE_EQ_DETECTION_STATUS:
            case GET_ADAPTIVE_EQ_INDEX:
            case GET_FULL_ADAPTIVE_ANC_STATUS:
            case SET_FULL_ADAPTIVE_ANC_STATUS:
            case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
            case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
            case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
            case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
            case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
            case GET_WIND_INFO:
            case GET_WIND_DETECTION_STATUS:
            case SET_WIND_DETECTION_STATUS:
            case GET_CONVERSATION_DENOISING_SETTING:
            case SET_CONVERSATION_DENOISING_SWITCH:
            case SET_CONVERSATION_DENOISING_PT_GAIN_LEVEL:
            case SET_CONVERSATION_DENOISING_EQ_MODE:
            case SET_CONVERSATION_DENOISING_NR_OFFSET:
            case GET_SOUND_EVENT_INFO:
            case GET_SOUND_EVENT_DETECTION_STATUS:
            case SET_SOUND_EVENT_DETECTION_STATUS:
            case GET_NVKEY_RESP_NVID:
            case SET_NVKEY_RESP_NVID:
            case SUSPEND_DSP:
            case RESUME_DSP:
            default:
                // getBaseDeviceControl returns null when the connector is missing, chipInitialized
                // is false or mChipType matches no family. The resulting NullPointerException is
                // handled by runNextFlow, which drops the flow.
                ret = getBaseDeviceControl().processFlow(flowObj);
                break;
        }

        // A false result from processFlow means the flow ends at once. runningFlow is cleared and
        // the next queued flow starts on this same thread, so a run of flows that all return false
        // is handled by nested calls, one level per flow. A true result leaves runningFlow set,
        // which blocks addFlow from starting anything else.
        if (!ret) {
            logger.d(this.logTag, "state = ret is false");
            this.runningFlow = null;
            this.runNextFlow();
        }
        logger.d(this.logTag, "function = execFlow-end");
    }

    /**
     * Unlike the other control getters, this one does not check chipInitialized. It can therefore
     * be used right after init, while mChipType may still be UNKNOWN.
     */
    public final CommonControl getCommonControl() {
        if (mLorvevelConnector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }

        if (null == mLorvevelCommonControl) {
            logger.d(logTag, "state = create LorvevelCommonControl");
            mLorvevelCommonControl = new LorvevelCommonControl(this, getLorvevelDeviceConnector());
        } else if (isDifferentDevice(mLorvevelCommonControl.getDevice())) {
            mLorvevelCommonControl.getLorvevelCommonMgr().destroy();
            logger.d(logTag, "state = create another LorvevelCommonControl");
            mLorvevelCommonControl = new LorvevelCommonControl(this, getLorvevelDeviceConnector());
        }

        // Pushed again on every call, so a chip type assigned after the control was built still
        // reaches its manager the next time the control is fetched.
        mLorvevelCommonControl.getLorvevelCommonMgr().setChipType(mChipType.getName());

        return mLorvevelCommonControl;
    }

    /**
     * Tears everything down in this order: managers, FOTA controls, dump manager, then the
     * connector. The device, common, EQ and HA control fields keep their references, so init or
     * initManagers must run before those getters build fresh controls.
     */
    public final void destroy() {
        logger.d(logTag, "function = destroy()");

        try {
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // Re-enters flowLock on the same thread, so the manager teardown cannot be skipped
                // by a lock timeout once this method holds the lock.
                destroyManagers();

                // Each FOTA control is destroyed and nulled, so the next getLorvevelFotaControl
                // call builds a new one.
                if (mAB155xFotaControl != null) {
                    mAB155xFotaControl.destroy();
                    mAB155xFotaControl = null;
                }

                if (mAB1562FotaControl != null) {
                    mAB1562FotaControl.destroy();
                    mAB1562FotaControl = null;
                }

                if (mAB1568FotaControl != null) {
                    mAB1568FotaControl.destroy();
                    mAB1568FotaControl = null;
                }

                if (mAB1568RelayFotaControl != null) {
                    mAB1568RelayFotaControl.destroy();
                    mAB1568RelayFotaControl = null;
                }

                if (mLorvevelDumpMgr != null) {
                    mLorvevelDumpMgr.destroy();
                    mLorvevelDumpMgr = null;
                }

                // mLorvevelConnector is not cleared, so getters still see it as non-null after
                // destroy.
                mLorvevelConnector.destroy();
            }
        } catch (Exception e) {
            // On an instance where init never ran, the connector is null and its destroy call
            // throws. The exception is logged here after the earlier steps have already run.
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }
    }

    /**
     * Resets everything that depends on the chip while keeping the connector and FOTA controls.
     * Because chipInitialized becomes false, the device, EQ, FOTA and HA getters return null until
     * it is set true again.
     */
    public final void initManagers() {
        logger.d(logTag, "function = initMgr-begin");

        try {
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                destroyManagers();
                mLorvevelCommonControl = null;
                mLorvevelEQControl = null;
                mAB155xDeviceControl = null;
                mAB1562DeviceControl = null;
                mAB1568DeviceControl = null;
                mAB158xDeviceControl = null;
                mLorvevelHaControl = null;
                mLorvevelDumpMgr = null;
                // Reset together with chipInitialized, so that nothing can rebuild a control for
                // the previous chip family in between.
                mChipType = ChipType.UNKNOWN;
                chipInitialized = false;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }

        logger.d(logTag, "function = initMgr-end");
    }

    /**
     * Drops every pending flow and forgets the running one without telling its control. The next
     * addFlow therefore starts at once, even if the earlier control is still working.
     */
    public final void initFlowQueue() {
        logger.d(logTag, "function = initFlowQueue-begin");

        try {
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                flowQueue.clear();
                runningFlow = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }

        logger.d(logTag, "function = initFlowQueue-end");
    }

    /**
     * Compares the given device's target address with the address of the connector's current
     * device, using case-sensitive String.equals. For example, two addresses that differ only in
     * letter case count as different. It throws NullPointerException if the connector, either
     * device or the given device's address is null.
     */
    public final boolean isDifferentDevice(LorvevelDevice lorvevelDevice) {
        boolean result = false;
        LorvevelDevice currentDevice = mLorvevelConnector.getDevice();
        String targetAddr = lorvevelDevice.getTargetAddr();
        String currentTargetAddr = currentDevice.getTargetAddr();
        if (!targetAddr.equals(currentTargetAddr))
            result = true;
        return result;
    }

    public final LorvevelConnector getLorvevelDeviceConnector() {
        return mLorvevelConnector;
    }

    /**
     * Maps mChipType to one of four device-control families and caches one control per family.
     * Switching chip type therefore does not destroy the control of another family.
     */
    public final LorvevelDeviceControl getLorvevelDeviceControl() {
        if (mLorvevelConnector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }

        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }

        // AB1565_DUAL shares the AB1568 control, while AB1565_DUAL_V3 and AB1568_V3 go to the
        // AB158x control. UNKNOWN and any type not listed fall through to null.
        switch (mChipType) {
            case AB155x: {
                if (null == mAB155xDeviceControl) {
                    logger.d(logTag, "state = create AB155xDeviceControl");
                    mAB155xDeviceControl = new AB155xDeviceControl(this, getLorvevelDeviceConnector());
                } else if (isDifferentDevice(mAB155xDeviceControl.getDevice())) {
                    mAB155xDeviceControl.getLorvevelMmiMgr().destroy();
                    logger.d(logTag, "state = create another AB155xDeviceControl");
                    mAB155xDeviceControl = new AB155xDeviceControl(this, getLorvevelDeviceConnector());
                }

                return mAB155xDeviceControl;
            }
            case AB1562:
            case AB1562E: {
                if (null == mAB1562DeviceControl) {
                    logger.d(logTag, "state = create AB1562DeviceControl");
                    mAB1562DeviceControl = new AB1562DeviceControl(this, getLorvevelDeviceConnector());
                } else if (isDifferentDevice(mAB1562DeviceControl.getDevice())) {
                    mAB1562DeviceControl.getLorvevelMmiMgr().destroy();
                    mAB1562DeviceControl.getLorvevelAncMgr().destroy();
                    logger.d(logTag, "state = create another AB1562DeviceControl");
                    mAB1562DeviceControl = new AB1562DeviceControl(LorvevelSDK.this, getLorvevelDeviceConnector());
                }

                return mAB1562DeviceControl;
            }
            case AB1568:
            case AB1565_DUAL:
            case AB1568_DUAL: {
                if (null == mAB1568DeviceControl) {
                    logger.d(logTag, "state = create AB1568DeviceControl");
                    mAB1568DeviceControl = new AB1568DeviceControl(LorvevelSDK.this, getLorvevelDeviceConnector());
                } else if (isDifferentDevice(mAB1568DeviceControl.getDevice())) {
                    // All managers of the old control are destroyed here.
                    mAB1568DeviceControl.getLorvevelMmiMgr1568().destroy();
                    mAB1568DeviceControl.getLorvevelMmiMgr().destroy();
                    mAB1568DeviceControl.getLorvevelAncMgr().destroy();
                    logger.d(logTag, "state = create another AB1568DeviceControl");
                    mAB1568DeviceControl = new AB1568DeviceControl(LorvevelSDK.this, getLorvevelDeviceConnector());
                }

                return mAB1568DeviceControl;
            }
            case AB1568_V3:
            case AB157x:
            case AB158x:
            case AB159x:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3:
            case AB157x_DUAL:
            case AB158x_DUAL: {
                if (null == mAB158xDeviceControl) {
                    logger.d(logTag, "state = create AB158xDeviceControl");
                    mAB158xDeviceControl = new AB158xDeviceControl(this, getLorvevelDeviceConnector());
                } else if (isDifferentDevice(mAB158xDeviceControl.getDevice())) {
                    mAB158xDeviceControl.getLorvevelMmiMgr158x().destroy();
                    mAB158xDeviceControl.getLorvevelMmiMgr().destroy();
                    mAB158xDeviceControl.getLorvevelAncMgr().destroy();
                    logger.d(logTag, "state = create another AB158xDeviceControl");
                    mAB158xDeviceControl = new AB158xDeviceControl(LorvevelSDK.this, getLorvevelDeviceConnector());
                }
                return mAB158xDeviceControl;
            }
        }
        // Reached for UNKNOWN and for any chip type not listed in the cases above.
        return null;
    }

    /**
     * Lazily builds one EQ control and rebuilds it when the connector's device changes. It
     * requires the connector and chipInitialized, unlike getCommonControl.
     */
    public final PEQControl getLorvevelEQControl() {
        if (mLorvevelConnector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }

        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }

        if (null == mLorvevelEQControl) {
            logger.d(logTag, "state = create LorvevelPEQControl");
            mLorvevelEQControl = new LorvevelPEQControl(this, getLorvevelDeviceConnector());
        } else if (isDifferentDevice(mLorvevelEQControl.getDevice())) {
            mLorvevelEQControl.getLorvevelPeqMgr().destroy();
            logger.d(logTag, "state = create another LorvevelPEQControl");
            mLorvevelEQControl = new LorvevelPEQControl(this, getLorvevelDeviceConnector());
        }

        // Refreshed on every call, as in getCommonControl, so a later chip type change reaches an
        // existing EQ manager.
        mLorvevelEQControl.getLorvevelPeqMgr().setChipType(mChipType.getName());

        return mLorvevelEQControl;
    }

    /**
     * Caches one control per FOTA family. AB1568 and AB1568_V3 build the AB1568 control without an
     * extra argument. AB157x, AB158x and AB159x use the same field but pass 2. The dual types use
     * the relay control, and of those only AB157x_DUAL and AB158x_DUAL pass 2.
     */
    public final LorvevelFOTAControl getLorvevelFotaControl() {
        if (mLorvevelConnector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }

        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }

        switch (mChipType) {
            case AB155x: {
                if (null == mAB155xFotaControl) {
                    logger.d(logTag, "state = create AB155xFotaControl");
                    mAB155xFotaControl = new AB155xFotaControl(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB155xFotaControl.getDevice())) {
                    mAB155xFotaControl.destroy();
                    logger.d(logTag, "state = create another AB155xFotaControl");
                    mAB155xFotaControl = new AB155xFotaControl(this, mLorvevelConnector);
                }

                return mAB155xFotaControl;
            }
            case AB1562:
            case AB1562E: {
                if (null == mAB1562FotaControl) {
                    logger.d(logTag, "state = create AB1562FotaControl");
                    mAB1562FotaControl = new AB1562FotaControl(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1562FotaControl.getDevice())) {
                    mAB1562FotaControl.destroy();
                    logger.d(logTag, "state = create another AB1562FotaControl");
                    mAB1562FotaControl = new AB1562FotaControl(this, mLorvevelConnector);
                }

                return mAB1562FotaControl;
            }
            case AB1568:
            case AB1568_V3: {
                if (null == mAB1568FotaControl) {
                    logger.d(logTag, "state = create AB1568FotaControl");
                    mAB1568FotaControl = new AB1568FotaControl(this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1568FotaControl.getDevice())) {
                    mAB1568FotaControl.destroy();
                    logger.d(logTag, "state = create another AB1568FotaControl");
                    mAB1568FotaControl = new AB1568FotaControl(this, mLorvevelConnector);
                }

                return mAB1568FotaControl;
            }
            case AB157x:
            case AB158x:
            case AB159x: {
                // The shared field is rebuilt only on a device change, never on a chip type
                // change. Whatever constructor form was used first is kept, even if mChipType
                // later switches between AB1568 and AB158x.
                if (null == mAB1568FotaControl) {
                    logger.d(logTag, "state = create AB1568FotaControl");
                    mAB1568FotaControl = new AB1568FotaControl(this, mLorvevelConnector, 2);
                } else if (isDifferentDevice(mAB1568FotaControl.getDevice())) {
                    mAB1568FotaControl.destroy();
                    logger.d(logTag, "state = create another AB1568FotaControl");
                    mAB1568FotaControl = new AB1568FotaControl(this, mLorvevelConnector, 2);
                }

                return mAB1568FotaControl;
            }
            case AB1565_DUAL:
            case AB1568_DUAL:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3: {
                if (null == mAB1568RelayFotaControl) {
                    logger.d(logTag, "state = create AB1568RelayFotaControl");
                    mAB1568RelayFotaControl = new AB1568RelayFotaControl(LorvevelSDK.this, mLorvevelConnector);
                } else if (isDifferentDevice(mAB1568RelayFotaControl.getDevice())) {
                    mAB1568RelayFotaControl.destroy();
                    logger.d(logTag, "state = create another AB1568RelayFotaControl");
                    mAB1568RelayFotaControl = new AB1568RelayFotaControl(LorvevelSDK.this, mLorvevelConnector);
                }

                return mAB1568RelayFotaControl;
            }
            case AB157x_DUAL:
            case AB158x_DUAL: {
                if (null == mAB1568RelayFotaControl) {
                    logger.d(logTag, "state = create AB1568RelayFotaControl:2 pages");
                    mAB1568RelayFotaControl = new AB1568RelayFotaControl(LorvevelSDK.this, mLorvevelConnector, 2);
                } else if (isDifferentDevice(mAB1568RelayFotaControl.getDevice())) {
                    mAB1568RelayFotaControl.destroy();
                    logger.d(logTag, "state = create another AB1568RelayFotaControl:2 pages");
                    mAB1568RelayFotaControl = new AB1568RelayFotaControl(LorvevelSDK.this, mLorvevelConnector, 2);
                }

                return mAB1568RelayFotaControl;
            }

        }
        // Reached for UNKNOWN and for any chip type not listed, including AB1562E's neighbours
        // that have no case here.
        return null;
    }

    /**
     * Lazily builds the HA control. Unlike the EQ and common getters, it applies the chip type and
     * the sidetone-with-beamforming flag only when a control is first built or rebuilt for a new
     * device.
     */
    public final HAControl getLorvevelHaControl() {
        if (mLorvevelConnector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }

        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }

        if (null == mLorvevelHaControl) {
            logger.d(logTag, "state = create LorvevelHaControl");
            mLorvevelHaControl = new LorvevelHaControl(this, getLorvevelDeviceConnector());
            mLorvevelHaControl.getLorvevelHaMgr().setChipType(mChipType.getName());
            // Reads the current audioFeatureCapabilities, so the flag stays as it was at build
            // time until a device change forces a new control.
            mLorvevelHaControl.getLorvevelHaMgr().setIsSidetoneWithBfSupport(audioFeatureCapabilities.isSidetoneWithBfSupport());
        } else if (isDifferentDevice(mLorvevelHaControl.getDevice())) {
            mLorvevelHaControl.getLorvevelHaMgr().destroy();
            logger.d(logTag, "state = create another LorvevelHaControl");
            mLorvevelHaControl = new LorvevelHaControl(this, getLorvevelDeviceConnector());
            mLorvevelHaControl.getLorvevelHaMgr().setChipType(mChipType.getName());
            mLorvevelHaControl.getLorvevelHaMgr().setIsSidetoneWithBfSupport(audioFeatureCapabilities.isSidetoneWithBfSupport());
        }

        return mLorvevelHaControl;
    }

    /**
     * Builds the dump manager once and keeps returning it until destroy, init or initManagers
     * clear the field. There is no connector or chip check here.
     */
    public final  LorvevelDumpMgr getLorvevelLogDumpMgr() {
        if (mLorvevelDumpMgr == null) {
            logger.d(logTag, "state = create LorvevelLogDumpMgr");
            // Throws NullPointerException when init has not run, because the connector is
            // dereferenced directly. The exception reaches the caller uncaught.
            String targetDevice = getLorvevelDeviceConnector().getDevice().getTargetAddr();
            SppLinkParam linkParam = new SppLinkParam(targetDevice);
            // The same target address keys the link parameters and the host lookup. The manager
            // also gets the application context and this instance's handler, so its callbacks can
            // run on this instance's thread.
            mLorvevelDumpMgr = new LorvevelDumpMgr(targetDevice,getLorvevelDeviceConnector().getLorvevelLinker().getHost(targetDevice),linkParam,mCtx,handler);

        }

        return mLorvevelDumpMgr;
    }

    /**
     * Returns the live shared object, not a copy. Any change made through it is seen by the HA
     * getter on its next build.
     */
    public final LorvevelFeatureCapabilities getAudioFeatureCapabilities() {
        return audioFeatureCapabilities;
    }


    /**
     * Every device control returned by getLorvevelDeviceControl must also be an SDKBaseControl, or
     * this cast throws ClassCastException.
     */
    public final SDKBaseControl getBaseDeviceControl() {
        // Returns null in exactly the cases where getLorvevelDeviceControl does, so callers such
        // as execFlow must handle a null result.
        LorvevelDeviceControl lorvevelDeviceControl = getLorvevelDeviceControl();
        if (lorvevelDeviceControl == null) {
            return null;
        }
        return (SDKBaseControl)lorvevelDeviceControl;
    }

    public final ChipType getChipType() {
        return mChipType;
    }


    /**
     * Dereferences the connector directly, so calling this before init throws
     * NullPointerException.
     */
    public final ConnectionProtocol getConnectionProtocol() {
        return mLorvevelConnector.getDevice().getPreferredProtocol();
    }

    public final DeviceType getDeviceType() {
        return mDeviceType;
    }

    public final FotaStatus getFotaStatus() {
        return fotaStatus;
    }

    /**
     * Starts the next queued flow, or marks the queue idle when it is empty. If the lock cannot be
     * taken within about three seconds, nothing changes and runningFlow keeps its old value.
     */
    public final void runNextFlow() {
        logger.d(logTag, "function = runNextFlow-begin");
        try {
            if (flowLock.tryLock() || flowLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // An empty queue clears runningFlow, which lets the next addFlow start
                // immediately. The return still passes through the finally block that releases the
                // lock.
                if (flowQueue.isEmpty()) {
                    runningFlow = null;
                    logger.d(logTag, "state = mFlowQueue-isEmpty");
                    return;
                } else {
                    // poll can still return null if the queue emptied after the isEmpty check.
                    // runningFlow then becomes null, leaving the instance idle.
                    runningFlow = (FlowObj)flowQueue.poll();
                    if (runningFlow != null) {
                        execFlow(runningFlow);
                    } else {
                        logger.d(logTag, "state = mRunningFlow is null");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from execFlow, such as a missing control, discards the current flow
            // and starts the next one. The recursive call re-enters the lock this call already
            // holds.
            logger.e(e);
            runningFlow = null;
            runNextFlow();
        } finally {
            if (flowLock.isHeldByCurrentThread()) flowLock.unlock();
        }
        logger.d(logTag, "function = runNextFlow-end");
    }

    public final boolean isAgentRightSideDevice() {
        return agentRightSideDevice;
    }

    public final boolean isFotaRunning() {
        return fotaRunning;
    }

    public final boolean isPartnerExisting() {
        return partnerExisting;
    }

    public final boolean isRoleSwitching() {
        return roleSwitching;
    }

    /**
     * Stores the role index, which starts at -1, and forwards it only to the LEA state machine of
     * an existing AB1568 FOTA control. A FOTA control created later is not updated by this method.
     */
    public final void setDeviceRoleIndex(int index) {
        deviceRoleIndex = index;
        logger.d(logTag, "gDeviceRoleIndex = " + deviceRoleIndex);

        // Both checks are needed: the AB1568 control may not exist yet, and even when it does, its
        // LEA state machine may be null.
        if ((mAB1568FotaControl != null) && (mAB1568FotaControl.getLeaFotaStateMachine() != null)) {
            mAB1568FotaControl.getLeaFotaStateMachine().setConnectedDeviceRole(deviceRoleIndex);
        }
    }

    /**
     * Stores the flag and forwards it to an existing AB1568 FOTA state machine, following the same
     * conditions as setDeviceRoleIndex. The relay FOTA control is not updated here.
     */
    public final void setIsPartnerExisting(boolean existing) {
        partnerExisting = existing;
        logger.d(logTag, "gIsPartnerExisting = " + partnerExisting);

        if ((mAB1568FotaControl != null) && (mAB1568FotaControl.getLeaFotaStateMachine() != null)) {
            mAB1568FotaControl.getLeaFotaStateMachine().setIsPartnerExisting(partnerExisting);
        }
    }
}
