/*
 * Splits a received BLE frame into its fields and decides whether it is valid. A frame under 4
 * bytes or without a leading 0xff returns early, with valid false and payload null.
 */
package com.obvifen.frame;

/**
 * 类的用途: ble解析，返回值
 */

public class BleResponse {
    private byte type;
    private byte subtype;
    private byte sequence;
    private Byte reserved = 0x0;
    private byte[] payload;
    private boolean valid = false;

    public BleResponse(byte[] dat) {

        int dataSize = dat.length;
        //check the first byte
        if (dataSize < 4 || (dat[0] & 0xff) != 0xff) {
            return;
        }
        byte sum = 0;
        for (int i = 0; i < dataSize - 1; i++) {
            sum += dat[i] & 0xff;
        }
        // Header 0x12, header 0x21 with payload byte 0, or header 0x22 with that byte's low nibble
        // 0 is accepted without the checksum, and any other frame must match it.
        if ((dat[3] & 0xf0) >> 4 == 0x1 && (dat[3] & 0xf) == 0x2) {
            valid = true;
        } else if (((dat[3] & 0xf0) >> 4) == 0x2 && (dat[3] & 0xf) == 0x1
                && dataSize > 4 && (dat[4] & 0xff) == 0x0) {
            valid = true;
        } else if (((dat[3] & 0xf0) >> 4) == 0x2 && (dat[3] & 0xf) == 0x2
                && dataSize > 4 && (dat[4] & 0xf) == 0x0) {
            valid = true;
        } else if (sum == dat[dataSize - 1]) {
            valid = true;
        } else {
            valid = false;
        }

        sequence = dat[1];
        reserved = dat[2];
        type = (byte) ((dat[3] & 0xf0) >> 4);
        subtype = (byte) (dat[3] & 0xf);
        // Always 15 bytes: a 20-byte frame copies bytes 4 to 18, leaving out the checksum, and a
        // 10-byte frame copies 6 and leaves the rest zero.
        payload = new byte[15];
        System.arraycopy(dat, 4, payload, 0, Math.min(15, dataSize - 4));
    }

    public byte getSequence() {
        return sequence;
    }

    public Byte getReserved() {
        return reserved;
    }

    public byte getType() {
        return type;
    }

    public byte getSubtype() {
        return subtype;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }


}
