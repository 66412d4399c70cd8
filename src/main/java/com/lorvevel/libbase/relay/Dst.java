package com.lorvevel.libbase.relay;

/** A relay destination: its type (5 is the partner earbud) and id. */
public class Dst {
    public byte Type;
    public byte Id;

    public final byte[] toRaw() {
        return new byte[]{Type, Id};
    }
}
