/*
 * Reads little-endian fields one after another from the window offset to offset + length of a byte
 * array, moving a cursor forward. get checks the size and the bytes left before it reads, so a
 * call that throws leaves the position as it was.
 */
package tech.ralmetro.dfu.lib.com;

/**
 * Reads little-endian fields of 1 to 4 bytes from a byte array, in order.
 */
public class HexSerializer {
    private final byte[] data;
    private final int end;
    private int position;

    public HexSerializer(byte[] data, int offset, int length) {
        this.data = data;
        this.position = offset;
        this.end = offset + length;
    }

    public int get(int size) {
        if (size < 1 || size > 4) {
            throw new IllegalArgumentException("Field size " + size + " is not 1 to 4 bytes");
        }
        if (getRemainSize() < size) {
            throw new IllegalStateException("Reading " + size + " bytes with " + getRemainSize() + " left");
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Byte i goes to bits 8*i and up, so the bytes 34 12 read as a 2-byte field give
            // 0x1234.
            value |= (data[position + i] & 0xFF) << (8 * i);
        }
        position += size;
        return value;
    }

    public int getRemainSize() {
        return end - position;
    }
}
