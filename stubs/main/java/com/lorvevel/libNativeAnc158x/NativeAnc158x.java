// Stand-in for the ANC native library's JNI wrapper (no registry serves it, the tree holds no
// binary): plain Java with the one member LorvevelAncMgr calls, computing its result from its
// inputs.
package com.lorvevel.libNativeAnc158x;

public class NativeAnc158x {
    /**
     * The performance curve of a full adaptive ANC report holds three equal parts (reference,
     * error, residual) in hundredths of a dB. Returns {reference, error, residual} in dB, the
     * latter two shifted by the filter's gain: its first coefficient (4 bytes, low first, in
     * 1/2^24) in dB, scaled by the given factor.
     */
    public static Object[] getParallelFFResponse(byte[] filterCoef, double[] curve, double factor) {
        int n = curve.length / 3;
        int c = (filterCoef[0] & 0xFF) | (filterCoef[1] & 0xFF) << 8 | (filterCoef[2] & 0xFF) << 16 | filterCoef[3] << 24;
        double gain = c == 0 ? 0 : factor * 20 * Math.log10(Math.abs(c) / (double) (1 << 24));
        double[][] parts = new double[3][n];
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < n; i++) {
                parts[k][i] = curve[k * n + i] / 100.0 + (k == 0 ? 0 : gain);
            }
        }
        return new Object[]{parts[0], parts[1], parts[2]};
    }
}
