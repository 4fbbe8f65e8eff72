/*
 * Turns a firmware file into OAD image bytes. parseImage treats the file as Intel HEX when its
 * first byte is ':', and otherwise takes the bytes as a raw image. It then reads the header fields
 * from the first 16 bytes into header. parseHex flattens the HEX records into one buffer that
 * starts at the lowest address. header is replaced only when parsing succeeds.
 */
package com.obvifen.sdk.oad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TI OAD 固件镜像。parseImage 把 Intel HEX（记录 00/01/02/04）或原始二进制转成镜像字节，
 * 并从前 16 字节（小端）读出镜像头：crc0 crc1 ver len uid[4] addr type status。
 * len 以 4 字节为单位。返回的镜像尾部用 0xFF 补齐，按任意块大小（≤ 512）取最后一块都不会越界。
 */
public class OadImage {
    private static final int HEADER_SIZE = 16;
    private static final int MAX_BLOCK = 512;

    public Header header;

    public static class Header {
        public int version;
        /** 镜像长度，单位 4 字节 */
        public int length;
        public int uid;
        public int address;
        public int imageType;
    }

    /**
     * @return 镜像字节，文件无法解析时为 null
     */
    public byte[] parseImage(byte[] fileBytes) {
        if (fileBytes == null || fileBytes.length == 0) {
            return null;
        }
        byte[] image = fileBytes[0] == ':' ? parseHex(fileBytes) : fileBytes;
        // Images shorter than 16 bytes cannot hold the header, so they are rejected.
        if (image == null || image.length < HEADER_SIZE) {
            return null;
        }
        Header h = new Header();
        h.version = le16(image, 4);
        h.length = le16(image, 6);
        // uid is 32 bits built from the two little-endian halves at bytes 8 and 10. Bytes 0 to 3
        // (crc0 and crc1) are not read.
        h.uid = le16(image, 8) | (le16(image, 10) << 16);
        h.address = le16(image, 12);
        h.imageType = image[14] & 0xff;
        if (h.length == 0) {
            return null;
        }
        header = h;
        // For example, a 1000-byte image with length 256 (1024 bytes) gives size max(1000, 1024) +
        // 512 = 1536, with bytes 1000 to 1535 set to 0xFF.
        int size = Math.max(image.length, h.length * 4) + MAX_BLOCK;
        byte[] padded = Arrays.copyOf(image, size);
        Arrays.fill(padded, image.length, size, (byte) 0xFF);
        return padded;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /** Intel HEX → 从最低地址开始的连续字节，空隙填 0xFF；校验和错误或格式错误返回 null */
    private static byte[] parseHex(byte[] fileBytes) {
        String[] lines = new String(fileBytes, StandardCharsets.US_ASCII).split("\r?\n|\r");
        long base = 0;
        long lowest = Long.MAX_VALUE;
        List<long[]> spans = new ArrayList<>();
        List<byte[]> chunks = new ArrayList<>();
        try {
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A record needs ':' plus at least 5 bytes (10 hex digits), and its digit count
                // after ':' must be even.
                if (line.charAt(0) != ':' || line.length() < 11 || (line.length() - 1) % 2 != 0) {
                    return null;
                }
                byte[] rec = new byte[(line.length() - 1) / 2];
                int sum = 0;
                for (int i = 0; i < rec.length; i++) {
                    rec[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
                    sum += rec[i] & 0xff;
                }
                int count = rec[0] & 0xff;
                // All record bytes, including the checksum, must sum to 0 mod 256. The record
                // length must equal the data count plus 5 header and checksum bytes.
                if ((sum & 0xff) != 0 || rec.length != count + 5) {
                    return null;
                }
                int offset = ((rec[1] & 0xff) << 8) | (rec[2] & 0xff);
                int type = rec[3] & 0xff;
                if (type == 0x00) {
                    long addr = base + offset;
                    lowest = Math.min(lowest, addr);
                    spans.add(new long[]{addr, count});
                    chunks.add(Arrays.copyOfRange(rec, 4, 4 + count));
                } else if (type == 0x01) {
                    break;
                } else if (type == 0x02) {
                    // Type 02 sets a segment base (value * 16) and type 04 sets a linear base
                    // (value * 65536). For example, 04 with 0x0001 followed by data at offset
                    // 0x0010 lands at 0x10010. Other record types are skipped.
                    base = (long) (((rec[4] & 0xff) << 8) | (rec[5] & 0xff)) << 4;
                } else if (type == 0x04) {
                    base = (long) (((rec[4] & 0xff) << 8) | (rec[5] & 0xff)) << 16;
                }
            }
        } catch (NumberFormatException e) {
            // A non-hex digit in any record rejects the whole file.
            return null;
        }
        if (spans.isEmpty()) {
            return null;
        }
        long highest = 0;
        for (long[] s : spans) {
            highest = Math.max(highest, s[0] + s[1]);
        }
        // Caps the span at 16 MiB, so a far-off address cannot force a huge allocation.
        if (highest - lowest > 16 * 1024 * 1024) {
            return null;
        }
        byte[] mem = new byte[(int) (highest - lowest)];
        Arrays.fill(mem, (byte) 0xFF);
        // Records are copied in file order, so a later overlapping record overwrites an earlier
        // one. Gaps keep 0xFF.
        for (int i = 0; i < spans.size(); i++) {
            byte[] c = chunks.get(i);
            System.arraycopy(c, 0, mem, (int) (spans.get(i)[0] - lowest), c.length);
        }
        return mem;
    }
}
