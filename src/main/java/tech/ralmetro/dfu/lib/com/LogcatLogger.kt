package tech.ralmetro.dfu.lib.com

import android.util.Log
import tech.ralmetro.dfu.RalmetroDfuPlugin

/**
 * Writes the update's log lines to logcat and hands them to the plugin, which sends them to Dart.
 */
object LogcatLogger : Logger {
    private const val TAG = "RalmetroDfu"

    override fun log(level: Int, message: String) {
        Log.println(level, TAG, message)
        RalmetroDfuPlugin.onLog(message, level)
    }
}
