// Stand-in for the PEQ native library's JNI wrapper (no registry serves it, the tree holds no
// binary): plain Java with the members LorvevelPeqMgr calls. Each slot designs one biquad per band
// with the standard audio-EQ formulas, scales the set by the master gain (and, with auto rescale,
// down by the response's positive peak), and reports coefficients in Q2.13 and the response in dB.
package com.lorvevel.libNativePeq;

import java.util.HashMap;
import java.util.Map;

public class NativePeq {
    private static final int RESP_POINTS = 128;
    private static final double Q13 = 8192.0;

    private static class Slot {
        double rate;
        int rescale;
        double[][] bands; // b0, b1, b2, a1, a2 (a0 normalised to 1); null until set
        double gain = 1.0;
    }

    private static final Map<Integer, Slot> sSlots = new HashMap<>();

    public static synchronized int setParam(int slot, double rate, int bandCount, int rescale, int reserved1, int reserved2) {
        Slot s = new Slot();
        s.rate = rate;
        s.rescale = rescale;
        s.bands = new double[bandCount][];
        sSlots.put(slot, s);
        return 0;
    }

    /** Pre-computation for a sample rate; this stand-in computes everything on demand. */
    public static void calcZ(double rate) {
    }

    private static void set(int slot, int index, double b0, double b1, double b2, double a0, double a1, double a2) {
        Slot s = sSlots.get(slot);
        if (s != null && index >= 0 && index < s.bands.length) {
            s.bands[index] = new double[]{b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
        }
    }

    private static double w0(int slot, double freq) {
        Slot s = sSlots.get(slot);
        return s == null ? 0 : 2 * Math.PI * freq / s.rate;
    }

    /** kind 1: low pass, kind 2: high pass. */
    public static synchronized void setXpfPoint(int slot, int index, double freq, double q, int kind) {
        double w = w0(slot, freq), cos = Math.cos(w), alpha = Math.sin(w) / (2 * q);
        if (kind == 2) {
            set(slot, index, (1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        } else {
            set(slot, index, (1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        }
    }

    public static synchronized void setPeqPoint(int slot, int index, double freq, double gain, double q) {
        double a = Math.pow(10, gain / 40), w = w0(slot, freq), cos = Math.cos(w), alpha = Math.sin(w) / (2 * q);
        set(slot, index, 1 + alpha * a, -2 * cos, 1 - alpha * a, 1 + alpha / a, -2 * cos, 1 - alpha / a);
    }

    private static void shelf(int slot, int index, double freq, double gain, double q, int sign) {
        double a = Math.pow(10, gain / 40), w = w0(slot, freq), cos = Math.cos(w);
        double beta = 2 * Math.sqrt(a) * Math.sin(w) / (2 * q);
        set(slot, index,
                a * ((a + 1) - sign * (a - 1) * cos + beta), sign * 2 * a * ((a - 1) - sign * (a + 1) * cos),
                a * ((a + 1) - sign * (a - 1) * cos - beta),
                (a + 1) + sign * (a - 1) * cos + beta, -sign * 2 * ((a - 1) + sign * (a + 1) * cos),
                (a + 1) + sign * (a - 1) * cos - beta);
    }

    public static synchronized void setLsfPoint(int slot, int index, double freq, double gain, double q) {
        shelf(slot, index, freq, gain, q, 1);
    }

    public static synchronized void setHsfPoint(int slot, int index, double freq, double gain, double q) {
        shelf(slot, index, freq, gain, q, -1);
    }

    /** 0 when every band is set and stable, else -1. */
    public static synchronized int generateCofe(int slot) {
        Slot s = sSlots.get(slot);
        if (s == null || s.bands.length == 0) {
            return -1;
        }
        for (double[] b : s.bands) {
            if (b == null || Double.isNaN(b[0]) || Math.abs(b[4]) >= 1) {
                return -1;
            }
        }
        s.gain = 1.0;
        return 0;
    }

    /** Applies the master gain (dB); with auto rescale the response is first lowered to 0 dB peak. */
    public static synchronized int changeRescaleCofe(int slot, double masterGain) {
        Slot s = sSlots.get(slot);
        if (s == null) {
            return -1;
        }
        s.gain = 1.0;
        double lower = 0;
        if (s.rescale == 0) {
            for (double y : getRespY(slot)) {
                lower = Math.max(lower, y);
            }
        }
        s.gain = Math.pow(10, (masterGain - lower) / 20);
        return 0;
    }

    public static synchronized int getCofeCount(int slot) {
        Slot s = sSlots.get(slot);
        return s == null ? 0 : s.bands.length * 5;
    }

    /** Per band b0, b1, b2, a1, a2 in Q2.13; the gain is carried by the first band's b values. */
    public static synchronized short[] getCofeParam(int slot) {
        Slot s = sSlots.get(slot);
        short[] out = new short[getCofeCount(slot)];
        for (int i = 0; i < s.bands.length; i++) {
            for (int k = 0; k < 5; k++) {
                double v = s.bands[i][k] * (i == 0 && k < 3 ? s.gain : 1);
                out[i * 5 + k] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * Q13)));
            }
        }
        return out;
    }

    /** Magnitude (dB) of the whole set at RESP_POINTS frequencies, log-spaced from 20 Hz. */
    public static synchronized double[] getRespY(int slot) {
        Slot s = sSlots.get(slot);
        double[] y = new double[RESP_POINTS];
        double top = s.rate / 2 * 0.95;
        for (int p = 0; p < RESP_POINTS; p++) {
            double w = 2 * Math.PI * 20 * Math.pow(top / 20, (double) p / (RESP_POINTS - 1)) / s.rate;
            double mag = s.gain;
            for (double[] b : s.bands) {
                double nr = b[0] + b[1] * Math.cos(w) + b[2] * Math.cos(2 * w);
                double ni = -b[1] * Math.sin(w) - b[2] * Math.sin(2 * w);
                double dr = 1 + b[3] * Math.cos(w) + b[4] * Math.cos(2 * w);
                double di = -b[3] * Math.sin(w) - b[4] * Math.sin(2 * w);
                mag *= Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
            }
            y[p] = 20 * Math.log10(mag);
        }
        return y;
    }

    public static synchronized void destroy(int slot) {
        sSlots.remove(slot);
    }
}
