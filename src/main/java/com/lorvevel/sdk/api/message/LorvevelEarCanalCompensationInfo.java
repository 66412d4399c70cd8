/*
 * Mutable holder for ear canal compensation values, built empty and then filled through setters;
 * each field keeps its Java default of 0 until its setter runs.
 */
package com.lorvevel.sdk.api.message;

/**
 * Ear canal compensation: on or off, the compensation and default filters, the filter in use and the status.
 */
public class LorvevelEarCanalCompensationInfo {
    private int earCanalCompensationOnOff;
    private int earCanalCompensationFilter;
    /**
     * defaultFilter and filter are separate fields, so setting one never changes the other.
     */
    private int defaultFilter;
    private int filter;
    /**
     * Stored as a byte, so only values from -128 to 127 fit and a caller holding an int must cast
     * it.
     */
    private byte earCanalCompensationStatus;

    public LorvevelEarCanalCompensationInfo() {
    }

    public int getEarCanalCompensationOnOff() {
        return earCanalCompensationOnOff;
    }

    public int getEarCanalCompensationFilter() {
        return earCanalCompensationFilter;
    }

    public int getDefaultFilter() {
        return defaultFilter;
    }

    public int getFilter() {
        return filter;
    }

    /**
     * Takes any int with no check that it is an on or off value; for example, 2 is stored as
     * given.
     */
    public void setEarCanalCompensationOnOff(int earCanalCompensationOnOff) {
        this.earCanalCompensationOnOff = earCanalCompensationOnOff;
    }

    public void setEarCanalCompensationFilter(int earCanalCompensationFilter) {
        this.earCanalCompensationFilter = earCanalCompensationFilter;
    }

    public void setDefaultFilter(int defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setEarCanalCompensationStatus(byte earCanalCompensationStatus) {
        this.earCanalCompensationStatus = earCanalCompensationStatus;
    }
}
