/*
 * Turns read requests for one connected device into queued SDK flows and routes the device's
 * replies back to each caller. Public getters such as getDeviceType wrap a listener in a FlowObj
 * and add it to the LorvevelSDK singleton's queue. processFlow dispatches a flow to a do* method,
 * which only asks commonMgr to start the read. commonMgr answers through commonListener, which
 * packs the value into a LorvevelBaseMsg and hands it to updateResult. That method delivers it to
 * the running flow's listener under sdk.flowLock, then starts the next queued flow.
 */
package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

public class LorvevelCommonControl extends SDKBaseControl implements CommonControl {
    public String logTag6 = "LorvevelCommonControl";
    public LorvevelLogger logger6 = LorvevelLogger.getInstance();

    public LorvevelCommonMgr commonMgr;
    public LorvevelConnector connector;
    public LorvevelDevice device;
    public LorvevelSDK sdk;
    public AbstractHost host;
    public String targetAddr;

    /**
     * Each callback builds a fresh message, sets the message ID that matches the read, and reports
     * through sendResult. The result always reaches whichever flow is running in sdk.runningFlow,
     * not a flow carried by the callback.
     */
    public LorvevelCommonListener commonListener = new LorvevelCommonListener() {
        @Override
        public void OnRespSuccess(String message) {

        }

        @Override
        public void onNotifyAvailableDstId(byte typeID, byte typeVersion) {
            // Only typeVersion becomes the content, and the status is success every time.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.AVAILABLE_DST_ID);
            msg.setMsgContent(typeVersion);
            sendResult(LorvevelCommonControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        @Override
        public void onNotifyReadChipName(boolean success, String chipName) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.GET_CHIP_SETTING);
            msg.setMsgContent(chipName);
            sendResult(LorvevelCommonControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void onNotifyReadDeviceRole(boolean success, byte deviceRole) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_ROLE);
            msg.setMsgContent(deviceRole);
            sendResult(LorvevelCommonControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);

        }

        @Override
        public void onNotifyReadDeviceType(byte typeID, byte typeVersion) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_TYPE);
            // Earbuds need a nonzero typeID and a version of 0x00 or 0x02. For example, typeID
            // 0x01 with version 0x02 gives EARBUDS, and typeID 0x01 with version 0x01 gives
            // HEADSET. Any typeID of 0x00 gives HEADSET whatever the version.
            if (typeID != ((byte) 0x00) && (typeVersion == ((byte) 0x00) || typeVersion == ((byte) 0x02))) {
                msg.setMsgContent(DeviceType.EARBUDS);
            } else {
                msg.setMsgContent(DeviceType.HEADSET);
            }
            sendResult(LorvevelCommonControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

        @Override
        public void onNotifyReadNvdmVersion(boolean success, byte nvkeyStatus) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.NVDM_VERSION);
            msg.setMsgContent(nvkeyStatus);
            sendResult(LorvevelCommonControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void onResponseTimeout() {
            // A timeout carries no read of its own, so it borrows the running flow's message ID.
            // With no running flow the ID stays unset, and updateResult then delivers nothing.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            FlowObj flowObj = sdk.runningFlow;
            if (flowObj != null) {
                msg.setMessageId(flowObj.getMsgID());
            }

            sendResult(LorvevelCommonControl.this, LorvevelStatusCode.STATUS_TIMEOUT, msg);
        }

        @Override
        public void onStopped(String message) {
            // A stop is reported as a failure with the running flow's ID, and the message text is
            // not passed on.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            FlowObj flowObj = sdk.runningFlow;
            if (flowObj != null) {
                msg.setMessageId(flowObj.getMsgID());
            }

            sendResult(LorvevelCommonControl.this, LorvevelStatusCode.STATUS_FAIL, msg);
        }
    };

    @Override
    public final LorvevelCommonMgr getLorvevelCommonMgr() {
        return commonMgr;
    }

    public final LorvevelDevice getDevice() {
        return device;
    }

    /**
     * The device, its address and the host all come from the connector, so the connector must
     * already hold a device. Only BLE and LEA use GATT parameters with the related device address.
     * Every other protocol falls back to SPP.
     */
    public LorvevelCommonControl(LorvevelSDK _sdk, LorvevelConnector con) {
        sdk = _sdk;
        connector = con;
        device = connector.getDevice();
        targetAddr = device.getTargetAddr();
        host = connector.getLorvevelLinker().getHost(targetAddr);

        LinkParam linkParam = null;
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
            device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            linkParam = new GattLinkParam(device.getTargetAddr());
            ((GattLinkParam)linkParam).setRelatedAddress(device.getRelatedDeviceMAC());
        } else {
            linkParam = new SppLinkParam(device.getTargetAddr());
        }

        // commonMgr gets the SDK handler and reports to commonListener, which is registered under
        // logTag6. With stop-when-fail set, a failed read reaches the listener through onStopped
        // and is reported as STATUS_FAIL.
        commonMgr = new LorvevelCommonMgr(targetAddr, host, linkParam, sdk.handler);
        commonMgr.addListener(logTag6, commonListener);
        commonMgr.setMgrStopWhenFail(true);
    }

    /**
     * Static entry point so the anonymous listener can reach the private updateResult of its
     * enclosing control.
     */
    public static void sendResult(LorvevelCommonControl commonControl, LorvevelStatusCode code,
        LorvevelBaseMsg msg) {
        commonControl.updateResult(code, msg);
    }

    private void updateResult(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {
        logger6.d(logTag6, "function = updateResult");
        logger6.d(logTag6, "result = " + new Gson().toJson(msg));

        boolean lockAcquired = false;
        try {
            // Tries an immediate lock first, then waits up to 3000 ms. If both fail, the result is
            // dropped without a callback. An interrupt while waiting is caught and logged below.
            lockAcquired = sdk.flowLock.tryLock() || sdk.flowLock.tryLock(3000L,
                TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                final FlowObj flowObj = sdk.runningFlow;
                if (flowObj != null) {
                    doCallbackByThread(flowObj, code, msg);
                }
            }
        } catch (Exception e) {
            logger6.e(e);
        } finally {
            if (lockAcquired) {
                sdk.flowLock.unlock();
            }
        }

        // Runs outside the lock and after every result, even one dropped because the lock timed
        // out or no flow was running, so the queue keeps moving.
        LorvevelSDK.getInst().runNextFlow();
    }

    /**
     * Each result gets its own new thread, so the listener does not run on the thread holding
     * flowLock. Flows other than the four reads return without any callback.
     */
    private void doCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode code,
        final LorvevelBaseMsg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flowObj.getFlowEnum()) {
                        case GET_CHIP_NAME:
                        case GET_DEVICE_TYPE:
                        case GET_NVDM_VERSION:
                        case GET_DEVICE_ROLE:
                            // The global read hook runs before the flow's own listener. The
                            // getters accept a null listener, and a null here makes onRead throw,
                            // which the catch below only logs.
                            onGlobalRead(code, msg);
                            logger6.d(logTag6,
                                "state = updateOnRead: " + flowObj.getFlowEnum());
                            flowObj.getListener().onRead(code, msg);
                            break;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    logger6.e(e);
                }
            }
        }).start();
    }

    @Override
    public final boolean processFlow(FlowObj flowObj) {
        logger6.d(logTag6, "function = execFlow");

        logger6.d(logTag6, "variable = " + new Gson().toJson(flowObj));
        boolean result = false;
        switch (flowObj.getFlowEnum()) {
            case GET_CHIP_NAME:
                doGetChipName(flowObj);
                result = true;
                break;
            case GET_DEVICE_TYPE:
                doGetDeviceType(flowObj);
                result = true;
                break;
            case GET_NVDM_VERSION:
                doGetNvdmVersion(flowObj);
                result = true;
                break;
            case GET_DEVICE_ROLE:
                doGetDeviceRole(flowObj);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Each do* method ignores flowObj and returns once the request is issued. The reply arrives
     * later through commonListener.
     */
    public final void doGetChipName(FlowObj flowObj) {
        logger6.d(logTag6, "function = doGetChipName-begin");
        commonMgr.readChipName();
        logger6.d(logTag6, "function = doGetChipName-end");
    }

    public final void doGetDeviceRole(FlowObj flowObj) {
        logger6.d(logTag6, "function = doGetDeviceRole-begin");
        commonMgr.getDeviceRole();
        logger6.d(logTag6, "function = doGetDeviceRole-end");
    }

    public final void doGetDeviceType(FlowObj flowObj) {
        logger6.d(logTag6, "function = doGetDeviceType-begin");
        commonMgr.getDeviceType();
        logger6.d(logTag6, "function = doGetDeviceType-end");
    }

    public final void doGetNvdmVersion(FlowObj flowObj) {
        logger6.d(logTag6, "function = doGetNvdmVersion-begin");
        commonMgr.getNvdmVersion();
        logger6.d(logTag6, "function = doGetNvdmVersion-end");
    }

    @Override
    public final void getDeviceType(@Nullable LorvevelDeviceListener listener) {
        // Only queues the request, and it runs when the SDK reaches it in its flow queue. The
        // listener may be null.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_TYPE, LorvevelMessageID.DEVICE_TYPE,
            listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void getDeviceRole(@Nullable LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_ROLE, LorvevelMessageID.DEVICE_ROLE,
            listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public final void getChipSettings(@Nullable LorvevelDeviceListener listener) {
        // Chip settings are read as the chip name. The GET_CHIP_SETTING ID matches the ID
        // onNotifyReadChipName puts on its reply.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_CHIP_NAME,
            LorvevelMessageID.GET_CHIP_SETTING, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public final void getNvdmVersion(@Nullable LorvevelDeviceListener listener) {
        // The NVDM result content is the raw status byte from onNotifyReadNvdmVersion, not a
        // decoded version.
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_NVDM_VERSION,
            LorvevelMessageID.NVDM_VERSION, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }
}
