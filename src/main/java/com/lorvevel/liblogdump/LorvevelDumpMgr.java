/*
 * Drives a device log-dump session as a queue of command stages run one at a time over an
 * AbstractHost. Public request methods build stages (ready-made stage classes or DumpStage
 * commands with a completion callback), offer them to stageQueue and call startPollStageQueue,
 * which starts the head only when no stage is current. Incoming packets reach mHostDataListener
 * under flowLock: dump data goes to the raw log writer or the 2-mic handler, and other packets go
 * to the current stage, whose result decides whether to retry, stop, or start the next queued
 * stage on mHandler. sendCommand arms a response timer whose task, also under flowLock, retries
 * the current stage or clears the queue and reports a timeout. Results reach callers through
 * gLorvevelDumpListenerMgr.
 */
package com.lorvevel.liblogdump;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogdump.ancdump.StageAncDump;
import com.lorvevel.liblogdump.cpufilter.StageSaveCpuFilterRelay;
import com.lorvevel.liblogdump.cpufilter.StageSetCpuFilterInfoRelay;
import com.lorvevel.liblogdump.minidump.StageGetDumpAddress;
import com.lorvevel.liblogdump.minidump.StageQueryMinidumpStatus1562;
import com.lorvevel.liblogdump.minidump.StageSetMinidumpStatus;
import com.lorvevel.liblogdump.minidump.StageSetMinidumpStatus1562;
import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;
import com.lorvevel.liblogdump.offlinedump.StageGetExceptionLogAddress;
import com.lorvevel.liblogdump.offlinedump.StageReset;
import com.lorvevel.liblogdump.offlinedump.StageReset1562;
import com.lorvevel.liblogdump.offlinedump.StageReset1562Relay;
import com.lorvevel.liblogdump.offlinedump.StageSetOfflinelogOnOffRelay;
import com.lorvevel.liblogdump.offlinedump.StageSetSystemLogSettingRelay;
import com.lorvevel.liblogdump.offlinedump.StageSetUnixTimeStampRelay;
import com.lorvevel.liblogdump.onlinedump.StageContinueQueryModuleInfo;
import com.lorvevel.liblogdump.onlinedump.StageGetBuildInfo;
import com.lorvevel.liblogdump.onlinedump.StageOnlineDump;
import com.lorvevel.liblogdump.onlinedump.StageSetModuleInfoRelay;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.liblogdump.stage.ILorvevelDumpStage;
import com.lorvevel.liblogdump.stage.StageAssert;
import com.lorvevel.liblogdump.stage.StageCheckReadPageCompatible;
import com.lorvevel.liblogdump.stage.StageGetAvaDst;
import com.lorvevel.liblogdump.stage.StageReadPage;
import com.lorvevel.liblogdump.twomicdump.AirDumpLogger;
import com.lorvevel.liblogdump.twomicdump.StageTwoMicDump;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelDumpMgr {
     
    /**
     * Passed to host.unlockScheduler whenever the queue runs dry, a stage is dropped after
     * failure, or a timeout ends the flow.
     */
    public static final String Key = "LorvevelDump";

    private static final String TAG = "LorvevelDumpMgr";

    public Context mCtx;

    public String clientName;

    /**
     * The one stage in flight; null means idle, which is what lets startPollStageQueue start the
     * next queued stage.
     */
    private ILorvevelDumpStage mCurrentStage;

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Pending stages in order; the head becomes mCurrentStage when the current one finishes or
     * when polling starts from idle.
     */
    public Queue stageQueue = new ConcurrentLinkedQueue();
    
    /**
     * Raw dump writer; created by startAncDump, startOnlineLogger or startDump with isCreateDir,
     * and receives dump data packets while non-null.
     */
    public AirorhaLinkDbgLogRaw mLogDumpRaw;
    
    private int TIMEOUT_RACE_CMD_NOT_RSP = 3000;

    /**
     * Delay used by startRspTimer; reset to the 3000 ms default when a stage stops the flow on
     * failure.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;

    private Timer mTimerForRspTimeout;

    /**
     * Filled by querySystemLogSetting; switchSystemLogPort edits this same array in place, so that
     * query has to have stored it first.
     */
    private byte[] systemLogSetting; 
    
    /**
     * Filled by queryMinidumpStatus with the raw payload it reads.
     */
    private byte[] exceptionConfig;

    private byte[] systemConfig;

    public AbstractHost host;

    public LorvevelDumpListenerMgr gLorvevelDumpListenerMgr;

    /**
     * Set only by startOnlineDump and cleared only by stopOnlineDump.
     */
    private boolean mIsBusy = false;

    /**
     * When true, any failed stage that does not retry stops the whole flow, as if the stage itself
     * asked to stop on failure.
     */
    private boolean mIsMgrStopWhenFail = false;

    private AirDumpLogger m2MicLogger;

    private LinkParam mLinkParam;

    /**
     * Next stages are posted here rather than started on the packet thread.
     */
    public Handler mHandler;

    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    
    /**
     * Held while a received packet or a response timeout is processed, so the two never change
     * mCurrentStage at the same time.
     */
    public ReentrantLock flowLock = new ReentrantLock();

    public ReentrantLock timerLock = new ReentrantLock();

    /**
     * Registers the given listener and both host listeners under the fixed key "LorvevelDumpMgr",
     * which destroy later removes.
     */
    public LorvevelDumpMgr(String clientName, AbstractHost pHost, LorvevelDumpListener listener, LinkParam linkParam, Context ctx, Handler handler) {
        mHandler = handler;
        this.clientName = clientName;
        gLorvevelDumpListenerMgr = new LorvevelDumpListenerMgr();
        gLorvevelDumpListenerMgr.addListener("LorvevelDumpMgr", listener);

        host = pHost;
        pHost.addHostStateListener("LorvevelDumpMgr", mHostStateListener);
        host.addHostDataListener("LorvevelDumpMgr", mHostDataListener);
        mCtx = ctx;

        mLinkParam = linkParam;
    }

    /**
     * LorvevelDumpMgr, without LorvevelDumpListener.
     */
    public LorvevelDumpMgr(String clientName, AbstractHost pHost, LinkParam linkParam, Context ctx, Handler handler){
        // Same as the other constructor but registers no dump listener, so callers must use
        // addListener to receive results.
        mHandler = handler;
        gLorvevelDumpListenerMgr = new LorvevelDumpListenerMgr();
        this.clientName = clientName;
        host = pHost;
        pHost.addHostStateListener("LorvevelDumpMgr", mHostStateListener);
        host.addHostDataListener("LorvevelDumpMgr", mHostDataListener);
        mCtx = ctx;
        mLinkParam = linkParam;
    }

    // ==================== public method start ==========================================
    public final void addListener(String key, LorvevelDumpListener l) {
        gLorvevelDumpListenerMgr.addListener(key, l);
    }

    /**
     * Stops the stage in flight and drops every pending stage; the response timer is left running,
     * and if it fires with no current stage it only unlocks the scheduler.
     */
    public final void cancelCurrentStage() {
        mCurrentStage.stop();
        this.stageQueue.clear();
        mCurrentStage = null;
    }

    /**
     * Removes the listeners registered under the fixed key "LorvevelDumpMgr" in the constructor.
     */
    public final void destroy() {
        logger.d(TAG, "destroy()");
        host.removeHostStateListener("LorvevelDumpMgr");
        host.removeHostDataListener("LorvevelDumpMgr");
        gLorvevelDumpListenerMgr.removeAllListener();
    }

    /**
     * With isRelay, a destination lookup and a relayed reset are queued ahead of the local reset,
     * so the peer is reset before this device.
     */
    public final void deviceReboot(boolean isRelay) {
        if (isRelay) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageReset1562Relay(this));
        }
        this.stageQueue.offer(new StageReset1562(this));
        this.startPollStageQueue();
    }

    /**
     * Peer destination for relayed commands; setModuleInfo skips the destination lookup stage
     * while this is non-null.
     */
    private Dst mAwsPeerDst = null;
    public Dst getAwsPeerDst(){return mAwsPeerDst;}
    public final void setAwsPeerDst(Dst awsPeerDst) {mAwsPeerDst = awsPeerDst;}

    /**
     * whoDoProcessPkt is handed unchanged to the build-info stage.
     */
    public final void getBuildInfo(String whoDoProcessPkt) {
        StageGetBuildInfo s = new StageGetBuildInfo(this, whoDoProcessPkt);
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    public final byte[] getExceptionConfig() {
        return exceptionConfig;
    }
    
    public final void getExceptionLogAddress() {
        StageGetExceptionLogAddress s = new StageGetExceptionLogAddress(this);
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    public final AbstractHost getHost() {
        return host;
    }
    
    public final LinkParam getLinkParam() {
        return mLinkParam;
    }
    
    public final void getMimiDumpAddress() {
        StageGetDumpAddress s = new StageGetDumpAddress(this);
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    public final void notifyUpdateModuleInfo(byte[] moduleInfo, boolean isEnd) {
        gLorvevelDumpListenerMgr.notifyUpdateModuleInfo(moduleInfo, isEnd);
    }

    /**
     * Delegates to mLogDumpRaw, which exists only after one of the logger start methods has
     * created it.
     */
    public final String getNewLogFileName() {
        return mLogDumpRaw.getNewLogFileName();
    }
    
    public final void getReason() {
        // The reason response field is read as an unsigned 32-bit value, cast to int and reported
        // as a decimal string.
        DumpStage item = new DumpStage(this, mCtx, "GET_BOOT_REASON");
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                int reason = (int)stage.getResponseUInt32("reason");
                gLorvevelDumpListenerMgr.notifyBootReason(reason + "");
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }

    public final byte[] getSystemConfig() {
        return systemConfig;
    }
    
    public final boolean isBusy() {
        return mIsBusy;
    }
    
    public final void makeAssert() {
        this.renewStageQueue();
        StageAssert s = new StageAssert(this);
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    /**
     * Asks for the filter settings of CPU c and splits the returned filter byte into its bit
     * fields.
     */
    public final void queryCpuFilterInfo(byte c) {
        DumpStage item = new DumpStage(this, mCtx, "QUERY_CPU_FILTER_INFO");
        item.setRequestUInt8("cpu_id", c);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                byte cpuId = (byte)stage.getResponseUInt8("cpu_id");
                byte byteFilterInfo = (byte)stage.getResponseUInt8("filter_info");
                // Bit 4 of the filter byte, shifted down to 0 or 1; for example filter_info 0x13
                // gives 1 here and 3 for the two low bits below.
                byte writeXFLog = (byte)((byte)(byteFilterInfo & 0x10) >> 4);
                byte logAddr = (byte)(byteFilterInfo & 0x03);
                gLorvevelDumpListenerMgr.notifyCpuFilterInfo(c, writeXFLog, logAddr);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    /**
     * The region type is sent as the enum ordinal, so the order of DumpTypeEnum constants must
     * match the device's numbering.
     */
    public final void queryDumpLogAddress(DumpTypeEnum t, int i) {
        DumpStage item = new DumpStage(this, mCtx, "GET_DUMP_REGION_ADDRESS");
        item.setRequestUInt8("region_type", (byte)t.ordinal());
        item.setRequestUInt32("region_index", i);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                long length = stage.getResponseUInt32("region_length");
                byte[] byteAddr = stage.getResponseArray("region_address");
                // Only the first three address bytes are copied, so the fourth byte of the
                // converted value stays zero.
                byte[] intAddr = new byte[4];
                System.arraycopy(byteAddr, 0, intAddr, 0, 3);
                int addr = Converter.bytesToInt32(intAddr);
                gLorvevelDumpListenerMgr.notifyUpdateDumpAddrLength((int)length, addr, t, i);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    public final void queryDumpRegion(DumpTypeEnum t) {
        DumpStage s = new DumpStage(this, mCtx, "GET_DUMP_REGION_INFO");
        s.setRequestUInt8("region_type", (byte)t.ordinal());
        s.onSendCompletion((cmdResponse, stage) -> {
            try {
                // The payload holds a 4-byte base address followed by a 4-byte length, each
                // converted with Converter.bytesToInt32.
                byte[] payload = stage.getResponseArray("payload");
                stage.getResponseUInt8("region_type");
                byte[] base = new byte[4];
                byte[] len = new byte[4];
                System.arraycopy(payload, 0, base, 0, 4);
                System.arraycopy(payload, 4, len, 0, 4);
                int baseInt = Converter.bytesToInt32(base);
                int lenInt = Converter.bytesToInt32(len);
                gLorvevelDumpListenerMgr.notifyOfflineLogRegion(baseInt, lenInt, t);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(s);
    }
    
    /**
     * Reads the minidump config, stores it as the exception config and reports bit 3 of its first
     * byte as the status.
     */
    public final void queryMinidumpStatus() {
        DumpStage item = new DumpStage(this, mCtx, "GET_MINIDUMP_STATUS");
        item.setResponseUInt16("nvkey_id", (short) 0xF080);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                stage.getResponseUInt16("data_length");
                byte[] config = stage.getResponseArray("payload");
                this.setExceptionConfig(config);
                // Bit 3 of the first config byte; for example 0x08 gives status 1 and 0x07 gives
                // 0.
                byte status = (byte)((config[0] >> 3) & 0x01);
                gLorvevelDumpListenerMgr.notifyExceptionStatus(status);
            } catch (Exception e) {
                logger.e(e);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + cmdResponse);
            }
        });
        this.sendCmd(item);
    }
    
    public final void queryMinidumpStatus1562() {
        StageQueryMinidumpStatus1562 s = new StageQueryMinidumpStatus1562(this);
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    /**
     * Clears pending stages first, so a module-info query replaces whatever was queued.
     */
    public final void queryModuleInfo() {
        this.renewStageQueue();
        DumpStage item = new DumpStage(this, mCtx, "QUERY_MODULE_INFO");
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                byte b = (byte)stage.getResponseUInt8("end_flag");
                byte[] payload = stage.getResponseArray("payload");
                // An end_flag of 0xF0 marks the last chunk of module info; any other value means
                // more chunks follow.
                boolean isEndFlag = b == (byte)0xf0;
                gLorvevelDumpListenerMgr.notifyUpdateModuleInfo(payload, isEndFlag);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    /**
     * Only queues the continuation stage without polling, so it runs when the current stage
     * finishes or on the next startPollStageQueue call.
     */
    public final void queryModuleInfoContinue() {
        StageContinueQueryModuleInfo s = new StageContinueQueryModuleInfo(this);
        this.stageQueue.offer(s);
    }
    
    public final void queryOfflinelogStatus() {
        DumpStage item = new DumpStage(this, mCtx, "GET_OFFLINELOG_STATUS");
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                short s = stage.getResponseUInt8("onoff");
                gLorvevelDumpListenerMgr.notifyOfflineLogStatus((byte)s);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    public final void querySystemLogSetting() {
        DumpStage item = new DumpStage(this, mCtx, "GET_SYSTEMLOG_SETTING");
        item.setResponseUInt16("nvkey_id", (short) 0xF007);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                stage.getResponseUInt16("data_length");
                byte[] settings = stage.getResponseArray("payload");
                this.setSystenLogSetting(settings);
                // The low 7 bits of the first setting byte are the port; 0x85 gives port 5, and
                // the top bit is kept by switchSystemLogPort.
                byte port = (byte)(settings[0] & 0x7f);
                logger.d(TAG, "system log port = " + port);
                gLorvevelDumpListenerMgr.notifySystemLogPort(port);
            } catch (Exception e) {
                logger.e(e);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + cmdResponse);
            }
        });
        this.sendCmd(item);
    }
    
    /**
     * Queues c reads of pageNum 256-byte pages each, then one extra read for the leftover length;
     * each payload is a zero byte, the page count, and the four address bytes from
     * Converter.intToByteArray.
     */
    public final void readPage(int addr, int c, int length, int pageNum) {
        this.renewStageQueue();
        int i = 0;
        for (i=0; i < c; i++) {
            StageReadPage s = new StageReadPage(this);
            s.payload[0] = 0;
            s.payload[1] = (byte)pageNum;
            byte[] byteAddr = Converter.intToByteArray(addr);
            s.payload[2] = byteAddr[0];
            s.payload[3] = byteAddr[1];
            s.payload[4] = byteAddr[2];
            s.payload[5] = byteAddr[3];
            this.stageQueue.offer(s);
            // Each full read moves the address by pageNum pages; with pageNum 2 a start of 0x1000
            // gives reads at 0x1000, 0x1200, 0x1400.
            addr += (256 * pageNum);
        }
        if (length > 0) {
            // Whole pages of the remainder, by integer division; a remainder of 464 gives 1 page,
            // and one under 256 gives 0.
            int pNum = (length / 256);
            StageReadPage s = new StageReadPage(this);
            s.payload[0] = 0;
            s.payload[1] = (byte)pNum;
            byte[] byteAddr = Converter.intToByteArray(addr);
            s.payload[2] = byteAddr[0];
            s.payload[3] = byteAddr[1];
            s.payload[4] = byteAddr[2];
            s.payload[5] = byteAddr[3];
            this.stageQueue.offer(s);
        }
        this.startPollStageQueue();
    }
    
    /**
     * Queues one compatibility-check read of three pages at addr, after clearing any pending
     * stages.
     */
    public final void readThreePage(int addr) {
        this.renewStageQueue();
        StageCheckReadPageCompatible s = new StageCheckReadPageCompatible(this);
        s.payload[0] = 0;
        s.payload[1] = 3;
        byte[] byteAddr = Converter.intToByteArray(addr);
        s.payload[2] = byteAddr[0];
        s.payload[3] = byteAddr[1];
        s.payload[4] = byteAddr[2];
        s.payload[5] = byteAddr[3];
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    /**
     * The argument is the key given to addListener or the constructor, not necessarily the client
     * name.
     */
    public final void removeListener(String clientName) {
        gLorvevelDumpListenerMgr.removeListener(clientName);
    }
    
    public final void renameLogFile(String dirName, String newFileName) {
        mLogDumpRaw.renameLogFileByLogHeader(dirName, newFileName);
    }
    
    /**
     * Clears only waiting stages; the stage in flight stays in mCurrentStage.
     */
    public final synchronized void renewStageQueue() {
        if (this.stageQueue != null) {
            stageQueue.clear();
        }
    }
    
    /**
     * With isRelay, the destination lookup and relayed save are queued before the local save, so
     * they run first.
     */
    public final void saveCpuFilter(boolean isRelay) {
        if (isRelay) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageSaveCpuFilterRelay(this));
        }
        DumpStage item = new DumpStage(this, mCtx, "SAVE_CPU_FILTER");
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                gLorvevelDumpListenerMgr.onUpdateStatus("SaveCpuFilter", cmdResponse);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    /**
     * Every DumpStage request passes through here, so it waits its turn behind stages already
     * queued.
     */
    public final void sendCmd(DumpStage s) {
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    /**
     * The timer is armed before sending, so even a fast reply finds it running and cancels it; the
     * result is whatever host.send returns.
     */
    public final boolean sendCommand(RacePacket packet) {
        if(packet.isNeedResp()){
            startRspTimer();
        }

        boolean requestSent = host.send(packet.getRaw());
        return requestSent;
    }
    
    public final void setCpuFilterInfo(boolean isConcurrent, byte c, byte f, byte l) {
        if (isConcurrent) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageSetCpuFilterInfoRelay(this, c, f, l));
        }
        DumpStage item = new DumpStage(this, mCtx, "SET_CPU_FILTER_INFO");
        item.setRequestUInt8("cpu_id", c);
        // f goes in the high nibble and l in the low bits; f 1 and l 3 give 0x13, which
        // queryCpuFilterInfo splits back the same way.
        item.setRequestUInt8("filter_info", (byte)((f << 4) | l));
        item.onSendCompletion((cmdResponse, stage) -> {
        });
        this.sendCmd(item);
    }
    
    public final void setExceptionConfig(byte[] ec) {
        exceptionConfig = ec;
    }
    
    public final void setMgrStopWhenFail(boolean b) {
        mIsMgrStopWhenFail = b;
    }
    
    /**
     * The reset stage is queued right after the status change, so the device restarts once the new
     * status is written.
     */
    public final void setMinidumpStatus(byte enabled) {
        StageSetMinidumpStatus s = new StageSetMinidumpStatus(this, enabled);
        this.stageQueue.offer(s);
        this.stageQueue.offer(new StageReset(this));
        this.startPollStageQueue();
    }
    
    public final void setMinidumpStatus1562(byte enabled) {
        StageSetMinidumpStatus1562 s = new StageSetMinidumpStatus1562(this, enabled);
        this.stageQueue.offer(s);
        this.stageQueue.offer(new StageReset1562(this));
        this.startPollStageQueue();
    }
    
    public final void setModuleInfo(boolean isConcurrent, byte c, int n, byte f, byte l) {
        if (isConcurrent) {
            if (mAwsPeerDst == null) {
                this.stageQueue.offer(new StageGetAvaDst(this));
            }
            // n is narrowed to a byte, so only its low 8 bits are sent; 300 becomes 44.
            this.stageQueue.offer(new StageSetModuleInfoRelay(this, c, (byte)n, f, l));
        }
        DumpStage item = new DumpStage(this, mCtx, "SET_MODULE_INFO");
        item.setRequestUInt8("cpu_id", c);
        item.setRequestUInt8("module_id", (byte)n);
        item.setRequestUInt8("filter_info", (byte)((f << 4) | l));
        item.onSendCompletion((cmdResponse, stage) -> {
        });
        this.sendCmd(item);
    }
    
    public final void setOfflinelogStatus(boolean isConcurrent, byte b) {
        if (isConcurrent) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageSetOfflinelogOnOffRelay(this, b));
        }
        DumpStage item = new DumpStage(this, mCtx, "SET_OFFLINELOG_ON_OFF");
        item.setRequestUInt8("onoff", b);
        item.onSendCompletion((cmdResponse, stage) -> {
        });
        this.sendCmd(item);
    }
    
    public final void setRespTimeout(int t) {
        mRspTimeout = t;
    }
    
    public final void setSystemConfig(byte[] d) {
        systemConfig = d;
    }
    
    public final void setSystenLogSetting(byte[] d) {
        systemLogSetting = d;
    }
    
    public final void setUnixTimeStamp(boolean b) {
        TimeZone sysTimeZone = TimeZone.getDefault();
        logger.d(TAG, "setUnixTimeStamp: sysTimeZone" + sysTimeZone);
        long timeStamp = System.currentTimeMillis();
        // Converts to whole seconds and adds the zone's raw offset, so the device gets local
        // standard time; daylight saving is not included, and a +8 h zone adds 28800 seconds.
        long stampInSec = (timeStamp / 1000) + (sysTimeZone.getRawOffset() / 1000);
        // The sum is cast to int before conversion to four bytes.
        byte[] unixTimeStamp = Converter.intToByteArray((int)stampInSec);
        if (b) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageSetUnixTimeStampRelay(this, unixTimeStamp));
        }
        DumpStage item = new DumpStage(this, mCtx, "SET_UNIXTIME_STAMP");
        item.setRequestArray("unix_time", unixTimeStamp);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                gLorvevelDumpListenerMgr.onUpdateStatus("SetUnixTime", cmdResponse);
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    
    /**
     * Opens a fresh timestamped log file first, then replaces any pending stages with a start
     * command (payload[0] of 1).
     */
    public final void startAirDump() {
        m2MicLogger = new AirDumpLogger();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        m2MicLogger.startLogger("2MicDump", "2MicDump_" + currentDateandTime + ".log");
        this.renewStageQueue();
        StageTwoMicDump s = new StageTwoMicDump(this);
        s.payload[0] = 1;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    public final void startAncDump(byte group) {
        // Starts a new ANC raw logger before queuing the start command, so dump packets arriving
        // right after have a writer.
        mLogDumpRaw = new AirorhaLinkDbgLogRaw(this, "AncDump", "anc_dump");
        mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.AncDump);
        mLogDumpRaw.startLogger();
        this.renewStageQueue();
        StageAncDump s = new StageAncDump(this);
        s.payload[0] = 10;
        s.payload[1] = 1;
        s.payload[2] = group;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
    }
    
    /**
     * Splits length into reads of pageNum pages; for length 2000 and pageNum 2, blocks are 512
     * bytes, giving 3 full reads and a 464-byte remainder. A pageNum of 0 throws
     * ArithmeticException.
     */
    public final void startDump(int address, int length, String dirName, String pre, boolean isCreateDir, int pageNum) {
        int byteNum = (256 * pageNum);
        int readCount = length / byteNum;
        int remainder = length % byteNum;
        logger.d(TAG, "variable = addr: " + address);
        logger.d(TAG, "variable = length: " + length);
        logger.d(TAG, "variable = readPageNum: " + pageNum);
        logger.d(TAG, "variable = readCount: " + readCount);
        logger.d(TAG, "variable = remainder: " + remainder);
        // A length shorter than one block returns here with nothing queued and no logger created,
        // even if the remainder is non-zero.
        if (readCount == 0) {
            return;
        }
        // Without isCreateDir the existing mLogDumpRaw keeps receiving the data, so later calls
        // can append to one log.
        if (isCreateDir) {
            mLogDumpRaw = new AirorhaLinkDbgLogRaw(this, pre, dirName);
            mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.Mimidump);
            mLogDumpRaw.startLogger();
        }
        readPage(address, readCount, remainder, pageNum);
    }
    
    /**
     * Unlike stopOnlineDump this does not clear pending stages, so the start command runs after
     * anything already queued.
     */
    public final void startOnlineDump() {
        StageOnlineDump s = new StageOnlineDump(this);
        s.payload[0] = 1;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
        mIsBusy = true;
        
    }
    
    public final void startOnlineLogger(String pre, String suf) {
        mLogDumpRaw = new AirorhaLinkDbgLogRaw(this, pre, suf);
        mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.Onlinedump);
        mLogDumpRaw.startLogger();
    }
    
    /**
     * Locks both this and stageQueue; starts the head only when idle, since later stages are
     * advanced by the packet handler.
     */
    public final synchronized void startPollStageQueue() {
        synchronized (stageQueue) {
            if (mCurrentStage == null) {
                mCurrentStage = (ILorvevelDumpStage)stageQueue.poll();
                if (mCurrentStage != null) {
                    mCurrentStage.start();
                }
            }
        }
    }
    
    /**
     * Any pending timer is cancelled first, so at most one timeout is outstanding. The delay is
     * mRspTimeout, which is TIMEOUT_RACE_CMD_NOT_RSP of 3000 ms unless setRespTimeout changed it.
     */
    public final void startRspTimer() {
        synchronized (stageQueue) {
            stopRspTimer();
            mTimerForRspTimeout = new Timer();
            mTimerForRspTimeout.schedule(new RspTimeoutTask(), mRspTimeout);
        }
    }
    
    /**
     * Replaces pending stages with a stop command (payload[0] of 0), cancels the response timer,
     * and closes the 2-mic log file opened by startAirDump.
     */
    public final void stopAirDump() {
        this.renewStageQueue();
        StageTwoMicDump s = new StageTwoMicDump(this);
        s.payload[0] = 0;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
        stopRspTimer();
        m2MicLogger.stop();
    }
    
    public final void stopAncDump(byte group) {
        this.renewStageQueue();
        StageAncDump s = new StageAncDump(this);
        s.payload[0] = 10;
        s.payload[1] = 0;
        s.payload[2] = group;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
        // The writer is stopped right after queuing the stop command, without waiting for its
        // reply.
        mLogDumpRaw.stop();
    }
    
    /**
     * Clears the writer reference so later dump packets are dropped instead of written.
     */
    public final void stopDump() {
        if (mLogDumpRaw != null) {
            mLogDumpRaw.stop();
            mLogDumpRaw = null;
        }
    }
    
    public final void stopOnlineDump() {
        this.renewStageQueue();
        StageOnlineDump s = new StageOnlineDump(this);
        s.payload[0] = 0;
        this.stageQueue.offer(s);
        this.startPollStageQueue();
        mIsBusy = false;
    }
    
    /**
     * Unlike stopDump this keeps the reference after stopping and cancelling the writer.
     */
    public final void stopOnlineLogger() {
        if (mLogDumpRaw != null) {
            mLogDumpRaw.stop();
            mLogDumpRaw.cancel();
        }
    }
    
    public final void switchSystemLogPort(boolean isConcurrent, byte type) {
        // Keeps only the top bit of the stored first byte, then puts the 7-bit port type in the
        // low bits; type 0x05 with a stored 0x83 gives 0x85.
        systemLogSetting[0] = (byte)(systemLogSetting[0] & 0x80);
        systemLogSetting[0] = (byte)(systemLogSetting[0] | (byte)(type & 0x7f));
        if (isConcurrent) {
            this.stageQueue.offer(new StageGetAvaDst(this));
            this.stageQueue.offer(new StageSetSystemLogSettingRelay(this, systemLogSetting));
        }
        DumpStage item = new DumpStage(this, mCtx, "SET_SYSTEMLOG_SETTING");
        item.setRequestArray("payload", systemLogSetting);
        item.setResponseUInt16("nvkey_id", (short) 0xF007);
        item.onSendCompletion((cmdResponse, stage) -> {
            try {
                gLorvevelDumpListenerMgr.notifySystemLogSettingDone();
            } catch (Exception e) {
                logger.e(e);
            }
        });
        this.sendCmd(item);
    }
    // ==================== public method end ============================================
    
    public class RspTimeoutTask extends TimerTask {
        public final void run() {
            Log.d(TAG, "RspTimeoutTask()");
            try {
                // Takes flowLock at once if free, else waits up to TIMEOUT_FLOW_LOCKER ms; if it
                // still cannot, the timeout is ignored.
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS) == true) {
                    mTimerForRspTimeout = null;
                    if (mCurrentStage != null) {
                        String tag = mCurrentStage.getSimpleName();
                        logger.d(TAG, tag + ": RspTimeoutTask");
                        // When the stage will not retry, the pending stages are dropped, the
                        // scheduler is released and listeners get the stage name.
                        if (!mCurrentStage.doRetry()) {
                            renewStageQueue();
                            mCurrentStage = null;
                            host.unlockScheduler(Key);
                            gLorvevelDumpListenerMgr.notifyResponseTimeout(tag);
                        }
                    } else {
                        mCurrentStage = null;
                        host.unlockScheduler(Key);
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
        }
    }
    
    /**
     * Synchronized on stageQueue like startRspTimer, so arming and cancelling do not interleave.
     */
    private void stopRspTimer() {
        synchronized (stageQueue) {
            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
            }
        }
    }
    
    /**
     * Samples per output line; chosen from the first packet and kept for later ones, since nothing
     * in this class resets it.
     */
    private int mLineCount = 0;
    
    /**
     * Holds a partial line across packets, so one line can span several responses.
     */
    private StringBuilder mSb = new StringBuilder();
    
    private void handle2MicResponse(byte[] copyResp) {
        // Payload length is the 16-bit value built from bytes 3 and 2, minus 2; samples start at
        // byte 6.
        int dataLen = Converter.bytesToShort(copyResp[3], copyResp[2]) - 2;
        // The divisors are tried in order and the last match wins: a length of 54 fits 18 and 27
        // and gives 27, and 72 gives 24. If none fits, it stays 0, no line is emitted, and the
        // next packet tries again.
        if (mLineCount == 0) {
            if ((dataLen % 17) == 0) {
                mLineCount = 17;
            }
            if ((dataLen % 18) == 0) {
                mLineCount = 18;
            }
            if ((dataLen % 24) == 0) {
                mLineCount = 24;
            }
            if ((dataLen % 27) == 0) {
                mLineCount = 27;
            }
        }
        byte[] payload = new byte[dataLen];
        System.arraycopy(copyResp, 6, payload, 0, payload.length);
        int i = 0;
        int lineCount = 0;
        // Each sample is two payload bytes read as a signed short and written in decimal.
        for(i=0; i<dataLen; i+=2){
            short shortData = Converter.bytesToShort(payload[i+1], payload[i]);
            lineCount++;
            mSb.append(shortData).append(' ');
            if(lineCount == mLineCount){
                LogEvent logEvent = new LogEvent();
                logEvent.logType = 2;
                logEvent.logStr =  mSb.toString().trim() + '\n';
                gLorvevelDumpListenerMgr.notifyUpdateLog(logEvent.logStr);
                m2MicLogger.addEventToQueue(logEvent);
                mSb.setLength(0);
                lineCount = 0;
            }
        }
    }
    
    // -------------------------------------- Device Communication --------------------------------------
    private HostDataListener mHostDataListener = new HostDataListener() {
        public boolean onHostPacketReceived(byte[] copyResp) {
            logger.d(TAG, "onHostPacketReceived: " + Converter.byte2HexStr(copyResp));
            try {
                // Tries flowLock at once, then waits up to 5000 ms; if it still fails, the packet
                // is dropped but reported as handled.
                if (!flowLock.tryLock()) {
                    if (flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS) == false) {
                        return true;
                    }
                }
                
                int cmdID = 0;
                int sPos = 4;
                // The command ID is the 16-bit value from bytes 5 and 4, and byte 1 is the packet
                // type.
                cmdID = Converter.bytesToU16(copyResp[(sPos+1)], copyResp[(sPos)]);
                byte actualType = copyResp[1];

                // dump data packets go to the raw logger or the 2-mic handler, not to the current stage
                if (actualType == 93) {
                    // These IDs carry dump data and bypass the current stage entirely, being
                    // dropped when no writer exists.
                    if ((cmdID == 3594) || (cmdID == 3856) || (cmdID == 3857)
                            || (cmdID == 3904) || (cmdID == 3905) || (cmdID == 7689)) {
                        if (mLogDumpRaw != null) {
                            mLogDumpRaw.addRawBytesToQueue(copyResp);
                        }
                        return true;
                    }
                    if (cmdID == 3595) {
                        handle2MicResponse(copyResp);
                        return true;
                    }
                }
                
                // Returns false when no stage is waiting or the packet is not the one it expects.
                if (mCurrentStage == null) {
                    return false;
                }
                if (mCurrentStage != null) {
                    if (!mCurrentStage.isExpectedResp(cmdID, actualType, copyResp)) {
                        logger.d(TAG, "not the expected race ID or Type");
                        return false;
                    } else {
                        stopRspTimer();
                        mCurrentStage.handleResp(cmdID, copyResp, actualType);
                        if (mCurrentStage.isRespStatusSuccess()) {
                            logger.d(TAG, "is received.");
                            // A successful reply with ID 1027 is also copied to the raw writer,
                            // since that reply carries dump data as well.
                            if (cmdID == 1027) {
                                if (mLogDumpRaw != null) {
                                    mLogDumpRaw.addRawBytesToQueue(copyResp);
                                }
                            }
                            gLorvevelDumpListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                        } else {
                            // A stage that retries stays current, and the next queued stage is not
                            // started.
                            if (mCurrentStage.doRetry()) {
                                return true;
                            }
                            if (mIsMgrStopWhenFail == true || mCurrentStage.isStopWhenFail()) {
                                logger.d(TAG, "stop when fail");
                                // The timeout goes back to its default and the queue is dropped,
                                // so a failed stage also ends every stage queued after it.
                                setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                                String tag = mCurrentStage.getSimpleName();
                                renewStageQueue();
                                mCurrentStage = null;
                                host.unlockScheduler(Key);
                                logger.d(TAG, "gLorvevelDumpListenerMgr.onStopped()");
                                gLorvevelDumpListenerMgr.onStopped(tag);
                                return true;
                            }
                        }
                        // Reached on success and on failure without stop, so the flow moves to the
                        // next queued stage either way.
                        mCurrentStage = (ILorvevelDumpStage)stageQueue.poll();
                        final ILorvevelDumpStage nextStage = mCurrentStage;
                        if (mCurrentStage != null) {
                            mHandler.post(
                                    new Runnable() {
                                        public void run() {
                                            // The stage is started only if nothing replaced it
                                            // before the handler ran, so a timeout or cancel in
                                            // between prevents a stale start.
                                            if (mCurrentStage == nextStage) {
                                                nextStage.start();
                                            }
                                        }
                                    }
                            );
                        } else {
                            logger.d(TAG, "mCurrentStage == null");
                            // With the queue empty, the scheduler is released so other traffic can
                            // use the link.
                            host.unlockScheduler(Key);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                // A stage that threw after its timer was stopped gets the timer back, so the
                // timeout task retries it or drops the queue and reports it.
                if (mCurrentStage != null && mTimerForRspTimeout == null) {
                    startRspTimer();
                }
            } finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
            return true;
        }

        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData pData) {

        }
    };
    
    private HostStateListener mHostStateListener = new HostStateListener() {
        public void onHostInitialized() {
            // Switches the host to the H4 transport as soon as it is initialized.
            host.changeTransport(AbstractTransport.Type.H4);
        }

        public void onHostConnected() {
            // Restarts the stage in flight after a connect, so a command sent before the link was
            // up is sent again.
            synchronized (stageQueue) {
                if (mCurrentStage != null) {
                    mCurrentStage.start();
                }
            }
        }

        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.getReopenFlag());
            if (mCurrentStage == null) {
                return;
            }
            // Only a stage whose response type is 92 is dropped with the queue, and the host
            // reopens only when its reopen flag is set.
            if (mCurrentStage.getRespType() == 92) {
                cancelCurrentStage();
                if (host.getReopenFlag()){
                    host.reopen();
                }
            }
            // Runs for any current stage, whether or not it was cancelled above.
            gLorvevelDumpListenerMgr.notifyUpdateLogCount();
        }

        public void onHostWaitingConnectable() {

        }

        public void onHostError(int pErrorCode) {
            
        }
    };
}
