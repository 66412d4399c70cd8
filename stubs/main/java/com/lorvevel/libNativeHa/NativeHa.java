// Stand-in for the hearing-aid native library's JNI wrapper (no registry serves it, the tree holds
// no binary): plain Java with the members LorvevelHaMgr calls, computing its results by linear
// interpolation between the frequency grids it is given.
package com.lorvevel.libNativeHa;

import java.util.HashMap;
import java.util.Map;

public class NativeHa {
    /** Bands of the fine gain tables are 250 Hz apart, starting at 0 Hz. */
    private static final int BAND_STEP = 250;

    private static class Context {
        int[] coarseFreqs;
        int[] hearingFreqs;
        int minGain;
        int maxGain;
    }

    private static final Map<Integer, Context> sContexts = new HashMap<>();
    private static int[] sLevels = new int[0];
    private static int[] sGains = new int[0];

    public static synchronized boolean initialWithType(int id, int[] coarseFreqs, int coarseCount, int[] hearingFreqs,
                                                       int hearingCount, int minGain, int maxGain, int type) {
        if (coarseFreqs.length < coarseCount || hearingFreqs.length < hearingCount || minGain > maxGain) {
            return false;
        }
        Context c = new Context();
        c.coarseFreqs = java.util.Arrays.copyOf(coarseFreqs, coarseCount);
        c.hearingFreqs = java.util.Arrays.copyOf(hearingFreqs, hearingCount);
        c.minGain = minGain;
        c.maxGain = maxGain;
        sContexts.put(id, c);
        return true;
    }

    public static synchronized void destroy(int id) {
        sContexts.remove(id);
    }

    /** Value at f of the curve through (freqs[i], values[i]), flat beyond its ends. */
    private static double interpolate(int[] freqs, double[] values, double f) {
        if (f <= freqs[0]) {
            return values[0];
        }
        for (int i = 1; i < freqs.length; i++) {
            if (f <= freqs[i]) {
                return values[i - 1] + (values[i] - values[i - 1]) * (f - freqs[i - 1]) / (freqs[i] - freqs[i - 1]);
            }
        }
        return values[freqs.length - 1];
    }

    private static int toBands(Context c, int[] freqs, double[] gains, int[] out, int bandCount) {
        if (c == null || out.length < bandCount) {
            return -1;
        }
        for (int i = 0; i < bandCount; i++) {
            long g = Math.round(interpolate(freqs, gains, (double) i * BAND_STEP));
            out[i] = (int) Math.max(c.minGain, Math.min(c.maxGain, g));
        }
        return 0;
    }

    public static synchronized int convertGain16to50(int id, double[] gains16, int count16, int[] gains50, int bandCount) {
        Context c = sContexts.get(id);
        return c == null ? -1 : toBands(c, c.coarseFreqs, java.util.Arrays.copyOf(gains16, count16), gains50, bandCount);
    }

    public static synchronized int convertGain7to50(int id, double[] gains7, int count7, int[] gains50, int bandCount) {
        Context c = sContexts.get(id);
        return c == null ? -1 : toBands(c, c.hearingFreqs, java.util.Arrays.copyOf(gains7, count7), gains50, bandCount);
    }

    public static synchronized int convertGain50to16(int id, int[] gains50, int bandCount, double[] gains16, int count16) {
        Context c = sContexts.get(id);
        if (c == null || gains16.length < count16) {
            return -1;
        }
        int[] bandFreqs = new int[bandCount];
        double[] bandGains = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            bandFreqs[i] = i * BAND_STEP;
            bandGains[i] = gains50[i];
        }
        for (int i = 0; i < count16; i++) {
            gains16[i] = interpolate(bandFreqs, bandGains, c.coarseFreqs[i]);
        }
        return 0;
    }

    /**
     * The hearing loss compensation of an audiogram: one level per audiogram point (its
     * threshold) with the gain the prescription factor of that point gives.
     */
    public static synchronized boolean setHearingTestAudiogram(int[] audiogram, int count, double[] prescription,
                                                               int[] levelCount, int[] gainCount) {
        if (count == 0 || prescription == null || prescription.length == 0) {
            return false;
        }
        sLevels = java.util.Arrays.copyOf(audiogram, count);
        sGains = new int[count];
        for (int i = 0; i < count; i++) {
            sGains[i] = (int) Math.round(audiogram[i] * prescription[Math.min(i, prescription.length - 1)]);
        }
        levelCount[0] = count;
        gainCount[0] = count;
        return true;
    }

    public static synchronized boolean getHearingTestHLCTable(int[] levels, int levelCount, int[] gains, int gainCount) {
        if (levelCount != sLevels.length || gainCount != sGains.length) {
            return false;
        }
        System.arraycopy(sLevels, 0, levels, 0, levelCount);
        System.arraycopy(sGains, 0, gains, 0, gainCount);
        return true;
    }

    /** Setting table: level count, the levels, then the gains; zero after them. */
    public static synchronized boolean convertToSettingHLCTable(int[] levels, int levelCount, int[] gains, int[] data) {
        if (1 + levelCount + gains.length > data.length) {
            return false;
        }
        data[0] = levelCount;
        System.arraycopy(levels, 0, data, 1, levelCount);
        System.arraycopy(gains, 0, data, 1 + levelCount, gains.length);
        return true;
    }
}
