/*
 * Runs actions on the main thread by posting them to one lazily created main-looper Handler.
 */
@file:JvmName("FlutterLorvevelOtaPluginKt")

package com.priletra

import android.os.Handler
import android.os.Looper

private val handler: Handler by lazy {
    Handler(Looper.getMainLooper())
}

/**
 * 在主线程中执行任务
 */
fun runOnMainThread(action: () -> Unit) {
    handler.post { action() }
}
