// Stand-in for the shop SDK's YouzanLog (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk

import android.util.Log

/**
 * The SDK's log: each line goes to logcat under its event type.
 */
object YouzanLog {
    const val S_EVENT_TYPE_SDK = "sdk"

    private const val TAG = "YouzanLog"

    @JvmStatic
    fun addLog(eventType: String, message: String) {
        Log.d(TAG, "[$eventType] $message")
    }
}
