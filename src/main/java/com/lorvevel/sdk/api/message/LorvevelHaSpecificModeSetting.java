package com.lorvevel.sdk.api.message;

/**
 * A hearing aid mode: its index, its table and its status (1 for the running mode).
 */
public class LorvevelHaSpecificModeSetting {
    private int index;
    private LorvevelHaSpecificModeTable table;
    private int status;

    public LorvevelHaSpecificModeSetting(int index, LorvevelHaSpecificModeTable table, int status) {
        this.index = index;
        this.table = table;
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public LorvevelHaSpecificModeTable getTable() {
        return table;
    }

    public int getStatus() {
        return status;
    }
}
