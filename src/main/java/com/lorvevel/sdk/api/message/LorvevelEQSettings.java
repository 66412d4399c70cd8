/*
 * Mutable holder for one EQ category, filled through setters after the no-argument constructor;
 * each getter returns the value last set.
 */
package com.lorvevel.sdk.api.message;

/**
 * One EQ category: its id, its payload and its status.
 */
public class LorvevelEQSettings {
    private int categoryId;
    private LorvevelEQPayload eqPayload;
    private int status;

    /**
     * Leaves categoryId and status at 0 and eqPayload null until the setters run.
     */
    public LorvevelEQSettings() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public LorvevelEQPayload getEqPayload() {
        return eqPayload;
    }

    public int getStatus() {
        return status;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setEqPayload(LorvevelEQPayload eqPayload) {
        this.eqPayload = eqPayload;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
