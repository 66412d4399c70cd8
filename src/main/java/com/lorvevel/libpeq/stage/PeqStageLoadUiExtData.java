/*
 * Queries PEQ UI extension data for the given query id and parses a fixed 26-byte reply into a
 * PeqUiExtDataStru. The result is optionally reported through the callback and always kept as the
 * manager's backup. Short replies are counted, and after more than three of them the stage gives
 * up with a null result. Longer replies are dropped without finishing the stage.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class PeqStageLoadUiExtData extends PeqStage {
    public PeqStageLoadUiExtData(LorvevelPeqMgr mgr, byte[] queryId) {
        super(mgr);

        tag = "PeqStageLoadUiExtData"; // for log
        mQueryId = queryId;

        // RACE command define
        commandId = 0x0A00;
        cmdType = 0x5B;
    }

    private byte[] mQueryId;
    /**
     * Defaults to true, so the two-argument constructor always reports to the callback.
     */
    private boolean mIsNeedCallback = true;

    /**
     * load ui ext data, optionally without reporting it to the callback
     *
     * @param mgr
     * @param queryId
     * @param isNeedCallback whether the loaded data is reported to the callback
     */
    public PeqStageLoadUiExtData(LorvevelPeqMgr mgr, byte[] queryId,
                                 boolean isNeedCallback) {
        super(mgr);

        tag = "PeqStageLoadUiExtData"; // for log
        mQueryId = queryId;
        this.mIsNeedCallback = isNeedCallback;

        // RACE command define
        commandId = 0x0A00;
        cmdType = 0x5B;
    }

    /**
     * Counts short replies for this stage instance and is never reset here.
     */
    public int retryCount = 0;

    @Override
    public final RacePacket buildPacket() {
        return buildQueryPacket(mQueryId);
    }

    @Override
    public final void onPacketReceived(int id, byte[] payload, byte success,
                                    int status) {
        try {
            logger.d(tag, "rx packet: " + Converter.byte2HexStr(payload));

            // Only a reply of exactly 26 bytes is parsed; a longer one is logged and leaves the
            // stage pending.
            if (payload.length > 26) {
                logger.d(tag, "packet length > 26");
                return;
            } else if (payload.length < 26) {
                logger.d(tag, "packet length < 26");
                retryCount++;
                logger.d(tag, "mRetryCount = " + retryCount);
                // Gives up on the fourth short reply (count 4 > 3), passing null to the callback
                // if it is enabled.
                if (retryCount > 3) {
                    // skip
                    logger.d(tag, "mRetryCount > 3, skip");
                    if (mIsNeedCallback) {
                        this.callback.OnLoadPeqUiExtData(null);
                    }
                    isDone = true;
                }
                return;
            }

            PeqUiExtDataStru extData = new PeqUiExtDataStru();

            // The fields sit at offsets 8-11, 12-15, 16-19, 20-21 and 22-25, which ends exactly at
            // the 26-byte length.
            byte[] bCategoryID = Arrays.copyOfRange(payload, 8, 12);
            byte[] bPayloadID = Arrays.copyOfRange(payload, 12, 16);
            byte[] bSampleRate = Arrays.copyOfRange(payload, 16, 20);
            byte[] bBandCount = Arrays.copyOfRange(payload, 20, 22);
            byte[] bMasterGain = Arrays.copyOfRange(payload, 22, 26);

            extData.setCategoryID(Converter.bytesToInt32(bCategoryID));
            extData.setPayloadID(Converter.bytesToInt32(bPayloadID));
            extData.setSampleRate(Converter.bytesToInt32(bSampleRate));
            extData.setBandCount(Converter.bytesToShort(bBandCount[1],
                    bBandCount[0]));

            // The raw value is in hundredths, so 350 becomes 3.5.
            extData.setMasterGain(Converter.bytesToInt32(bMasterGain) / 100D);
            if (mIsNeedCallback) {
                this.callback.OnLoadPeqUiExtData(extData);
            }
            // The backup is stored even when the callback is suppressed.
            mgr.setBackupPeqUiExtData(extData);
            isDone = true;
        } catch (Exception ex) {
            logger.e(ex);
        }
    }
}
