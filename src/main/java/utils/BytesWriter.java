/*
 * Builds a byte array by appending bytes, arrays, ints and longs, most significant byte first, so
 * BytesReader can read them back in the same order.
 */
package utils;

import java.io.ByteArrayOutputStream;

/**
 * Appends values to a growing byte array, big-endian.
 */
public class BytesWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(byte b) {
        out.write(b);
    }

    public void writeBytes(byte[] bs) {
        if (bs != null) {
            out.write(bs, 0, bs.length);
        }
    }

    public void writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // write keeps only the low 8 bits, so 0x01020304 goes out as 01 02 03 04.
            out.write(v >>> shift);
        }
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
