/*
 * Holds shared PEQ state in a single process-wide instance. The state covers the pending stage
 * queue and the current stage, the audio path record list, the target NV keys, the payloads
 * waiting to be saved, and backup and write-back content. getInstance creates the instance lazily
 * under a lock, and reCreateInstance swaps in a fresh one so that later getInstance calls see
 * reset state. Getters return the stored arrays and list themselves, so callers share them and can
 * change them. The four NV key arrays hold a base plus an offset as two bytes, low byte first.
 */
package com.lorvevel.libpeq.model;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.stage.IPeqStage;
import com.lorvevel.libutils.Converter;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MgrPeqData {
    private static MgrPeqData gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    private static final String TAG = "MgrPeqData";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public ConcurrentLinkedQueue<IPeqStage> mPeqStageQueue = new ConcurrentLinkedQueue<>();
    public IPeqStage mCurrentStage;
    /**
     * Index lookups below return 1-based positions, while getEqRecord takes a 0-based index.
     */
    private LinkedList<AudioPathRecord> mEqRecordList;
    public byte mPEQIdx;
    private byte[] mAudioPathTargetNvKey;
    private byte[] mWriteBackAudioPathContent;
    private byte[] mPeqCoefTargetNvKey;
    private boolean mIsSupportLDAC;
    private byte[] mSavePeqUiDataPayload;
    private byte[] mSavePeqUiExtDataPayload;
    private byte[] mSavePeqUiPeakDataPayload;
    private byte[] mPeqUiDataTargetNvKey;

    private byte[] mPeqUiExtDataTargetNvKey;
    private byte[] mPeqUiPeakDataTargetNvKey;

    private byte[] mBackupPeqSubsetContent;
    private byte[] mWriteBackPeqSubsetContent;
    private PeqUiExtDataStru mBackupPeqUiExttru;
    public byte[] mSaveCoefPaload;


    private Dst mAwsPeerDst;

    private MgrPeqData() {
        mPEQIdx = 0;
        mEqRecordList = new LinkedList<>();
        // These four key arrays are allocated once and filled in place by their setters. The audio
        // path key and all payload and content fields stay null until they are set.
        mPeqCoefTargetNvKey = new byte[2];
        mPeqUiDataTargetNvKey = new byte[2];
        mPeqUiExtDataTargetNvKey = new byte[2];
        mPeqUiPeakDataTargetNvKey = new byte[2];
    }

    /**
     * The null check and the creation share one lock, so concurrent first calls create only one
     * instance.
     */
    public static MgrPeqData getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new MgrPeqData();
            }

        }
        return gSingletonInstance;
    }



    /**
     * Replaces the instance unconditionally. References obtained earlier still point to the old
     * object and its stage queue.
     */
    public static void reCreateInstance() {
        synchronized (gSingletonLock) {
            gSingletonInstance = new MgrPeqData();
        }
    }

    public final void clearStageQueue() {
        mPeqStageQueue.clear();
    }

    public final byte[] getAudioPathTargetNvKey() {
        return mAudioPathTargetNvKey;
    }

    public final byte[] getAudioPathWriteBackContent() {
        return mWriteBackAudioPathContent;
    }

    public final Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    public final byte[] getBackupPeqSubsetContent() {
        gLogger.d("getBackup: ", Converter.byte2HexStr(mBackupPeqSubsetContent));
        return mBackupPeqSubsetContent;
    }

    public final PeqUiExtDataStru getBackupPeqUiExtStru() {
        return mBackupPeqUiExttru;
    }

    /**
     * Returns the 1-based position of the first custom record with this offset, or -1 when there
     * is none; for example, a match at list index 2 returns 3.
     */
    public final int getCustomIndex(int offset) {
        for (int i = 0; i < mEqRecordList.size(); ++i) {
            AudioPathRecord record = mEqRecordList.get(i);
            if (record.isCustom && record.offset == offset){
                return i+1;
            }
        }

        return -1;
    }

    /**
     * Uses the same 1-based scheme keyed by catID; if catIDs repeat, the first match wins.
     */
    public final int getEqIndex(int catId) {
        for (int i = 0; i < mEqRecordList.size(); ++i) {
            if (mEqRecordList.get(i).catID == catId) {
                return i+1;
            }
        }

        return  -1;
    }

    /**
     * Takes a 0-based index, so getEqRecord(getEqIndex(c) - 1) gives the record for catID c. On a
     * miss the result is -2, which returns null.
     */
    public final AudioPathRecord getEqRecord(int index) {
        if (index < 0 || index >= mEqRecordList.size()) {
            return null;
        }
        return mEqRecordList.get(index);
    }

    public final int getEqRecordSize() {
        return mEqRecordList.size();
    }

    /**
     * Returns the live list, so changes made by the caller alter this object's records.
     */
    public final LinkedList<AudioPathRecord> getEqRecordtList() {
        return mEqRecordList;
    }

    public final byte[] getPeqCoefTargetNvKey() {
        return mPeqCoefTargetNvKey;
    }

    public final byte[] getPeqUiDataNvKey() {
        return mPeqUiDataTargetNvKey;
    }

    public final byte[] getPeqUiExtDataNvKey() {
        return mPeqUiExtDataTargetNvKey;
    }

    public byte[] getPeqUiPeakDataNvKey() {
        return mPeqUiPeakDataTargetNvKey;
    }

    public final byte[] getSaveCoefPaload() {
        return mSaveCoefPaload;
    }

    public final byte[] getSavePeqUiDataPayload() {
        return mSavePeqUiDataPayload;
    }

    public final byte[] getSavePeqUiExtDataPayload() {
        return mSavePeqUiExtDataPayload;
    }

    public byte[] getSavePeqUiPeakDataPayload() {
        return mSavePeqUiPeakDataPayload;
    }

    public final byte[] getWriteBackPeqSubsetContent() {
        gLogger.d("getWriteBack: ", Converter.byte2HexStr(mWriteBackPeqSubsetContent));
        return mWriteBackPeqSubsetContent;
    }

    public final boolean isSupportLDAC() {
        return mIsSupportLDAC;
    }

    /**
     * Zeroes the bytes in place, so any array already returned by getPeqCoefTargetNvKey sees the
     * change.
     */
    public final void resetPeqCoefTargetNvKey() {
        mPeqCoefTargetNvKey[0] = 0;
        mPeqCoefTargetNvKey[1] = 0;
    }

    public final void setAudioPathTargetNvKey(byte[] nvKey) {
        mAudioPathTargetNvKey = nvKey;
    }

    public final void setAudioPathWriteBackContent(byte[] content) {
        mWriteBackAudioPathContent = content;
    }

    /**
     * A null peer clears every pending stage before null is stored, so queued work is dropped.
     * mCurrentStage is left unchanged.
     */
    public final void setAwsPeerDst(Dst dst) {
        if (dst == null) {
            clearStageQueue();
            gLogger.d(TAG, "peer not existing, following task removed");
            gLogger.d(TAG, "stage queue size: " + mPeqStageQueue.size());
        }
        mAwsPeerDst = dst;
    }

    public final void setBackupPeqSubsetContent(byte[] content) {
        gLogger.d("setBackup: ", Converter.byte2HexStr(content));
        mBackupPeqSubsetContent = content;
    }

    public final void setBackupPeqUiExtData(PeqUiExtDataStru stru) {
        mBackupPeqUiExttru = stru;
    }

    /**
     * Stores the caller's list itself; a null list makes the size-based lookups throw.
     */
    public final void setEqRecordList(LinkedList<AudioPathRecord> recordList) {
        mEqRecordList = recordList;
    }

    public final void setIsSupportLDAC(boolean isSupportLDAC) {
        mIsSupportLDAC = isSupportLDAC;
    }

    /**
     * The key is base plus custom offset plus offset, stored low byte first. Only the low 16 bits
     * survive.
     */
    public final void setPeqCoefTargetNvKey(int offset) {
        int i = (LorvevelPeqMgr.NVKEY_AUDIO_COEF_BASE + LorvevelPeqMgr.AUDIO_CUSTOM_COEF_OFFSET) + offset;
        mPeqCoefTargetNvKey[0] = (byte) (i & 0xFF);
        mPeqCoefTargetNvKey[1] = (byte) ((i >> 8) & 0xFF);
    }

    public final void setPeqUiDataNvKey(int offset) {
        // Offset 3 gives 61187, which is 0xEF03, stored as 0x03 then 0xEF.
        int i = offset + 61184;
        mPeqUiDataTargetNvKey[0] = (byte) (i & 0xFF);
        mPeqUiDataTargetNvKey[1] = (byte) ((i >> 8) & 0xFF);
    }

    public final void setPeqUiExtDataNvKey(int offset) {
        // Offset 0 gives 61200, which is 0xEF10, stored as 0x10 then 0xEF; this base is 16 above
        // the UI data key base.
        int i = offset + 61200;
        mPeqUiExtDataTargetNvKey[0] = (byte) (i & 0xFF);
        mPeqUiExtDataTargetNvKey[1] = (byte) ((i >> 8) & 0xFF);
    }

    public void setPeqUiPeakDataNvKey(int offset) {
        // Offset 5 gives 61221, which is 0xEF25, stored as 0x25 then 0xEF; this base is 32 above
        // the UI data key base.
        int i = offset + 61216;
        mPeqUiPeakDataTargetNvKey[0] = (byte) (i & 0xFF);
        mPeqUiPeakDataTargetNvKey[1] = (byte) ((i >> 8) & 0xFF);
    }

    public final void setSavePeqUiDataPayload(byte[] payload) {
        mSavePeqUiDataPayload = payload;
    }

    public final void setSavePeqUiExtDataPayload(byte[] payload) {
        mSavePeqUiExtDataPayload = payload;
    }

    public void setSavePeqUiPeakDataPayload(byte[] payload) {
        mSavePeqUiPeakDataPayload = payload;
    }

    /**
     * The content is logged as hex on both set and get, and a null array is passed to the
     * converter as is.
     */
    public final void setWriteBackPeqSubsetContent(byte[] content) {
        gLogger.d("setWriteBack: ", Converter.byte2HexStr(content));
        mWriteBackPeqSubsetContent = content;
    }
}
