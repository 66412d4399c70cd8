/*
 * Packs one coefficient record into bytes: the id and size shorts are converted when the object is
 * built, and getRaw lays out id bytes, then size bytes, then the coefficient bytes, always in that
 * order.
 */
package com.lorvevel.libpeq.model;

import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class CoefParamStruct {

    public byte[] idBytes, sizeBytes, coefBytes;

    public CoefParamStruct(short id, short size, byte[] coef) {
        this.idBytes = Converter.shortToBytes(id);
        this.sizeBytes = Converter.shortToBytes(size);
        // The array is kept by reference, not copied, so later changes to the caller's array
        // appear in getRaw.
        this.coefBytes = coef;
    }

    public final byte[] getRaw(){
        List<Byte> bytes = new ArrayList<>();
        for (byte idByte : this.idBytes) bytes.add(idByte);
        for (byte sizeByte : this.sizeBytes) bytes.add(sizeByte);
        for (byte coefByte : this.coefBytes) bytes.add(coefByte);

        byte[] result = new byte[bytes.size()];
        for(int n=0; n<bytes.size(); n++){
            result[n] = bytes.get(n);
        }

        return result;
    }
}
