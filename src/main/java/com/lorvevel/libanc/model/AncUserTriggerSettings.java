/*
 * Holds a set of left- and right-side ANC values plus an input and an output path, each settable
 * on its own through plain getters and setters that do no validation. Every int field starts at -1
 * and each data array starts at null, so a caller can tell which values were never set. The paths
 * come from the two-argument constructor or the setters, and stay null with the no-argument
 * constructor. The class implements Serializable, but Java serialization of it always fails
 * because its custom write and read hooks throw.
 */
package com.lorvevel.libanc.model;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ANC user trigger settings.
 */
public class AncUserTriggerSettings implements Serializable {
    /**
     * The paths are only stored and handed back; nothing here opens, resolves or checks them.
     */
    private String mInputPath;
    private String mOutputPath;

    /**
     * -1 is the starting value of every int field below and marks a value not yet set. The setters
     * accept any int, including -1, so a stored -1 cannot be told apart from one never set.
     */
    private int status = -1;
    private int filter = -1;
    private int leftAncOffset = -1;
    private int rightAncOffset = -1;
    /**
     * Both arrays start null and are kept by reference: the setters store the caller's array and
     * the getters return that same array, so later edits on either side show through.
     */
    private byte[] leftAncData = null;
    private byte[] rightAncData = null;
    private int leftWearingStatus = -1;
    private int rightWearingStatus = -1;
    private int leftPzFirStatus = -1;
    private int rightPzFirStatus = -1;
    private int leftPzStatus = -1;
    private int rightPzStatus = -1;
    private int leftSzStatus = -1;
    private int rightSzStatus = -1;
    private int leftMobileStatus = -1;
    private int rightMobileStatus = -1;
    private int leftFFGainStatus = -1;
    private int rightFFGainStatus = -1;

    /**
     * ANCUserTriggerSettings constructor
     *
     * @param inputPath  the input file path
     * @param outputPath the output file path
     */
    public AncUserTriggerSettings(String inputPath, String outputPath) {
        this.mInputPath = inputPath;
        this.mOutputPath = outputPath;
    }

    /**
     * With this constructor, getInputPath and getOutputPath return null until their setters run.
     */
    public AncUserTriggerSettings() {
    }

    /**
     * ObjectInputStream calls this hook when deserializing. Throwing here makes every attempt to
     * read this class from a stream fail with NotSerializableException naming the class, before
     * any field is restored.
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        throw new NotSerializableException(
                "com.lorvevel.libanc.model.AncUserTriggerSettings");
    }

    /**
     * ObjectOutputStream calls this hook when writing. Writing an instance, or any object graph
     * that holds one, therefore fails even though the class declares Serializable.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        throw new NotSerializableException(
                "com.lorvevel.libanc.model.AncUserTriggerSettings");
    }

    public final int getFilter() {
        return filter;
    }

    public final String getInputPath() {
        return mInputPath;
    }

    /**
     * Returns the held array itself, not a copy. It is null if setLeftAncData was never called.
     */
    public final byte[] getLeftAncData() {
        return leftAncData;
    }

    public final int getLeftAncOffset() {
        return leftAncOffset;
    }

    public final int getLeftFFGainStatus() {
        return leftFFGainStatus;
    }

    public final int getLeftMobileStatus() {
        return leftMobileStatus;
    }

    public final int getLeftPzFirStatus() {
        return leftPzFirStatus;
    }

    public final int getLeftPzStatus() {
        return leftPzStatus;
    }

    public final int getLeftSzStatus() {
        return leftSzStatus;
    }

    public final int getLeftWearingStatus() {
        return leftWearingStatus;
    }

    public final String getOutputPath() {
        return mOutputPath;
    }

    public final byte[] getRightAncData() {
        return rightAncData;
    }

    public final int getRightAncOffset() {
        return rightAncOffset;
    }

    public final int getRightFFGainStatus() {
        return rightFFGainStatus;
    }

    public final int getRightMobileStatus() {
        return rightMobileStatus;
    }

    public final int getRightPzFirStatus() {
        return rightPzFirStatus;
    }

    public final int getRightPzStatus() {
        return rightPzStatus;
    }

    public final int getRightSzStatus() {
        return rightSzStatus;
    }

    public final int getRightWearingStatus() {
        return rightWearingStatus;
    }

    public final int getStatus() {
        return status;
    }

    public final void setFilter(int filter) {
        this.filter = filter;
    }

    public final void setInputPath(String inputPath) {
        this.mInputPath = inputPath;
    }

    public final void setLeftAncData(byte[] leftAncData) {
        this.leftAncData = leftAncData;
    }

    public final void setLeftAncOffset(int leftAncOffset) {
        this.leftAncOffset = leftAncOffset;
    }

    public final void setLeftFFGainStatus(int leftFFGainStatus) {
        this.leftFFGainStatus = leftFFGainStatus;
    }

    public final void setLeftMobileStatus(int leftMobileStatus) {
        this.leftMobileStatus = leftMobileStatus;
    }

    public final void setLeftPzFirStatus(int leftPzFirStatus) {
        this.leftPzFirStatus = leftPzFirStatus;
    }

    public final void setLeftPzStatus(int leftPzStatus) {
        this.leftPzStatus = leftPzStatus;
    }

    public final void setLeftSzStatus(int leftSzStatus) {
        this.leftSzStatus = leftSzStatus;
    }

    public final void setLeftWearingStatus(int leftWearingStatus) {
        this.leftWearingStatus = leftWearingStatus;
    }

    public final void setOutputPath(String outputPath) {
        this.mOutputPath = outputPath;
    }

    public final void setRightAncData(byte[] rightAncData) {
        this.rightAncData = rightAncData;
    }

    public final void setRightAncOffset(int rightAncOffset) {
        this.rightAncOffset = rightAncOffset;
    }

    public final void setRightFFGainStatus(int rightFFGainStatus) {
        this.rightFFGainStatus = rightFFGainStatus;
    }

    public final void setRightMobileStatus(int rightMobileStatus) {
        this.rightMobileStatus = rightMobileStatus;
    }

    public final void setRightPzFirStatus(int rightPzFirStatus) {
        this.rightPzFirStatus = rightPzFirStatus;
    }

    public final void setRightPzStatus(int rightPzStatus) {
        this.rightPzStatus = rightPzStatus;
    }

    public final void setRightSzStatus(int rightSzStatus) {
        this.rightSzStatus = rightSzStatus;
    }

    public final void setRightWearingStatus(int rightWearingStatus) {
        this.rightWearingStatus = rightWearingStatus;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
