package com.lorvevel.libanc.model;

import com.lorvevel.libbase.constant.AgentPartnerEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * File and parameter helpers of the ANC user trigger flow. The caller's input folder holds
 * ut_para.txt (key=value lines: version, point_cnt_to_skip, mobile_stereo_restore_on,
 * ff_gain_limit) and the default coefficients per side (anc_coef_agent.bin, anc_coef_partner.bin);
 * the recorded Sz and Pz data of each side are written to the output folder.
 */
public class AncUserTriggerUtils {
    public static final int LIB_VERSION = 1;
    public static final String PARA_FILE = "ut_para.txt";
    /** Length of one side's coefficient set, as the update-coefficient command carries it. */
    public static final int COEF_LENGTH = 188;

    public static String INPUT_FOLDER = null;
    public static String OUTPUT_FOLDER = null;
    public static String gAncUserTriggerErrorMsg = "";
    /** The filter turned on after an update; the update stages store the one the device reports. */
    public static int gAncUserTriggerFilterIndex = 1;

    private static Properties sPara = new Properties();

    /**
     * Keeps both folders; the input folder must exist and the output folder is created.
     */
    public static boolean init(String inputPath, String outputPath) {
        if (inputPath == null || !new File(inputPath).isDirectory()) {
            gAncUserTriggerErrorMsg = "input folder not found: " + inputPath;
            return false;
        }
        if (outputPath == null || !(new File(outputPath).isDirectory() || new File(outputPath).mkdirs())) {
            gAncUserTriggerErrorMsg = "output folder can't be created: " + outputPath;
            return false;
        }
        INPUT_FOLDER = inputPath;
        OUTPUT_FOLDER = outputPath;
        gAncUserTriggerErrorMsg = "";
        return true;
    }

    public static int getLibVersion() {
        return LIB_VERSION;
    }

    /**
     * 0 when ut_para.txt is read, 1 when it is missing or unreadable, 2 when its version differs
     * from this library's.
     */
    public static int checkInputParaFile() {
        Properties para = new Properties();
        try (FileInputStream in = new FileInputStream(new File(INPUT_FOLDER, PARA_FILE))) {
            para.load(in);
            if (Integer.parseInt(para.getProperty("version", "-1").trim()) != LIB_VERSION) {
                return 2;
            }
        } catch (Exception e) {
            gAncUserTriggerErrorMsg = "parameters error: " + e.getMessage();
            return 1;
        }
        sPara = para;
        return 0;
    }

    private static int para(String key, int def) {
        try {
            return Integer.parseInt(sPara.getProperty(key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getPointCntToSkip() {
        return para("point_cnt_to_skip", 0);
    }

    public static int getMobileStereoRestoreOn() {
        return para("mobile_stereo_restore_on", 0);
    }

    private static String side(AgentPartnerEnum role) {
        return role == AgentPartnerEnum.PARTNER ? "partner" : "agent";
    }

    private static boolean write(String name, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(OUTPUT_FOLDER, name))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            gAncUserTriggerErrorMsg = e.getMessage();
            return false;
        }
    }

    private static byte[] read(String folder, String name) {
        File f = new File(folder, name);
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            return in.read(data) == data.length ? data : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean genSzInputFile(AgentPartnerEnum role, byte[] szData) {
        return write("sz_" + side(role) + ".bin", szData);
    }

    public static boolean genPzFirInputFile(AgentPartnerEnum role, byte[] pzData) {
        return write("pz_fir_" + side(role) + ".bin", pzData);
    }

    /**
     * -1 when the side's Pz FIR file was not written, 0 for a good FIR status, 2 otherwise.
     */
    public static int getPzStatus(AgentPartnerEnum role, int pzFirStatus) {
        if (!new File(OUTPUT_FOLDER, "pz_fir_" + side(role) + ".bin").exists()) {
            return -1;
        }
        return pzFirStatus == 0 ? 0 : 2;
    }

    /**
     * 1 (loose) when the device reported FIR status 4, else 0.
     */
    public static int getWearingStatus(AgentPartnerEnum role, int pzFirStatus) {
        return pzFirStatus == 4 ? 1 : 0;
    }

    /**
     * {coefficients} of the side from the input folder, or null when missing or of wrong length.
     */
    public static Object[] getDefaultAncCoef(AgentPartnerEnum role) {
        byte[] coef = read(INPUT_FOLDER, "anc_coef_" + side(role) + ".bin");
        if (coef == null || coef.length != COEF_LENGTH) {
            return null;
        }
        return new Object[]{coef};
    }

    /**
     * {mobileStatus, uuThrd, coefficients, ffGain (dB), ffGainStatus} for one side, or null when
     * its recorded data or default coefficients are missing. The FF gain is the calibrated gain
     * (hundredths of a dB); beyond ff_gain_limit (dB) its status is 2. A bad Pz result gives
     * mobile status 2.
     */
    public static Object[] getAncFFCoef(AgentPartnerEnum role, int pzStatus, int pzFirStatus,
                                        float ffCalibrateGain, float fbCalibrateGain, int uuThrd) {
        if (read(OUTPUT_FOLDER, "sz_" + side(role) + ".bin") == null
                || read(OUTPUT_FOLDER, "pz_fir_" + side(role) + ".bin") == null) {
            gAncUserTriggerErrorMsg = "recorded data missing";
            return null;
        }
        Object[] def = getDefaultAncCoef(role);
        if (def == null) {
            gAncUserTriggerErrorMsg = "default coefficients missing";
            return null;
        }
        double ffGain = ffCalibrateGain / 100.0;
        int ffGainStatus = Math.abs(ffGain) > para("ff_gain_limit", 12) ? 2 : 0;
        int mobileStatus = pzStatus == 2 ? 2 : 0;
        return new Object[]{mobileStatus, uuThrd, def[0], ffGain, ffGainStatus};
    }
}
