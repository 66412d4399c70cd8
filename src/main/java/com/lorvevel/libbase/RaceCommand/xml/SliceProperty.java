package com.lorvevel.libbase.RaceCommand.xml;

/**
 * One field of a command definition: its name, type (uint8, uint16, uint32 or uint8_array), a fixed
 * hex value ("0x" optional; empty when the stage sets it) and, for arrays, a hex length or "*" for
 * the rest of the packet.
 */
public class SliceProperty {
    public String name;
    public String type;
    public String value;
    public String array_length;

    public SliceProperty(String name, String type, String value, String arrayLength) {
        this.name = name;
        this.type = type;
        this.value = value == null ? "" : value;
        this.array_length = arrayLength == null ? "" : arrayLength;
    }
}
