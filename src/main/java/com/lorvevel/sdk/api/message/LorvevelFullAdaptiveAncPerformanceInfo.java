/*
 * Holds full adaptive ANC performance arrays for each side plus a validity flag, all fixed at
 * construction and exposed through getters.
 */
package com.lorvevel.sdk.api.message;

/**
 * Full adaptive ANC performance data of the left and right side.
 */
public class LorvevelFullAdaptiveAncPerformanceInfo {
    /**
     * The constructor does not tie this flag to the arrays, so a false flag may still arrive with
     * non-null arrays.
     */
    private boolean valid;
    private double[] leftData0;
    private double[] leftData1;
    private double[] leftData2;
    private double[] rightData0;
    private double[] rightData1;
    private double[] rightData2;

    /**
     * Arrays are stored by reference and not copied, so later writes by the caller, or by anyone
     * using a getter's result, change this object's data.
     */
    public LorvevelFullAdaptiveAncPerformanceInfo(boolean valid, double[] leftData0, double[] leftData1, double[] leftData2, double[] rightData0, double[] rightData1, double[] rightData2) {
        this.valid = valid;
        this.leftData0 = leftData0;
        this.leftData1 = leftData1;
        this.leftData2 = leftData2;
        this.rightData0 = rightData0;
        this.rightData1 = rightData1;
        this.rightData2 = rightData2;
    }

    public boolean getValid() {
        return valid;
    }

    public double[] getLeftData0() {
        return leftData0;
    }

    public double[] getLeftData1() {
        return leftData1;
    }

    public double[] getLeftData2() {
        return leftData2;
    }

    public double[] getRightData0() {
        return rightData0;
    }

    public double[] getRightData1() {
        return rightData1;
    }

    public double[] getRightData2() {
        return rightData2;
    }
}
