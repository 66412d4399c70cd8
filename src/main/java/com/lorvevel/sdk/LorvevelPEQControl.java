/*
 * Drives parametric-EQ reading and writing for one connected device by turning each public request
 * into a queued FlowObj and carrying it out through an asynchronous PEQ manager. The SDK hands the
 * running flow to processFlow, whose do* methods check parameters, store what later steps need in
 * fields such as mTmpEqSettings, mEqSettingList and the replace and reset fields, and start a
 * manager operation. The manager answers through mLorvevelPeqListener, whose callbacks either
 * start the next manager call or build a result message. Results, cancellations, timeouts and
 * errors all go through updateResult, which passes the message to the running flow's listener on a
 * new thread and then calls runNextFlow. The shared fields are written by one flow's do* method
 * and read by the callbacks that follow it.
 */
package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqListener;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.AudioPathRecord;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LorvevelPEQControl extends SDKBaseControl implements PEQControl {
    public LorvevelSDK sdk;
    public LorvevelDevice device;
    public AbstractHost host;
    public String targetAddr;
    public String TAG = "LorvevelPEQControl";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * 1-based position of the active EQ in the manager's record list, as reported by getPEQIdx. It
     * stays -1 until a GetEqSetting, UpdateAndSave or SetPEQGroupIdx completion refreshes it. It
     * is volatile so that writes made on callback threads are visible to other threads.
     */
    public volatile int currentPeqIndex = -1;
    /**
     * Number of device EQ records seen at the last refresh. getAllEqPayload compares
     * mEqSettingList's size against it to decide whether records remain to be converted.
     */
    public volatile int eqRecordCount = -1;
    /**
     * Keys into FlowObj's parameter map. The public request methods store values under them, and
     * the do* methods read them back with casts to Integer, LorvevelEQPayload or Boolean.
     */
    private final String KEY_CATEGORY_ID = "CategoryId";
    private final String KEY_CATEGORY_ID_TO = "CategoryIdTo";
    private final String KEY_PAYLOAD = "Payload";
    private final String KEY_SAVE_OR_NOT = "SaveOrNot";
    /**
     * Save flag of the set flow in progress. It decides whether a new custom entry joins
     * mEqSettingList, and it is forwarded to UpdateAndSavePeqData.
     */
    private boolean mTmpSaveOrNot = false;
    public LorvevelConnector connector;
    /**
     * Setting being built or reported by the current flow. doSetEqSettings, OnLoadPeqUiData and
     * OnLoadPeqUiExtData fill it, and it is sent as the single entry of the PEQ_INFO or
     * RUNNING_PEQ_STATUS message.
     */
    private LorvevelEQSettings mTmpEqSettings;
    /**
     * Replace-flow state set in doReplaceEqSettings and read later by the ReplacePEQSetting,
     * ReadUiExtData and UpdateUiExtData callbacks.
     */
    private int mCategoryIdFrom;
    private int mCategoryIdTo;
    /**
     * Preset chosen by resetEQSetting. It is passed to resetPeqSubsetContent once the backup
     * subset has loaded.
     */
    private int mPresetIndex;
    private int mReplaceEqNvOffset = -1;
    private int mEqIndexReplaceTo = -1;
    public LorvevelPeqMgr peqMgr;
    /**
     * Local copy of the device's EQ list in record order: position i holds the entry for EQ index
     * i + 1, which is why callers index it with getEqIndex(...) - 1. The get-all flow rebuilds it,
     * and the set and replace flows edit it.
     */
    private LinkedList<LorvevelEQSettings> mEqSettingList = new LinkedList();
    private boolean isUpdateSubsetOk = false;
    /**
     * Phase codes passed to UpdateAndSavePeqData, one for each realtime-update flag set on the
     * payload.
     */
    private final byte PHASE_A2DP = 0x0;
    private final byte PHASE_LINEIN = 0x10;
    private final byte PHASE_USB1 = 0x4;

    /**
     * Binds to the connector's device and to the host for that device's address, then creates the
     * PEQ manager for the same address.
     */
    public LorvevelPEQControl(LorvevelSDK sdk, LorvevelConnector connector) {
        this.sdk = sdk;
        this.connector = connector;
        this.device = this.connector.getDevice();
        this.targetAddr = this.device.getTargetAddr();
        this.host = this.connector.getLorvevelLinker().getHost(this.targetAddr);
        LinkParam linkParam;
        // PROTOCOL_BLE and PROTOCOL_LEA links use a GATT parameter that also carries the related
        // device's address; every other protocol uses SPP.
        if (this.device.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_BLE &&
            this.device.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_LEA) {
            linkParam = new SppLinkParam(this.device.getTargetAddr());
        } else {
            linkParam = new GattLinkParam(this.device.getTargetAddr());
            linkParam.setRelatedAddress(this.device.getRelatedDeviceMAC());
        }

        this.peqMgr = new LorvevelPeqMgr(this.targetAddr, this.host, linkParam, sdk.handler);
        // mLorvevelPeqListener is declared further down, but as a field initializer it is assigned
        // before this constructor body runs, so the listener registered here under TAG is not
        // null.
        this.peqMgr.addListener(this.TAG, this.mLorvevelPeqListener);
        this.peqMgr.setMgrStopWhenFail(true);
    }

    /**
     * Delivers a result off the caller's thread. Set, replace and reset flows go to
     * onGlobalChanged and then to the flow's onChanged, while the two get flows go to onGlobalRead
     * and then to onRead. Any other flow kind gets no callback. Exceptions are logged, so they end
     * only this thread.
     */
    private void doCallbackByThread(final FlowObj flowObj, final LorvevelStatusCode statusCode, final LorvevelBaseMsg msg) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    switch(flowObj.getFlowEnum()) {
                        case SET_EQ_SETTINGS:
                        case REPLACE_EQ_SETTINGS:
                        case RESET_EQ_SETTINGS:
                            LorvevelPEQControl.this.onGlobalChanged(statusCode, msg);
                            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = updateOnChanged: " + flowObj.getFlowEnum());
                            flowObj.getListener().onChanged(statusCode, msg);
                            break;
                        case GET_ALL_EQ_SETTINGS:
                        case GET_RUNNING_EQ_SETTINGS:
                            LorvevelPEQControl.this.onGlobalRead(statusCode, msg);
                            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = updateOnRead: " + flowObj.getFlowEnum());
                            flowObj.getListener().onRead(statusCode, msg);
                    }
                } catch (Exception e) {
                    LorvevelPEQControl.this.logger.e(e);
                }

            }
        })).start();
    }

    /**
     * Expands a payload into a fixed ten-band layout. Band i takes its type, frequency and gain
     * from the i-th IIR parameter, and its bandwidth is frequency / Q; for example, frequency 1000
     * with Q 2 gives 500. Parameters past bandCount become a filler band of type 2 with zero
     * values and last argument 0. Parameters beyond the tenth are dropped.
     */
    private PeqUiDataStru genPeqUiDataStru(LorvevelEQPayload eqPayload) {
        PeqBandInfo[] bands = new PeqBandInfo[10];
        List<LorvevelEQPayload.EQIDParam> iirParamList = eqPayload.getIirParams();

        for(int i = 0; i < iirParamList.size() && i < bands.length; ++i) {
            float freqLevel = iirParamList.get(i).getFrequency();
            float bandwidth = iirParamList.get(i).getFrequency() / (float)iirParamList.get(i).getQValue();
            float gainLevel = iirParamList.get(i).getGainValue();
            byte type = (byte)iirParamList.get(i).getBandType();
            if (i < eqPayload.getBandCount()) {
                bands[i] = new PeqBandInfo(type, freqLevel, bandwidth, gainLevel, (byte)1);
            } else {
                bands[i] = new PeqBandInfo((byte)2, 0, 0, 0, (byte)0);
            }
        }

        // Fills the slots the IIR list did not reach, so every one of the ten slots holds a band.
        // The loop does nothing when the list has ten or more entries.
        for(int i = iirParamList.size(); i < 10; ++i) {
            bands[i] = new PeqBandInfo((byte)2, 0, 0, 0, (byte)0);
        }

        PeqUiDataStru peqUiStru = new PeqUiDataStru(bands);
        // Only the left gain becomes the master gain.
        peqUiStru.setMasterGain(eqPayload.getLeftGain());
        peqUiStru.setAutoRescale(eqPayload.getAutoRescale());
        return peqUiStru;
    }

    /**
     * With a list of sample rates, stores a bit mask with bit r.ordinal() set for each rate, which
     * is the mask layout convertToSampleRates decodes. Without a list, it stores the single sample
     * rate unchanged.
     */
    private PeqUiExtDataStru genPeqUiExtDataStru(int categoryId, LorvevelEQPayload eqPayload) {
        PeqUiExtDataStru peqUiExtStru = new PeqUiExtDataStru();
        peqUiExtStru.setCategoryID(categoryId);
        peqUiExtStru.setPayloadID(eqPayload.getIndex());
        int sampleBit;
        if (eqPayload.getAllSampleRates() != null) {
            sampleBit = 0;

            for(int value : eqPayload.getAllSampleRates()) {
                Rate r = this.toRate(value);
                sampleBit |= 1 << r.ordinal();
            }

            peqUiExtStru.setSampleRate(sampleBit);
        } else {
            peqUiExtStru.setSampleRate(eqPayload.getSampleRate());
        }

        peqUiExtStru.setBandCount((short)eqPayload.getBandCount());
        peqUiExtStru.setMasterGain(eqPayload.getLeftGain());
        return peqUiExtStru;
    }

    /**
     * Reports the whole cached list as PEQ_INFO. It passes a copy, so later edits to
     * mEqSettingList do not change the message already handed off.
     */
    private void notifyGetAllEqPayload() {
        this.logger.d(this.TAG, "function = notifyGetAllEqPayload()");
        LinkedList<LorvevelEQSettings> lorvevelEQSettingList = new LinkedList();
        lorvevelEQSettingList.addAll(this.mEqSettingList);
        LorvevelBaseMsg lorvevelEQInfoMsg = new LorvevelEQStatusMsg(lorvevelEQSettingList);
        lorvevelEQInfoMsg.setMessageId(LorvevelMessageID.PEQ_INFO);
        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelEQInfoMsg);
    }

    /**
     * Resumable walk over the manager's EQ records that starts at mEqSettingList's size, so
     * earlier records are not converted twice. A record with category up to 100 becomes a
     * payload-free entry at once. The first custom record (above 100) starts an asynchronous load
     * and returns, and the LoadUiData completion calls this method again. Example with records [3,
     * 101, 5]: the first pass adds 3 and loads 101, OnLoadPeqUiData appends 101, and the next pass
     * starts at i = 2, adds 5 and, because it is the last record, notifies.
     */
    private void getAllEqPayload() {
        this.logger.d(this.TAG, "function = getAllEqPayload()");

        int i = this.mEqSettingList.size();
        if (i < this.eqRecordCount) {
            for(; i < this.peqMgr.gMgrPeqData.getEqRecordSize(); ++i) {
                AudioPathRecord eqRecord = this.peqMgr.gMgrPeqData.getEqRecord(i);
                int categoryId = eqRecord.catID;
                LorvevelEQSettings lorvevelEQSettings;
                if (categoryId > 100) {
                    this.getCustomEqPayload(eqRecord.offset);
                    return;
                }

                lorvevelEQSettings = this.generatePresetEqSetting(categoryId);
                this.mEqSettingList.add(lorvevelEQSettings);
                // The result is sent inside the loop when the last record is not custom. When the
                // last record is custom, the resumed call finds the list full and notifies below.
                if (i == this.peqMgr.gMgrPeqData.getEqRecordSize() - 1) {
                    this.notifyGetAllEqPayload();
                }
            }
            return;
        }

        // Reached when nothing is left to convert, including a record count of 0, which reports an
        // empty list.
        this.notifyGetAllEqPayload();
    }

    /**
     * Loads a record's band data and extended data on a new thread, given the record's offset. The
     * listener's OnLoadPeqUiData and OnLoadPeqUiExtData callbacks fill mTmpEqSettings from the
     * results.
     */
    private void getCustomEqPayload(int nvOffset) {
        (new LorvevelPEQControl.GetUiDataThread(nvOffset)).start();
    }

    /**
     * Earbuds always address both sides. Other device types address both sides only when a partner
     * is present, and otherwise only the agent.
     */
    private LorvevelPeqMgr.TargetDeviceEnum getTargetDeviceEnum() {
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS) {
            return LorvevelPeqMgr.TargetDeviceEnum.DUAL;
        } else {
            return this.sdk.isPartnerExisting() ? LorvevelPeqMgr.TargetDeviceEnum.DUAL : LorvevelPeqMgr.TargetDeviceEnum.AGENT;
        }
    }

    /**
     * index is the 1-based record position: the category comes from record index - 1, and the
     * entry is marked active (status 1) when index equals currentPeqIndex. The bands come from the
     * UI data, and the payload's sample-rate field is expanded into a full list.
     */
    private LorvevelEQSettings generateCustomEqSetting(int index, PeqUiDataStru peqUiDataStru) {
        int categoryId = this.peqMgr.gMgrPeqData.getEqRecord(index - 1).catID;
        LorvevelEQSettings lorvevelEQSettings = new LorvevelEQSettings();
        lorvevelEQSettings.setCategoryId(categoryId);
        if (index == this.currentPeqIndex) {
            lorvevelEQSettings.setStatus(1);
        } else {
            lorvevelEQSettings.setStatus(0);
        }

        LorvevelEQPayload eqPayload = this.convertToEqPayload(peqUiDataStru);
        int[] sampleRates = this.convertToSampleRates(eqPayload.getSampleRate());
        eqPayload.setAllSampleRates(sampleRates);
        // A value below R8's sample rate is a mask, not a rate, so it is replaced by one concrete
        // rate. With exactly three listed rates, the first one other than R441 and R48 is used;
        // otherwise R441 is used. For example, a mask for R441, R48 and R96 picks R96's rate, and
        // a mask for R441 alone keeps R441.
        if (eqPayload.getSampleRate() < Rate.R8.getSampleRateValue()) {
            int validSampleRate = Rate.R441.getSampleRateValue();
            if (sampleRates.length == 3) {
                int[] candidates = sampleRates;
                int count = sampleRates.length;

                for(int j = 0; j < count; ++j) {
                    int sampleRateValue = candidates[j];
                    if (sampleRateValue != Rate.R441.getSampleRateValue() && sampleRateValue != Rate.R48.getSampleRateValue()) {
                        validSampleRate = sampleRateValue;
                        break;
                    }
                }
            }

            eqPayload.setSampleRate(validSampleRate);
        }

        lorvevelEQSettings.setEqPayload(eqPayload);
        return lorvevelEQSettings;
    }

    /**
     * Entries for categories up to 100 carry only the category and an active flag; no payload is
     * attached. The flag is set by comparing the category with currentPeqIndex.
     */
    private LorvevelEQSettings generatePresetEqSetting(int categoryId) {
        LorvevelEQSettings lorvevelEQSettings = new LorvevelEQSettings();
        lorvevelEQSettings.setCategoryId(categoryId);
        if (categoryId == this.currentPeqIndex) {
            lorvevelEQSettings.setStatus(1);
        } else {
            lorvevelEQSettings.setStatus(0);
        }

        return lorvevelEQSettings;
    }

    /**
     * Linear search that returns the first list position holding categoryId, or -1 when no entry
     * does.
     */
    private int getLorvevelEQSettingIndex(int categoryId) {
        for(int i = 0; i < this.mEqSettingList.size(); ++i) {
            if (this.mEqSettingList.get(i).getCategoryId() == categoryId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Ends the current flow's step. It reads runningFlow under sdk.flowLock, passes the result to
     * doCallbackByThread, and then calls runNextFlow whether or not the lock was obtained.
     */
    private void updateResult(final LorvevelStatusCode returnCode, final LorvevelBaseMsg msg) {
        this.logger.d(this.TAG, "function = updateResult");
        this.logger.d(this.TAG, "result = " + (new Gson()).toJson(msg));

        boolean locked = false;
        try {
            // Takes the lock at once if it is free, otherwise waits up to 3000 ms. If the lock
            // still cannot be taken, no callback is made, but runNextFlow below still runs.
            if (this.sdk.flowLock.tryLock() || this.sdk.flowLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                locked = true;
                FlowObj flow = this.sdk.runningFlow;
                if (flow != null) {
                    this.doCallbackByThread(flow, returnCode, msg);
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (locked) {
                this.sdk.flowLock.unlock();
            }
        }

        this.sdk.runNextFlow();
    }

    public final LorvevelDevice getDevice() {
        return this.device;
    }

    @Override
    public final LorvevelPeqMgr getLorvevelPeqMgr() {
        return this.peqMgr;
    }

    /**
     * Sends the running flow to its do* method and returns true once the operation has started;
     * the result arrives later through the listener. Returns false for flow kinds this control
     * does not handle.
     */
    @Override
    public final boolean processFlow(FlowObj flowObj) {
        this.logger.d(this.TAG, "function = execFlow");
        this.logger.d(this.TAG, "variable = " + (new Gson()).toJson(flowObj));
        switch(flowObj.getFlowEnum()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
                this.doGetEqSettings(flowObj);
                return true;
            case SET_EQ_SETTINGS:
                this.doSetEqSettings(flowObj);
                return true;
            case REPLACE_EQ_SETTINGS:
                this.doReplaceEqSettings(flowObj);
                return true;
            case RESET_EQ_SETTINGS:
                this.doResetEqSettings(flowObj);
                return true;
        }
        return false;
    }

    /**
     * The public request methods only enqueue a FlowObj, with the message ID to report under and,
     * where needed, a parameter map. Nothing reaches the device until the SDK runs the flow.
     */
    @Override
    public final void getAllEQSettings(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, listener);
        this.sdk.addFlow(flow);
    }

    @Override
    public final void getRunningEQSetting(@Nullable LorvevelDeviceListener listener) {
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_EQ_SETTINGS, LorvevelMessageID.RUNNING_PEQ_STATUS, listener);
        this.sdk.addFlow(flow);
    }

    /**
     * doSetEqSettings reads saveOrNot. A null eqPayload is accepted for categories 101–104 only
     * when not saving; that selects a custom EQ already stored.
     */
    @Override
    public final void setEQSetting(int categoryId, LorvevelEQPayload eqPayload, boolean saveOrNot, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap();
        parameter.put(this.KEY_CATEGORY_ID, categoryId);
        parameter.put(this.KEY_PAYLOAD, eqPayload);
        parameter.put(this.KEY_SAVE_OR_NOT, saveOrNot);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, parameter, listener);
        this.sdk.addFlow(flow);
    }

    @Override
    public final void replaceEQSetting(int categoryFrom, int categoryTo, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap();
        parameter.put(this.KEY_CATEGORY_ID, categoryFrom);
        parameter.put(this.KEY_CATEGORY_ID_TO, categoryTo);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.REPLACE_EQ_SETTINGS, LorvevelMessageID.REPLACE_EQ_STATUS, parameter, listener);
        this.sdk.addFlow(flow);
    }

    @Override
    public final void resetEQSetting(int presetIndex, @Nullable LorvevelDeviceListener listener) {
        HashMap<String, Object> parameter = new HashMap();
        parameter.put(this.KEY_CATEGORY_ID, presetIndex);
        FlowObj flow = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_EQ_SETTINGS, LorvevelMessageID.RESET_EQ_STATUS, parameter, listener);
        this.sdk.addFlow(flow);
    }

    /**
     * Keeps only enabled bands, in order, so bandCount equals the number kept. Gains and sample
     * rate are left for callers to set. Null input gives null.
     */
    public final LorvevelEQPayload convertToEqPayload(PeqUiDataStru peqUiDataStru) {
        this.logger.d(this.TAG, "function = convertToEqPayload");
        if (peqUiDataStru == null) {
            return null;
        }

        LorvevelEQPayload eqPayload = new LorvevelEQPayload();
        List<PeqBandInfo> peqBandInfoList = peqUiDataStru.getPeqBandInfoList();
        this.logger.d(this.TAG, "state = peqBandInfoList size: " + peqBandInfoList.size());
        LinkedList<LorvevelEQPayload.EQIDParam> iirParamList = new LinkedList();
        int bandCount = 0;

        for(int i = 0; i < peqBandInfoList.size(); ++i) {
            PeqBandInfo bandInfo = peqBandInfoList.get(i);
            if (bandInfo.isEnable()) {
                LorvevelEQPayload.EQIDParam eqidParam = new LorvevelEQPayload.EQIDParam();
                eqidParam.setFrequency(bandInfo.getFreq());
                eqidParam.setGainValue(bandInfo.getGain());
                eqidParam.setBandType(bandInfo.getBandType());
                eqidParam.setQValue(bandInfo.getQ());
                iirParamList.add(eqidParam);
                ++bandCount;
            }
        }

        eqPayload.setBandCount(bandCount);
        eqPayload.setIirParams(iirParamList);
        return eqPayload;
    }

    /**
     * Both get flows start a manager group read. The listener's GetEqSetting case then refreshes
     * the record count and the active index and branches on the running flow. Only the get-all
     * flow clears the local list and the manager's record list first, so that getAllEqPayload's
     * walk starts at position 0.
     */
    public final void doGetEqSettings(FlowObj flow) {
        this.logger.d(this.TAG, "function = doGetEQSettings-begin");
        this.peqMgr.setRespTimeout(2000);
        this.logger.d(this.TAG, "state = setRespTimeout:2000");
        if (flow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS) {
            this.mEqSettingList.clear();
            this.peqMgr.gMgrPeqData.getEqRecordtList().clear();
        }

        this.peqMgr.updateGroupFlow();
        this.logger.d(this.TAG, "function = doGetEQSettings-end");
    }

    /**
     * Checks the request and starts a set. Category 0 selects the default group, 1–100 selects an
     * existing entry by its EQ index, 101–104 with a payload writes and optionally saves a custom
     * EQ, and 101–104 without a payload only selects a stored custom EQ. Each rejected input ends
     * with STATUS_CANCEL through updateResult.
     */
    public final void doSetEqSettings(FlowObj flow) {
        this.logger.d(this.TAG, "function = setAndEnable-begin");
        this.peqMgr.setRespTimeout(10000);
        this.logger.d(this.TAG, "state = setRespTimeout:10000");
        this.mTmpSaveOrNot = (Boolean)flow.getParameter().get(this.KEY_SAVE_OR_NOT);
        // Saving on earbuds needs the partner, so a save is refused when no partner is present; a
        // set that does not save goes ahead.
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS && this.mTmpSaveOrNot && !this.sdk.isPartnerExisting()) {
            this.logger.d(this.TAG, "error = doSetEQSettings: partner is not exist.");
            this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            int categoryId = (Integer)flow.getParameter().get(this.KEY_CATEGORY_ID);
            LorvevelEQPayload eqPayload = (LorvevelEQPayload)flow.getParameter().get(this.KEY_PAYLOAD);
            // Cleared so that the lookup below can tell whether an existing custom entry was
            // found.
            this.mTmpEqSettings = null;
            if (categoryId <= 100) {
                if (categoryId == 0) {
                    this.mTmpEqSettings = new LorvevelEQSettings();
                    this.mTmpEqSettings.setCategoryId(categoryId);
                    this.mTmpEqSettings.setStatus(1);
                    this.peqMgr.setPeqGroupIdx((byte)0);
                } else {
                    // getEqIndex is 1-based, so the entry is at list position peqIndex - 1. This
                    // holds when mEqSettingList was built by the get-all flow in record order.
                    int peqIndex = this.peqMgr.gMgrPeqData.getEqIndex(categoryId);
                    if (peqIndex >= 0 && peqIndex <= this.mEqSettingList.size()) {
                        this.logger.d(this.TAG, "state = peqIndex is " + peqIndex);
                        this.logger.d(this.TAG, "state = mEqSettingList size is " + this.mEqSettingList.size());
                        this.mTmpEqSettings = this.mEqSettingList.get(peqIndex - 1);
                        this.peqMgr.setPeqGroupIdx((byte)peqIndex);
                    } else {
                        this.logger.d(this.TAG, "error = EQ index is invalid");
                        this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    }
                }
            } else if (categoryId > 100 && categoryId < 105 && eqPayload != null) {
                // Any band with a frequency or Q that is not positive cancels the whole request
                // before anything is sent.
                for (LorvevelEQPayload.EQIDParam eqidParam : eqPayload.getIirParams()) {
                    if (eqidParam.getFrequency() <= 0.0f || eqidParam.getQValue() <= 0.0f) {
                        this.logger.d(this.TAG, "error = the value of Freq and Q should be larger than 0.");
                        this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    }
                }

                // Every listed rate must map to a Rate, or the request is cancelled. Accepted
                // rates are passed as a map; a single rate is passed through addSampleRate.
                if (eqPayload.getAllSampleRates() != null) {
                    Map<Rate, Double> sampleRates = new HashMap();

                    for(int value : eqPayload.getAllSampleRates()) {
                        Rate rate = this.toRate(value);
                        if (rate == null) {
                            this.logger.d(this.TAG, "error = SampleRate not support: " + value);
                            this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            return;
                        }

                        sampleRates.put(rate, (double)value);
                    }

                    this.peqMgr.setSampleRates(sampleRates);
                } else {
                    Rate rate = this.toRate(eqPayload.getSampleRate());
                    if (rate == null) {
                        this.logger.d(this.TAG, "error = SampleRate not support: " + eqPayload.getSampleRate());
                        this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    }

                    this.peqMgr.addSampleRate(rate, (double)eqPayload.getSampleRate());
                }

                // Reuses the cached entry for this category, so the list is updated in place.
                for (LorvevelEQSettings record : this.mEqSettingList) {
                    if (record.getCategoryId() == categoryId) {
                        this.mTmpEqSettings = record;
                        break;
                    }
                }

                if (this.mTmpEqSettings == null) {
                    this.mTmpEqSettings = new LorvevelEQSettings();
                    this.mTmpEqSettings.setCategoryId(categoryId);
                    this.mTmpEqSettings.setStatus(0);
                    // A new entry joins the cache only when it is being saved; a set that does not
                    // save leaves the list unchanged.
                    if (this.mTmpSaveOrNot) {
                        this.mEqSettingList.add(this.mTmpEqSettings);
                    }
                }

                this.mTmpEqSettings.setEqPayload(eqPayload);
                // Zero-based slot of the custom category; for example, 101 gives 0 and 104 gives
                // 3.
                int index = categoryId - 101;

                byte idx = (byte)this.peqMgr.gMgrPeqData.getEqIndex(categoryId);
                // A category not yet on the device gets the index after the last record; for
                // example, 4 when three records exist.
                if (idx == -1) {
                    idx = (byte)(this.peqMgr.gMgrPeqData.getEqRecordSize() + 1);
                }

                this.logger.d(this.TAG, "state = doSetEQSettings: categoryId: " + categoryId);
                // Each realtime flag adds its phase code; with no flag set, the list is empty.
                List<Byte> phaseList = new ArrayList();
                if (eqPayload.isRealtimeUpdateOnA2DP) {
                    phaseList.add(this.PHASE_A2DP);
                }
                if (eqPayload.isRealtimeUpdateOnLineinUSB0) {
                    phaseList.add(this.PHASE_LINEIN);
                }
                if (eqPayload.isRealtimeUpdateOnUSB1) {
                    phaseList.add(this.PHASE_USB1);
                }
                this.peqMgr.UpdateAndSavePeqData(index,
                        this.genPeqUiDataStru(eqPayload),
                        this.genPeqUiExtDataStru(categoryId, eqPayload),
                        this.getTargetDeviceEnum(),
                        this.mTmpSaveOrNot,
                        idx,
                        phaseList);
            } else if (categoryId > 100 && categoryId < 105 && eqPayload == null) {
                // Without a payload there is nothing to save, so only selecting an EQ that is
                // already on the device and in the cache is allowed.
                if (!this.mTmpSaveOrNot) {
                    if (this.peqMgr.gMgrPeqData.getEqIndex(categoryId) != -1 && this.peqMgr.gMgrPeqData.getEqIndex(categoryId) <= this.mEqSettingList.size()) {
                        byte peqIndex = (byte)this.peqMgr.gMgrPeqData.getEqIndex(categoryId);
                        this.logger.d(this.TAG, "state = peqIndex is " + (int)peqIndex);
                        this.logger.d(this.TAG, "state = mEqSettingList size is " + this.mEqSettingList.size());
                        this.mTmpEqSettings = this.mEqSettingList.get(peqIndex - 1);
                        this.peqMgr.setPeqGroupIdx(peqIndex);
                    } else {
                        this.logger.d(this.TAG, "error = EQ index is not exist; please save EQ data first.");
                        this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    }
                } else {
                    this.logger.d(this.TAG, "error = the eqPayload should not be null when saving.");
                    this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
            } else {
                // Categories of 105 and above end here.
                this.logger.d(this.TAG, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            }

            this.logger.d(this.TAG, "function = setAndEnable-end");
        }
    }

    /**
     * Starts the replace chain. The manager's replaceEqSetting runs first; then the listener calls
     * readUiExtData on the source record, then updateUiExtData writes that data back with the
     * target's index, and finally the UpdateUiExtData case reorders mEqSettingList and reports it.
     * On earbuds a partner is required.
     */
    public final void doReplaceEqSettings(FlowObj flow) {
        this.logger.d(this.TAG, "function = doReplaceEQSettings-begin");
        this.peqMgr.setRespTimeout(2000);
        this.logger.d(this.TAG, "state = setRespTimeout:2000");
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS && !this.sdk.isPartnerExisting()) {
            this.logger.d(this.TAG, "error = doReplaceEQSettings: partner is not exist.");
            this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            this.mCategoryIdFrom = (Integer)flow.getParameter().get(this.KEY_CATEGORY_ID);
            this.mCategoryIdTo = (Integer)flow.getParameter().get(this.KEY_CATEGORY_ID_TO);
            int eqIndex = this.peqMgr.gMgrPeqData.getEqIndex(this.mCategoryIdFrom);
            this.mEqIndexReplaceTo = this.peqMgr.gMgrPeqData.getEqIndex(this.mCategoryIdTo);
            if (eqIndex >= 0 && this.mEqIndexReplaceTo >= 0) {
                // Record positions are 1-based, so the source record is at eqIndex - 1. Its offset
                // is kept for the read and write steps in the listener.
                this.mReplaceEqNvOffset = this.peqMgr.gMgrPeqData.getEqRecord(eqIndex - 1).offset;
                this.peqMgr.replaceEqSetting(this.mCategoryIdFrom, this.mEqIndexReplaceTo);
                if (eqIndex > 100) {
                    this.logger.d(this.TAG, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                    this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }

                this.logger.d(this.TAG, "function = doReplaceEQSettings-end");
            } else {
                this.logger.d(this.TAG, "error = EQ index is invalid");
                this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            }
        }
    }

    /**
     * Reset reads the backup subset first. OnLoadBackupPeqSubContent then calls
     * resetPeqSubsetContent with mPresetIndex, and the ResetPEQSetting completion reports success.
     * On earbuds a partner is required.
     */
    public final void doResetEqSettings(FlowObj flow) {
        if (this.sdk.getDeviceType() == DeviceType.EARBUDS && !this.sdk.isPartnerExisting()) {
            this.logger.d(this.TAG, "error = doResetEQSettings: partner is not exist.");
            this.updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            this.peqMgr.setRespTimeout(2000);
            this.logger.d(this.TAG, "state = setRespTimeout:2000");
            this.mPresetIndex = (Integer)flow.getParameter().get(this.KEY_CATEGORY_ID);
            this.peqMgr.readBackupSubsetContent();
        }
    }

    // Values below R8 are a bit mask of Rate ordinals; otherwise a single sample rate.
    public final int[] convertToSampleRates(int rateBit) {
        // In the mask case, bit i stands for Rate.valueOf(i), and only ordinals up to R96's are
        // tested. In the single-rate case, R441 and R48 always come first, and the given rate is
        // appended only if it differs from both; for example, R96's rate gives three entries and
        // R48's rate gives two.
        LinkedList<Integer> rates = new LinkedList();
        if (rateBit < Rate.R8.getSampleRateValue()) {
            for(short i = 0; i <= Rate.R96.ordinal(); ++i) {
                if ((rateBit & 1 << i) != 0) {
                    rates.add(Rate.valueOf(i).getSampleRateValue());
                }
            }
        } else {
            rates.add(Rate.R441.getSampleRateValue());
            rates.add(Rate.R48.getSampleRateValue());
            if (rateBit != Rate.R441.getSampleRateValue() && rateBit != Rate.R48.getSampleRateValue()) {
                rates.add(rateBit);
            }
        }

        int[] sampleRates = new int[rates.size()];

        for(int i = 0; i < rates.size(); ++i) {
            sampleRates[i] = rates.get(i);
        }

        return sampleRates;
    }

    /**
     * Maps an exact sample rate to its Rate constant. Any other value, including a near miss such
     * as 44000, gives null, which doSetEqSettings treats as unsupported.
     */
    public final Rate toRate(int rateValue) {
        switch(rateValue) {
            case 8000:
                return Rate.R8;
            case 16000:
                return Rate.R16;
            case 24000:
                return Rate.R24;
            case 32000:
                return Rate.R32;
            case 44100:
                return Rate.R441;
            case 48000:
                return Rate.R48;
            case 50000:
                return Rate.R50;
            case 88200:
                return Rate.R882;
            case 96000:
                return Rate.R96;
            case 192000:
                return Rate.R192;
            default:
                return null;
        }
    }

    /**
     * Manager callbacks that continue or finish the running flow. Each callback returns without
     * acting when sdk.runningFlow is null, except OnActionError, which still calls updateResult.
     */
    private LorvevelPeqListener mLorvevelPeqListener = new LorvevelPeqListener() {
        @Override
        public void OnActionCompleted(LorvevelPeqMgr.Action action) {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = OnActionCompleted");
            if (action == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = action is null");
            } else {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = OnActionCompleted: " + action);
                if (LorvevelPEQControl.this.sdk.runningFlow == null) {
                    LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mLorvevelSDK.mRunningFlow is null");
                    return;
                }

                switch(action) {
                    case LoadUiData:
                        // LoadUiData marks the end of a custom record load. The get-all flow
                        // resumes its record walk, and the running-EQ flow reports the entry
                        // assembled by OnLoadPeqUiData and OnLoadPeqUiExtData.
                        switch(LorvevelPEQControl.this.sdk.runningFlow.getFlowEnum()) {
                            case GET_ALL_EQ_SETTINGS:
                                LorvevelPEQControl.this.getAllEqPayload();
                                break;
                            case GET_RUNNING_EQ_SETTINGS: {
                                LinkedList<LorvevelEQSettings> runningEqSettingList = new LinkedList();
                                runningEqSettingList.add(LorvevelPEQControl.this.mTmpEqSettings);
                                LorvevelBaseMsg runningEqStatusMsg = new LorvevelEQStatusMsg(runningEqSettingList);
                                if (LorvevelPEQControl.this.sdk.runningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EQ_SETTINGS) {
                                    runningEqStatusMsg.setMessageId(LorvevelMessageID.PEQ_INFO);
                                } else {
                                    runningEqStatusMsg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                }
                                LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, runningEqStatusMsg);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    // Second replace step: the source's extended data, now in the backup
                    // structure, gets the target's EQ index as payload ID and is written back at
                    // the source offset.
                    case ReadUiExtData: {
                        PeqUiExtDataStru backupPeqUiStru = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getBackupPeqUiExtStru();
                        backupPeqUiStru.setPayloadID(LorvevelPEQControl.this.mEqIndexReplaceTo);
                        LorvevelPEQControl.this.peqMgr.updateUiExtData(LorvevelPEQControl.this.mReplaceEqNvOffset, backupPeqUiStru, LorvevelPEQControl.this.getTargetDeviceEnum());
                        break;
                    }
                    // First replace step has finished, so the source record's extended data is
                    // read next.
                    case ReplacePEQSetting:
                        LorvevelPEQControl.this.peqMgr.readUiExtData(LorvevelPEQControl.this.mReplaceEqNvOffset, LorvevelPEQControl.this.getTargetDeviceEnum());
                        break;
                    case UpdateAndSave:
                    // A set has finished. The record count and the active index are refreshed,
                    // since a save can add a record, and then mTmpEqSettings is reported.
                    case SetPEQGroupIdx: {
                        LorvevelPEQControl.this.peqMgr.getPeqDefaultGroupNum();
                        LorvevelPEQControl.this.eqRecordCount = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getEqRecordSize();
                        LorvevelPEQControl.this.currentPeqIndex = LorvevelPEQControl.this.peqMgr.getPEQIdx();
                        LinkedList<LorvevelEQSettings> lorvevelEQSettingList = new LinkedList();
                        lorvevelEQSettingList.add(LorvevelPEQControl.this.mTmpEqSettings);
                        LorvevelBaseMsg lorvevelMusicInfoMsg = new LorvevelEQStatusMsg(lorvevelEQSettingList);
                        lorvevelMusicInfoMsg.setMessageId(LorvevelMessageID.PEQ_INFO);
                        LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMusicInfoMsg);
                        break;
                    }
                    // The group read has finished. The refreshed values drive both get flows:
                    // get-all starts its record walk, and running-EQ looks up the active record at
                    // currentPeqIndex - 1 because positions are 1-based.
                    case GetEqSetting: {
                        LorvevelPEQControl.this.peqMgr.getPeqDefaultGroupNum();
                        LorvevelPEQControl.this.eqRecordCount = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getEqRecordSize();
                        LorvevelPEQControl.this.currentPeqIndex = LorvevelPEQControl.this.peqMgr.getPEQIdx();
                        switch(LorvevelPEQControl.this.sdk.runningFlow.getFlowEnum()) {
                            case GET_ALL_EQ_SETTINGS:
                                LorvevelPEQControl.this.getAllEqPayload();
                                break;
                            case GET_RUNNING_EQ_SETTINGS:
                                AudioPathRecord record = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getEqRecord(LorvevelPEQControl.this.currentPeqIndex - 1);
                                // When there is no record at the active index, the reported entry
                                // is payload-free and uses the index itself as its category.
                                if (record == null) {
                                    LorvevelEQSettings lorvevelEQSettings1 = LorvevelPEQControl.this.generatePresetEqSetting(LorvevelPEQControl.this.currentPeqIndex);
                                    LinkedList<LorvevelEQSettings> lorvevelEQSettingList1 = new LinkedList();
                                    lorvevelEQSettingList1.add(lorvevelEQSettings1);
                                    LorvevelBaseMsg lorvevelEQStatusMsg = new LorvevelEQStatusMsg(lorvevelEQSettingList1);
                                    lorvevelEQStatusMsg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                    LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelEQStatusMsg);
                                    return;
                                }

                                // An active custom record needs its band data loaded first; the
                                // result is then sent from the LoadUiData case.
                                if (record.catID > 100) {
                                    LorvevelPEQControl.this.getCustomEqPayload(record.offset);
                                } else {
                                    LorvevelEQSettings lorvevelEQSettings = LorvevelPEQControl.this.generatePresetEqSetting(record.catID);
                                    LinkedList<LorvevelEQSettings> lorvevelEQSettingList1 = new LinkedList();
                                    lorvevelEQSettingList1.add(lorvevelEQSettings);
                                    LorvevelBaseMsg lorvevelEQStatusMsg = new LorvevelEQStatusMsg(lorvevelEQSettingList1);
                                    lorvevelEQStatusMsg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                    LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelEQStatusMsg);
                                }
                        }
                        break;
                    }
                    case ResetPEQSetting: {
                        LorvevelBaseMsg lorvevelEQResetMsg = new LorvevelBaseMsg();
                        lorvevelEQResetMsg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                        // The listener receives a null message for a reset.
                        LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, null);
                        break;
                    }
                    // Last replace step, which applies the same change to the cache. The source
                    // entry takes the target's active status and the target's 1-based index,
                    // overwrites the target's position, and is then removed from its own position.
                    // Example with [A(101), B(102)] replacing 101 with 102: fromIndex is 0 and
                    // toIndex is 1, set gives [A, A], and remove(0) leaves [A] with A's index set
                    // to 2.
                    case UpdateUiExtData: {
                        int fromIndex = LorvevelPEQControl.this.getLorvevelEQSettingIndex(LorvevelPEQControl.this.mCategoryIdFrom);
                        int toIndex = LorvevelPEQControl.this.getLorvevelEQSettingIndex(LorvevelPEQControl.this.mCategoryIdTo);
                        LorvevelEQSettings fromEqSettings = LorvevelPEQControl.this.mEqSettingList.get(fromIndex);
                        LorvevelEQSettings toEqSettings = LorvevelPEQControl.this.mEqSettingList.get(toIndex);
                        if (toEqSettings.getStatus() == 1) {
                            fromEqSettings.setStatus(1);
                        }

                        fromEqSettings.getEqPayload().setIndex(toIndex + 1);
                        LorvevelPEQControl.this.mEqSettingList.set(toIndex, fromEqSettings);
                        LorvevelPEQControl.this.mEqSettingList.remove(fromIndex);
                        LinkedList<LorvevelEQSettings> lorvevelEQSettingList = new LinkedList();
                        lorvevelEQSettingList.addAll(LorvevelPEQControl.this.mEqSettingList);
                        LorvevelBaseMsg lorvevelEQChangeMsg = new LorvevelEQStatusMsg(lorvevelEQSettingList);
                        lorvevelEQChangeMsg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                        LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelEQChangeMsg);
                    }
                }
            }

        }

        @Override
        public void OnLoadBackupPeqSubContent() {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = OnLoadBackupPeqSubContent");
            if (LorvevelPEQControl.this.sdk.runningFlow == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mRunningFlow is null");
            } else {
                LorvevelPEQControl.this.peqMgr.resetPeqSubsetContent(LorvevelPEQControl.this.mPresetIndex, LorvevelPEQControl.this.getTargetDeviceEnum());
            }
        }

        @Override
        public void OnLoadPeqUiData(PeqUiDataStru uiData) {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = OnLoadPeqUiData");
            FlowObj mRunningFlow = LorvevelPEQControl.this.sdk.runningFlow;
            if (mRunningFlow == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mRunningFlow is null");
            } else if (uiData == null) {
                LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                if (mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS) {
                    int mTargetAppEqIndex = LorvevelPEQControl.this.mEqSettingList.size() + 1;
                    LorvevelPEQControl.this.mTmpEqSettings = LorvevelPEQControl.this.generateCustomEqSetting(mTargetAppEqIndex, uiData);
                    LorvevelPEQControl.this.mEqSettingList.add(LorvevelPEQControl.this.mTmpEqSettings);
                } else {
                    LorvevelPEQControl.this.mTmpEqSettings = LorvevelPEQControl.this.generateCustomEqSetting(LorvevelPEQControl.this.currentPeqIndex, uiData);
                    LorvevelPEQControl.this.mTmpEqSettings.setStatus(1);
                }

            }
        }

        @Override
        public void OnLoadPeqUiExtData(PeqUiExtDataStru extData) {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = OnLoadPeqUiExtData");
            if (LorvevelPEQControl.this.sdk.runningFlow == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mRunningFlow is null");
            } else if (extData == null) {
                LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                LorvevelPEQControl.this.mTmpEqSettings.setCategoryId(extData.getCategoryID());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setIndex(extData.getPayloadID());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setSampleRate(extData.getSampleRate());
                int[] sampleRates = LorvevelPEQControl.this.convertToSampleRates(LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().getSampleRate());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setAllSampleRates(sampleRates);
                // Same mask-to-single-rate reduction as in generateCustomEqSetting, applied here
                // to the rate read from the device.
                if (extData.getSampleRate() < Rate.R8.getSampleRateValue()) {
                    int validSampleRate = Rate.R441.getSampleRateValue();
                    if (sampleRates.length == 3) {
                        int[] candidates = sampleRates;
                        int count = sampleRates.length;

                        for(int j = 0; j < count; ++j) {
                            int sampleRateValue = candidates[j];
                            if (sampleRateValue != Rate.R441.getSampleRateValue() && sampleRateValue != Rate.R48.getSampleRateValue()) {
                                validSampleRate = sampleRateValue;
                                break;
                            }
                        }
                    }

                    LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setSampleRate(validSampleRate);
                }

                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setBandCount(extData.getBandCount());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setLeftGain((float)extData.getMasterGain());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setRightGain((float)extData.getMasterGain());
                LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().setCalibration((float)0);
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = CategoryId: " + LorvevelPEQControl.this.mTmpEqSettings.getCategoryId());
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = BandCount: " + LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().getBandCount());
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = LeftGain: " + LorvevelPEQControl.this.mTmpEqSettings.getEqPayload().getLeftGain());
            }

        }

        @Override
        public void OnResponseTimeout(String report) {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = onResponseTimeout: " + report);
            if (LorvevelPEQControl.this.sdk.runningFlow == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mRunningFlow is null");
            } else {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelPEQControl.this.sdk.runningFlow.getMsgID());
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = RunningFlow: " + LorvevelPEQControl.this.sdk.runningFlow.getFlowEnum());
                LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }
        }

        @Override
        public void OnActionError(LorvevelPeqMgr.Action action) {
            LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "function = OnActionError: " + action);
            LorvevelBaseMsg msg = null;
            if (LorvevelPEQControl.this.sdk.runningFlow == null) {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = mRunningFlow is null");
            } else {
                LorvevelPEQControl.this.logger.d(LorvevelPEQControl.this.TAG, "state = RunningFlow: " + LorvevelPEQControl.this.sdk.runningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelPEQControl.this.sdk.runningFlow.getMsgID());
            }

            LorvevelPEQControl.this.updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    };

    /**
     * Selects the group for mTmpEqSettings' category on its own thread. Categories 101–104 map to
     * their EQ index or, when absent, to the slot after the last record; 105 and above map to 0;
     * lower categories are used as the index directly.
     */
    public class SetGroupIndexThread extends Thread {
        public LorvevelPEQControl owner;

        public final void run() {
            try {
                int index = LorvevelPEQControl.this.mTmpEqSettings.getCategoryId();
                if (index > 100 && index < 105) {
                    index = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getEqIndex(index);
                    if (index == -1) {
                        index = LorvevelPEQControl.this.peqMgr.gMgrPeqData.getEqRecordSize() + 1;
                    }
                } else if (index >= 105) {
                    index = 0;
                }

                LorvevelPEQControl.this.peqMgr.setPeqGroupIdx((byte)index);
            } catch (Exception e) {
                LorvevelPEQControl.this.logger.e(e);
            }

        }
    }

    /**
     * Runs the manager's combined load of band data and extended data on its own thread. The value
     * passed in by callers in this class is a record offset, and exceptions are logged.
     */
    public class GetUiDataThread extends Thread {
        private int mTargetAppEqIndex;

        private GetUiDataThread(int targetAppEqIndex) {
            this.mTargetAppEqIndex = targetAppEqIndex;
        }

        public final void run() {
            try {
                LorvevelPEQControl.this.peqMgr.loadPeqUiDataWithExtData(this.mTargetAppEqIndex, LorvevelPEQControl.this.getTargetDeviceEnum());
            } catch (Exception e) {
                LorvevelPEQControl.this.logger.e(e);
            }

        }
    }
}
