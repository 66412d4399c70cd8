package com.lorvevel.sdk.api.message;

/**
 * ANC and pass-through settings. The controls keep the device's filter id
 * (ancPassthruFilter), the gains of ANC and of pass-through, the mode, sync mode and ANC data,
 * and report the filter as a UI_ANC_FILTER ordinal (filter) with its gain.
 */
public class LorvevelAncSettings {

    /**
     * The filters as the app shows them; the controls map the device's filter ids to these.
     */
    public enum UI_ANC_FILTER {
        OFF,
        ANC1,
        ANC2,
        ANC3,
        ANC4,
        PassThrough1,
        PassThrough2,
        PassThrough3,
        HybridPassThrough1,
        HybridPassThrough2,
        HybridPassThrough3,
        VividPassThrough1,
        VividPassThrough2,
        VividPassThrough3
    }

    private int filter;
    private double gain;
    private int ancPassthruFilter;
    private double ancGain;
    private double passthruGain;
    private int ancMode;
    private int syncMode;
    private boolean saveOrNot;
    private byte[] ancData;

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public int getAncPassthruFilter() {
        return ancPassthruFilter;
    }

    public void setAncPassthruFilter(int ancPassthruFilter) {
        this.ancPassthruFilter = ancPassthruFilter;
    }

    public double getAncGain() {
        return ancGain;
    }

    public void setAncGain(double ancGain) {
        this.ancGain = ancGain;
    }

    public double getPassthruGain() {
        return passthruGain;
    }

    public void setPassthruGain(double passthruGain) {
        this.passthruGain = passthruGain;
    }

    public int getAncMode() {
        return ancMode;
    }

    public void setAncMode(int ancMode) {
        this.ancMode = ancMode;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public boolean getSaveOrNot() {
        return saveOrNot;
    }

    public void setSaveOrNot(boolean saveOrNot) {
        this.saveOrNot = saveOrNot;
    }

    public byte[] getAncData() {
        return ancData;
    }

    public void setAncData(byte[] ancData) {
        this.ancData = ancData;
    }

    /**
     * The gain of a UI filter: the ANC gain for ANC1 to ANC4, the pass-through gain for the
     * pass-through filters, 0 for OFF and an unknown index.
     */
    public double queryGain(int uiFilter) {
        if (uiFilter >= UI_ANC_FILTER.ANC1.ordinal() && uiFilter <= UI_ANC_FILTER.ANC4.ordinal()) {
            return ancGain;
        }
        if (uiFilter >= UI_ANC_FILTER.PassThrough1.ordinal() && uiFilter < UI_ANC_FILTER.values().length) {
            return passthruGain;
        }
        return 0;
    }
}
