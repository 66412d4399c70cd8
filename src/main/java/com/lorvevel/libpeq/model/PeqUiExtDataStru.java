/*
 * Holds five header values (category, payload, sample rate, band count and master gain) and
 * serialises them with getRaw. Master gain is stored as an int in hundredths, so the setter and
 * getter convert between that int and a double.
 */
package com.lorvevel.libpeq.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class PeqUiExtDataStru {
    /**
     * Every field starts at -1, and getRaw writes that value unchanged if its setter was never
     * called.
     */
    private int CategoryID = -1;
    private int PayloadID  = -1;
    private int SampleRate = -1;
    private short BandCount   = -1;
    private int MasterGain = -1;

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public final short getBandCount() {
        return this.BandCount;
    }

    public final int getCategoryID() {
        return this.CategoryID;
    }

    /**
     * Divides the stored hundredths back out, so a stored 257 returns 2.57.
     */
    public final double getMasterGain() {
        return (double)this.MasterGain / 100d;
    }

    public final int getPayloadID() {
        return this.PayloadID;
    }
    public final String getPeqUiExtDataString() {
        try {
            return "PeqUiExtData: CategoryID: " + this.getCategoryID() + ", PayloadID: " + this.getPayloadID() + ", SampleRate: " + this.getSampleRate() + ", BandCount: " + this.getBandCount() + ", MasterGain: " + this.getMasterGain() + "\n";
        }catch(Exception e) {
            // If building the string throws, the exception is logged and the shorter fallback
            // prefix is returned instead.
            logger.e(e);
        }

        return "PeqUiExtData: ";
    }

    /**
     * Fields go out in a fixed order: category, payload, sample rate, band count, master gain.
     * Band count is the only one converted with shortToBytes, and the gain is written as its
     * stored hundredths rather than the double.
     */
    public final byte[] getRaw(){
        List<Byte> bytes = new ArrayList<>();
        for (byte idByte : Converter.intToByteArray(this.CategoryID)) bytes.add(idByte);
        for (byte sizeByte : Converter.intToByteArray(this.PayloadID)) bytes.add(sizeByte);
        for (byte coefByte : Converter.intToByteArray(this.SampleRate)) bytes.add(coefByte);
        for (byte coefByte : Converter.shortToBytes(this.BandCount)) bytes.add(coefByte);
        for (byte coefByte : Converter.intToByteArray(this.MasterGain)) bytes.add(coefByte);

        byte[] result = new byte[bytes.size()];
        for(int n=0; n<bytes.size(); n++){
            result[n] = bytes.get(n);
        }

        return result;
    }

    public final int getSampleRate() {
        return this.SampleRate;
    }

    public final void setBandCount(short Short) {
        this.BandCount = Short;
    }

    public final void setCategoryID(int Int) {
        this.CategoryID = Int;
    }

    /**
     * Gain is kept in hundredths, rounded to the nearest, so 2.567 becomes 257 and
     * reads back as 2.57.
     */
    public final void setMasterGain(double Double) {
        this.MasterGain = (int)Math.round(Double * 100d);
    }


    public final void setPayloadID(int Int) {
        this.PayloadID = Int;
    }

    public final void setSampleRate(int Int) {
        this.SampleRate = Int;
    }

}
