/*
 * Holds a hearing aid mode in two parts: ten values fixed by the constructor that describe the
 * mode, and nine switches plus a level that have setters. The constructor sets only the first
 * group, so the MFA, low cut, NR, beamforming and INR fields start false and NRLevel starts at 0
 * until their setters run. Getters return each field as currently set, and no method checks a
 * setter's value against the matching support flag.
 */
package com.lorvevel.sdk.api.message;

/**
 * What a hearing aid mode supports, as the device reports it, and the mode settings written to it (MFA, low cut, NR, beamforming and INR switches, NR level).
 */
public class LorvevelHaSpecificModeTable {
    /**
     * modeIndex and modeNumber are separate ints that the constructor does not relate to each
     * other.
     */
    private int modeIndex;
    private boolean ancSupport;
    private boolean ptSupport;
    private boolean sidetoneSupport;
    private boolean relaySupport;
    private boolean crossoverSupport;
    private int modeNumber;
    private boolean mpoMptSupport;
    private boolean hfAutoSupport;
    private boolean ancAddPtSupport;
    /**
     * From here on, fields change only through setters; the constructor leaves them at their Java
     * defaults.
     */
    private boolean leftMFAOnOff;
    private boolean rightMFAOnOff;
    private boolean leftLowCutOnOff;
    private boolean rightLowCutOnOff;
    private boolean NROnOff;
    private boolean beamformingOnOff;
    private boolean leftInrOnOff;
    private boolean rightInrOnOff;
    private int NRLevel;

    /**
     * Ten positional arguments, eight of them booleans, so a swapped pair of flags compiles
     * silently; the order is modeIndex, five flags, modeNumber, then three flags.
     */
    public LorvevelHaSpecificModeTable(int modeIndex, boolean ancSupport, boolean ptSupport, boolean sidetoneSupport, boolean relaySupport, boolean crossoverSupport, int modeNumber, boolean mpoMptSupport, boolean hfAutoSupport, boolean ancAddPtSupport) {
        this.modeIndex = modeIndex;
        this.ancSupport = ancSupport;
        this.ptSupport = ptSupport;
        this.sidetoneSupport = sidetoneSupport;
        this.relaySupport = relaySupport;
        this.crossoverSupport = crossoverSupport;
        this.modeNumber = modeNumber;
        this.mpoMptSupport = mpoMptSupport;
        this.hfAutoSupport = hfAutoSupport;
        this.ancAddPtSupport = ancAddPtSupport;
    }

    public int getModeIndex() {
        return modeIndex;
    }

    public boolean getAncSupport() {
        return ancSupport;
    }

    public boolean getPtSupport() {
        return ptSupport;
    }

    public boolean getSidetoneSupport() {
        return sidetoneSupport;
    }

    public boolean getRelaySupport() {
        return relaySupport;
    }

    public boolean getCrossoverSupport() {
        return crossoverSupport;
    }

    public int getModeNumber() {
        return modeNumber;
    }

    public boolean getMpoMptSupport() {
        return mpoMptSupport;
    }

    public boolean getHfAutoSupport() {
        return hfAutoSupport;
    }

    public boolean getAncAddPtSupport() {
        return ancAddPtSupport;
    }

    public boolean getLeftMFAOnOff() {
        return leftMFAOnOff;
    }

    public boolean getRightMFAOnOff() {
        return rightMFAOnOff;
    }

    public boolean getLeftLowCutOnOff() {
        return leftLowCutOnOff;
    }

    public boolean getRightLowCutOnOff() {
        return rightLowCutOnOff;
    }

    /**
     * Accessor names keep the field's capitalised NR prefix, giving getNROnOff and getNRLevel.
     */
    public boolean getNROnOff() {
        return NROnOff;
    }

    public boolean getBeamformingOnOff() {
        return beamformingOnOff;
    }

    public boolean getLeftInrOnOff() {
        return leftInrOnOff;
    }

    public boolean getRightInrOnOff() {
        return rightInrOnOff;
    }

    public int getNRLevel() {
        return NRLevel;
    }

    /**
     * The setters are independent; setting the left switch does not touch the right one.
     */
    public void setLeftMFAOnOff(boolean leftMFAOnOff) {
        this.leftMFAOnOff = leftMFAOnOff;
    }

    public void setRightMFAOnOff(boolean rightMFAOnOff) {
        this.rightMFAOnOff = rightMFAOnOff;
    }

    public void setLeftLowCutOnOff(boolean leftLowCutOnOff) {
        this.leftLowCutOnOff = leftLowCutOnOff;
    }

    public void setRightLowCutOnOff(boolean rightLowCutOnOff) {
        this.rightLowCutOnOff = rightLowCutOnOff;
    }

    public void setNROnOff(boolean NROnOff) {
        this.NROnOff = NROnOff;
    }

    public void setBeamformingOnOff(boolean beamformingOnOff) {
        this.beamformingOnOff = beamformingOnOff;
    }

    public void setLeftInrOnOff(boolean leftInrOnOff) {
        this.leftInrOnOff = leftInrOnOff;
    }

    public void setRightInrOnOff(boolean rightInrOnOff) {
        this.rightInrOnOff = rightInrOnOff;
    }

    /**
     * Any int is accepted, and no check ties the level to NROnOff, so a level can be set while NR
     * is off.
     */
    public void setNRLevel(int NRLevel) {
        this.NRLevel = NRLevel;
    }
}
