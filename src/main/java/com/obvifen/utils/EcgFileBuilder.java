/*
 * Appends bytes and big-endian numbers to an in-memory buffer through a DataOutputStream; build
 * returns everything written so far.
 */
package com.obvifen.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds a file body in memory, in order, numbers big-endian (DataOutputStream).
 */
public class EcgFileBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * DataOutputStream does not buffer, so each put reaches bytes at once and build sees every
     * completed write.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void putByte(byte b) {
        try {
            out.writeByte(b);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
    }

    /**
     * Four bytes, high byte first: 258 is written as 00 00 01 02.
     */
    public void putInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Eight bytes, high byte first.
     */
    public void putLong(long v) {
        try {
            out.writeLong(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null array fails with NullPointerException, not IllegalStateException.
     */
    public void putBytes(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a copy, so the builder can keep growing and be built again.
     */
    public byte[] build() {
        return bytes.toByteArray();
    }
}
