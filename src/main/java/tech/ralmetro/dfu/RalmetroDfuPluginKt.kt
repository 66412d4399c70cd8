/*
 * Posts actions to the main looper through one lazily created Handler.
 */
@file:JvmName("RalmetroDfuPluginKt")

package tech.ralmetro.dfu

import android.os.Handler
import android.os.Looper

private val handler: Handler by lazy {
    Handler(Looper.getMainLooper())
}

/**
 * 确保本次调用在主线程执行。
 */
fun runOnMainThread(action: () -> Unit) {
    handler.post(action)
}
