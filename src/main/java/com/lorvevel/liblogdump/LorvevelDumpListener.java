package com.lorvevel.liblogdump;

import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;

/**
 * Callbacks of LorvevelDumpMgr, dispatched through LorvevelDumpListenerMgr.
 */
public interface LorvevelDumpListener {
    /** A stage got a successful response; the argument is its simple name. */
    void onRespSuccess(String stageName);

    void onRespError(String stageName, String message);

    void onResponseTimeout(String stageName);

    void onStopped(String stageName);

    void onUpdateStatus(String action, byte status);

    void onBootReason(String reason);

    void onCpuFilterInfo(byte cpuId, byte exceptionEnable, byte runtimeEnable);

    void onExceptionStatus(byte status);

    void onOfflineLogStatus(byte status);

    /** A region report: (base, length) from a region query, (length, active region id) from the stage that reads the region info. */
    void onOfflineLogRegion(int first, int second, DumpTypeEnum type);

    /** Where a dump region lies: its length and start address. */
    void onUpdateDumpAddrLength(int length, int address, DumpTypeEnum type, int region);

    void onUpdateModuleInfo(byte[] moduleInfo, boolean isEnd);

    void onSystemLogPort(byte port);

    void onSystemLogSettingDone();

    void onDumpCompatibleStatus(boolean isCompatible);

    /** A line of log text received from the device. */
    void onUpdateLog(String log);

    /** The link dropped while a log was being received. */
    void onUpdateLogCount();
}
