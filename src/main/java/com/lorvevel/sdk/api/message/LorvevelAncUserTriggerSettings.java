package com.lorvevel.sdk.api.message;

/**
 * The user-triggered ANC calibration: the filter it runs for, its parameter files, its status,
 * and the ANC data and NV offset it produced for each side.
 */
public class LorvevelAncUserTriggerSettings {

    private int filter;
    private int status;
    private String inputPath;
    private String outputPath;
    private byte[] leftAncData;
    private Integer leftAncOffset;
    private byte[] rightAncData;
    private Integer rightAncOffset;

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInputPath() {
        return inputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public byte[] getLeftAncData() {
        return leftAncData;
    }

    public void setLeftAncData(byte[] leftAncData) {
        this.leftAncData = leftAncData;
    }

    public Integer getLeftAncOffset() {
        return leftAncOffset;
    }

    public void setLeftAncOffset(Integer leftAncOffset) {
        this.leftAncOffset = leftAncOffset;
    }

    public byte[] getRightAncData() {
        return rightAncData;
    }

    public void setRightAncData(byte[] rightAncData) {
        this.rightAncData = rightAncData;
    }

    public Integer getRightAncOffset() {
        return rightAncOffset;
    }

    public void setRightAncOffset(Integer rightAncOffset) {
        this.rightAncOffset = rightAncOffset;
    }
}
