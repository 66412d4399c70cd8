/*
 * Runs an action on the main thread: directly if already there, otherwise posted to a lazy
 * main-looper Handler.
 */
package tech.ralrivan.jl_bt_ota

import android.os.Handler
import android.os.Looper

private val handler by lazy {
    Handler(Looper.getMainLooper())
}


fun runOnMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        handler.post { action() }
    }
}
