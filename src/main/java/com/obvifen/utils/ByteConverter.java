package com.obvifen.utils;

/**
 * Numbers in the patch's frames, which are big-endian.
 */
public class ByteConverter {

    /** Big-endian unsigned value of up to 8 bytes: {0x01, 0x02} gives 258. */
    public static long bytesToLong(byte[] bytes) {
        if (bytes == null || bytes.length > 8) {
            throw new IllegalArgumentException("need 0 to 8 bytes");
        }
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
