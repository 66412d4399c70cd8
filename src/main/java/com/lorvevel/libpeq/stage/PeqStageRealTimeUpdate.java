/*
 * Sends a set of filter coefficients to the device in a single command. The constructor keeps the
 * index and the map of rate to CoefParamStruct, and buildPacket flattens them into one payload.
 * onPacketReceived treats opCode 0 as success and any other value as an error.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.CoefParamStruct;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PeqStageRealTimeUpdate extends PeqStage {

    public PeqStageRealTimeUpdate(LorvevelPeqMgr mgr, byte index, Map<Rate, CoefParamStruct> coefMap) {
        super(mgr);
        this.coefMap = coefMap;
        this.index = index;
        commandId = 0x0E03;
        cmdType = 0x5B;
    }

    private static final String TAG = "PeqStageRealTimeUpdate";

    public byte index;
    /**
     * The map is held raw, so buildPacket casts its values to CoefParamStruct, and any other value
     * type fails there with a ClassCastException.
     */
    public Map coefMap; // <Rate, CoefParamStruct>

    @Override
    public final RacePacket buildPacket() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId);
        List<Byte> bytes = new ArrayList<>();

        bytes.add(index);

        // This is a count of map entries, not a byte length: two rates give a count of 2.
        byte[] realCoefRateCount = Converter.shortToBytes((short) coefMap.size());
        byte[] reserved = {0x00, 0x00};

        for (byte b : realCoefRateCount) {
            bytes.add(b);
        }
        for (byte b : reserved) {
            bytes.add(b);
        }

        // coef
        for (CoefParamStruct coef : (Collection<CoefParamStruct>) coefMap.values()) {
            // Raw blocks follow in the map's iteration order with no separators. For example, two
            // rates with 20-byte raws give 1 + 2 + 2 + 40 = 45 payload bytes.
            byte[] s = coef.getRaw();
            for (byte b : s) {
                bytes.add(b);
            }
        }
        // Copies the boxed List<Byte> into the byte[] that setPayload takes.
        byte[] out = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++)
            out[i] = bytes.get(i);

        packet.setPayload(out);
        return packet;
    }

    @Override
    public final void onPacketReceived(int cmdId, byte[] payload, byte opCode, int length) {
        if (opCode == 0) {
            isDone = true;
        } else {
            hasError = true;
        }
    }
}
