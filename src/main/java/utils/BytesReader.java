package utils;

/**
 * Reads big-endian values from a byte array in order, the counterpart of BytesWriter.
 */
public class BytesReader {
    private final byte[] bytes;
    private int index = 0;

    public BytesReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte readByte() {
        return bytes[index++];
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (readByte() & 0xFF);
        }
        return v;
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * Copies len bytes from the absolute offset start and moves the read position past them.
     */
    public byte[] readBytes(int start, int len) {
        byte[] bs = new byte[len];
        System.arraycopy(bytes, start, bs, 0, len);
        index = start + len;
        return bs;
    }

    public int getIndex() {
        return index;
    }

    public int getBytesLenght() {
        return bytes.length;
    }
}
