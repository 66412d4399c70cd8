/*
 * Derives a hearing level and per-band gains from a level table and a loss array, doing all the
 * work in the constructor and exposing the results through getters. Each table entry is mapped
 * linearly, the mean of loss[2..5] picks a bucket, and each band's gain is its loss minus the
 * bucket value, scaled into the range -10 to 10.
 */
package com.lorvevel.libha.model;

import android.util.Log;

public class HaLevelGainCalculator {
    private static final String TAG = "HaLevelGainCalculator";
    private int _level;
    private int[] _gains;

    /**
     * Expects ascending levels. For levels {20,40,60}: 10 gives 0, 50 gives 2, and any value not
     * strictly inside a gap, such as exactly 40, gives the last index.
     */
    private int getLevel(float[] levels, float value) {
        if (value < levels[0]) {
            return 0;
        }
        for(int i=0;i<levels.length-1;i++) {
            if (value > levels[i] && value < levels[i+1]) {
                return i+1;
            }
        }

        return levels.length-1;
    }
    public HaLevelGainCalculator(int[] levels, int[] loss) {
        float[] level_2k = new float[levels.length];
        for (int i=0;i<levels.length;i++) {
            // Example: a level of 10 becomes 10*1.5454+17.634 = 33.088.
            level_2k[i] = levels[i] *1.5454F+17.634F;
        }


        // The loss array needs at least six entries. Example: 30, 40, 50 and 60 at indices 2 to 5
        // average 45.0.
        float loss_avg = (loss[2]+loss[3]+loss[4]+loss[5])/4F;
        Log.d(TAG, "LOSSAVG="+loss_avg);
        _level = getLevel(level_2k, loss_avg);
        Log.d(TAG, "level="+_level);
        _gains = eq_gains(level_2k, _level, loss);
    }

    private int[] eq_gains(float[] levels, int level, int[] loss) {
        int DA = Math.round(levels[level]);
        System.out.println("DA="+DA);
        int[] gain = new int[loss.length];
        int max_abs_gain = Integer.MIN_VALUE;
        for (int i = 0; i < gain.length; i++) {
            gain[i] = loss[i] - DA;
            if (Math.abs(gain[i]) > max_abs_gain) {
                max_abs_gain = Math.abs(gain[i]);
            }
        }
        System.out.println("max_abs_gain="+max_abs_gain);
        // Scale gains down so that none exceeds 10 in magnitude
        if (max_abs_gain > 10) {
            // Example: gains {-20,5,15} give a factor of 0.5 and become {-10,3,8}, because
            // Math.round rounds halves upward.
            float factor = 10.0F / max_abs_gain;
            for (int i = 0; i < gain.length; i++) {
                gain[i] = Math.round(gain[i] * factor);
            }
        }
        Log.d(TAG, "gain="+toStr(gain));
        return gain;
    }

    private static String toStr(int[] ar) {
        StringBuilder sb = new StringBuilder();
        for (int i : ar) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(i);
        }
        return sb.toString();
    }

    public final double[] getGains() {
        // Returns a fresh copy on each call, so callers cannot alter the stored gains.
        double[] gains = new double[_gains.length];
        for (int i=0;i<_gains.length;i++) {
            gains[i] = _gains[i];
        }
        return gains;
    }

    public final int getLevel() {
        return _level;
    }

}
