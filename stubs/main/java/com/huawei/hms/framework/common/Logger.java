// Stand-in for the HMS framework's Logger (not served by any registry): writes to android.util.Log.
package com.huawei.hms.framework.common;

import android.util.Log;

public class Logger {
    public static void d(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
