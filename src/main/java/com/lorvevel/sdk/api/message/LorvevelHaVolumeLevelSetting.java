/*
 * Holds one reading of hearing aid level and volume state. The three-argument constructor fixes
 * the device limits, which have no setters. The per-side level and volume indexes and the two sync
 * flags are filled in afterwards through their setters.
 */
package com.lorvevel.sdk.api.message;

/**
 * Hearing aid (or sidetone) level and volume of each side, whether they are kept in sync, and the
 * limits the device gives: the highest level, the mode count and the highest mode level.
 */
public class LorvevelHaVolumeLevelSetting {

    private int maxLevel;
    private int maxMode;
    private int modeLevel;
    private int leftLevelIndex;
    private int rightLevelIndex;
    private int leftVolumeIndex;
    private int rightVolumeIndex;
    private boolean levelSyncSwitchOnOff;
    private boolean volumeSyncSwitchOnOff;

    /**
     * Leaves all three limits at 0, and nothing in the class can change them later. Only the other
     * constructor yields nonzero limits, and both sync flags start false.
     */
    public LorvevelHaVolumeLevelSetting() {
    }

    public LorvevelHaVolumeLevelSetting(int maxLevel, int maxMode, int modeLevel) {
        this.maxLevel = maxLevel;
        this.maxMode = maxMode;
        this.modeLevel = modeLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMaxMode() {
        return maxMode;
    }

    public int getModeLevel() {
        return modeLevel;
    }

    public int getLeftLevelIndex() {
        return leftLevelIndex;
    }

    public int getRightLevelIndex() {
        return rightLevelIndex;
    }

    /**
     * Sets both sides in one call. A caller that changes only one side must pass the other side's
     * current index, e.g. setLevelIndex(3, getRightLevelIndex()).
     */
    public void setLevelIndex(int leftLevelIndex, int rightLevelIndex) {
        this.leftLevelIndex = leftLevelIndex;
        this.rightLevelIndex = rightLevelIndex;
    }

    public int getLeftVolumeIndex() {
        return leftVolumeIndex;
    }

    public int getRightVolumeIndex() {
        return rightVolumeIndex;
    }

    /**
     * Like setLevelIndex, this writes both sides together. The indexes are stored exactly as given
     * and are not compared with maxLevel.
     */
    public void setVolumeIndex(int leftVolumeIndex, int rightVolumeIndex) {
        this.leftVolumeIndex = leftVolumeIndex;
        this.rightVolumeIndex = rightVolumeIndex;
    }

    public boolean getLevelSyncSwitchOnOff() {
        return levelSyncSwitchOnOff;
    }

    public void setLevelSyncSwitchOnOff(boolean levelSyncSwitchOnOff) {
        this.levelSyncSwitchOnOff = levelSyncSwitchOnOff;
    }

    public boolean getVolumeSyncSwitchOnOff() {
        return volumeSyncSwitchOnOff;
    }

    public void setVolumeSyncSwitchOnOff(boolean volumeSyncSwitchOnOff) {
        this.volumeSyncSwitchOnOff = volumeSyncSwitchOnOff;
    }
}
