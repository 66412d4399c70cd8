/*
 * Keeps one exchange's device, its expected answer (worked out locally before the challenge
 * leaves) and a main-thread timeout; success, failure and stopAuth clear all three. The challenge
 * goes out through IRcspAuthOp and results go to OnRcspAuthListener, so the class itself does no
 * framing.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 设备认证: the engine sends the device a random challenge; the device proves it holds the shared key
 * by answering with the first 16 bytes of SHA-256(key + challenge). A wrong answer, a failed send or
 * no answer within the timeout fails the exchange. One exchange runs at a time.
 */
public class RcspAuth {
    public static final int ERR_AUTH_DATA = 1;
    public static final int ERR_AUTH_TIMEOUT = 2;
    public static final int ERR_AUTH_SEND = 3;
    /**
     * Size of both the random challenge and the expected answer, which is cut from the 32-byte
     * digest.
     */
    static final int CHALLENGE_SIZE = 16;
    private static final byte[] AUTH_KEY = "rcsp-ota-auth-key".getBytes(StandardCharsets.US_ASCII);
    private static final String TAG = "RcspAuth";
    /**
     * Shared by all instances and read when an exchange starts, so a change affects only later
     * exchanges.
     */
    private static long authTimeout = 3000L;

    private final IRcspAuthOp authOp;
    private final OnRcspAuthListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * Device of the running exchange, or null when none runs; it and expected are set and cleared
     * together.
     */
    private BluetoothDevice authDevice;
    private byte[] expected;

    public RcspAuth(IRcspAuthOp authOp, OnRcspAuthListener listener) {
        this.authOp = authOp;
        this.listener = listener;
        // The listener hears a successful init from inside the constructor, before startAuth can
        // be called.
        listener.onInitResult(true);
    }

    /**
     * Sets how long the device has to answer, in milliseconds.
     */
    public static void setAuthTimeout(long timeout) {
        authTimeout = timeout;
    }

    public void startAuth(BluetoothDevice device) {
        // Ends any earlier exchange silently (its timeout is removed and no failure is reported),
        // so only one runs.
        stopAuth();
        byte[] challenge = new byte[CHALLENGE_SIZE];
        random.nextBytes(challenge);
        authDevice = device;
        // The answer is worked out before the challenge leaves, so a reply that comes back during
        // the send can still be checked.
        expected = answer(challenge);
        // The timeout is armed before sending; if the send fails, fail removes it again.
        handler.postDelayed(() -> fail(ERR_AUTH_TIMEOUT, "Device authentication timed out."), authTimeout);
        JL_Log.d(TAG, "startAuth", "challenge : " + CHexConver.byte2HexStr(challenge));
        if (!authOp.sendAuthDataToDevice(device, challenge)) {
            fail(ERR_AUTH_SEND, "Failed to send the auth data.");
        }
    }

    /**
     * The device's answer to the running exchange.
     */
    public void handleAuthData(BluetoothDevice device, byte[] data) {
        // Answers from another device, or when nothing is running, are ignored.
        if (authDevice == null || !BluetoothUtil.deviceEquals(authDevice, device)) return;
        // A null answer (refused or unanswered) fails. Arrays.equals also compares lengths, so the
        // full 32-byte digest fails too.
        if (data != null && Arrays.equals(expected, data)) {
            // The exchange is cleared before the listener runs, so the listener can start another
            // one.
            stopAuth();
            listener.onAuthSuccess(device);
        } else {
            fail(ERR_AUTH_DATA, "Device answered the challenge wrongly.");
        }
    }

    public boolean isAuthing(BluetoothDevice device) {
        return authDevice != null && BluetoothUtil.deviceEquals(authDevice, device);
    }

    public void stopAuth() {
        // The handler only ever holds the timeout task, so removing everything cancels just that.
        handler.removeCallbacksAndMessages(null);
        authDevice = null;
        expected = null;
    }

    private void fail(int code, String message) {
        BluetoothDevice device = authDevice;
        // With nothing running there is nothing to report, so a late timeout after a success stays
        // silent.
        if (device == null) return;
        stopAuth();
        listener.onAuthFailed(device, code, message);
    }

    private static byte[] answer(byte[] challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Key first, then the challenge, so the digest covers their concatenation.
            digest.update(AUTH_KEY);
            return Arrays.copyOf(digest.digest(challenge), CHALLENGE_SIZE);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Carries the challenge to the device.
     */
    public interface IRcspAuthOp {
        boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data);
    }

    public interface OnRcspAuthListener {
        void onInitResult(boolean result);

        void onAuthSuccess(BluetoothDevice device);

        void onAuthFailed(BluetoothDevice device, int code, String message);
    }
}
