package com.obvifen.utils;

/**
 * One record's ECG bytes held in memory for drawing, loaded from its local file.
 */
public class EcgByteStore {
    private long ecgId = -1;
    private byte[] bytes = new byte[0];

    /** All bytes of the record (empty when it has no local file); later reads use this record. */
    public byte[] getEcgBytes(long ecgId) {
        if (ecgId != this.ecgId) {
            byte[] data = EcgFileUtils.readAll(ecgId);
            this.bytes = data == null ? new byte[0] : data;
            this.ecgId = ecgId;
        }
        return bytes;
    }

    /** Bytes [offset, offset + len) of the loaded record, cut at its end. */
    public byte[] readBytes(int offset, int len) {
        int start = Math.max(0, Math.min(offset, bytes.length));
        int end = Math.max(start, Math.min(bytes.length, start + Math.max(0, len)));
        byte[] out = new byte[end - start];
        System.arraycopy(bytes, start, out, 0, out.length);
        return out;
    }
}
