/*
 * Small shared helpers: a null check that returns its argument, the connect-permission check,
 * error delivery that logs before it calls back, and formatting in a fixed locale. setMainContext
 * keeps one application context in a static field.
 */
package com.jieli.jl_bt_ota.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.Locale;

/**
 * 通用工具
 */
public class CommonUtil {
    private static Context mainContext;

    public static <T> T checkNotNull(T obj, String message) {
        // Returning obj lets a caller check and assign in one expression.
        if (obj == null) throw new NullPointerException(message);
        return obj;
    }

    public static void setMainContext(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held; null clears the field.
        mainContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * From Android 12 on, connecting needs BLUETOOTH_CONNECT; before, the install-time permissions do.
     */
    public static boolean checkHasConnectPermission(Context context) {
        // A null context counts as no permission.
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static <T> void callbackError(String tag, String method, IActionCallback<T> callback, BaseError error) {
        // The error is logged even when callback is null.
        JL_Log.w(tag, method, "error : " + error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    public static String formatString(String format, Object... args) {
        // Locale.ENGLISH keeps numbers in one form: "%.1f" of 1.5 gives "1.5" even where the
        // device locale would write "1,5".
        return String.format(Locale.ENGLISH, format, args);
    }
}
