package com.youzan.androidsdk

/**
 * Receives a snapshot of each log line together with its event type.
 */
interface LogCallback {
    /**
     * 日志打印快照回调
     * @param eventType 日志类型
     * @param message   打印的日志
     */
    fun onLog(eventType: String, message: String)
}
