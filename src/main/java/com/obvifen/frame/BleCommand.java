/*
 * Builds a fixed 20-byte BLE frame: a 0xff start byte, a sequence byte, an index byte, a header
 * byte with type in the high nibble and subtype in the low, up to 15 payload bytes from dat[4] to
 * dat[18], and a checksum in dat[19]. One of the init methods or setData must fill the fields
 * before encode() turns them into the frame.
 */
package com.obvifen.frame;

import android.util.Log;

import utils.BytesWriter;

public class BleCommand {
    public static final int TYPE_REQUEST = 1; // for reqeust command
    public static final int TYPE_REPLY = 2; // for reponse

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUSY = 2;
    public static final int STATE_WAIT = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_ERROR = 5;

    public static final int LEVEL_LOW = 1;
    public static final int MODE_NONE = 0;

    BleResponseListener callback;
    int sequence = 1;
    int subtype;
    int type;
    int index;
    byte[] payload;

    public byte[] encode() {
        byte dat[] = new byte[20];
        BytesWriter writer = new BytesWriter();
        // The sum starts at 0xff, the start byte's value, and wraps modulo 256 as a byte, which
        // matches BleResponse summing from byte 0.
        byte crc = (byte) 0xff;
        writer.writeByte((byte) 0xff);
        dat[0] = (byte) 0xff;
        crc += sequence;
        writer.writeByte((byte) sequence);
        dat[1] = (byte) sequence;
        crc += index;
        writer.writeByte((byte) index);
        dat[2] = (byte) index;
        byte head = (byte) (subtype & 0xf);
        head += (byte) (type << 4);
        crc += head;
        writer.writeByte(head);
        dat[3] = head;
        for (int i = 0; i < payload.length; i++) {
            crc += payload[i];
            // A zero byte is sent as 0xfe, and adding 0 then subtracting 2 equals adding 0xfe, so
            // the checksum covers the byte actually sent.
            if (payload[i] == 0) {
                crc -= 2;
                writer.writeByte((byte) (0xff - 1));
                dat[i + 4] = (byte) (0xff - 1);
            } else {
                writer.writeByte(payload[i]);
                dat[i + 4] = payload[i];
            }
        }
        writer.writeByte(crc);
        dat[19] = crc;

        return dat;
    }

    /**
     * With sequence 1, index 0, header 0x11 and fifteen 0xfe bytes, encode gives checksum
     * (0xff+1+0+0x11+15*0xfe) mod 256 = 0xf3.
     */
    public void initCommandA() {
        sequence = 1;
        type = TYPE_REQUEST;
        subtype = 1;
        byte[] data = new byte[15];
        for (int i = 0; i < 15; i++) {
            data[i] = (byte) (0xff - 1);
        }
        payload = data;
        index = 0;
    }

    public void initCommandB() {
        sequence = 1;
        type = TYPE_REQUEST;
        subtype = 2;
        byte[] data = new byte[15];
        for (int i = 0; i < 15; i++) {
            data[i] = (byte) (0xff - 1);
        }
        payload = data;
        index = 0;
    }


    /*ble wifi info*/
    public void setData(int index, byte[] data, int len) {
        // The index argument becomes the sequence byte and len goes in the index byte, and data is
        // stored by reference, not copied.
        this.sequence = index;
        this.type = TYPE_REPLY;
        this.subtype = 1;
        this.payload = data;
        this.index = len;

        Log.e("wifi info+++++++", "data.toString()++++++++"+data.toString()+"===="+len);
    }

    public void initCommandC() {
        sequence = 1;
        type = TYPE_REPLY;
        this.subtype = 2;
        byte[] data = new byte[15];
        for (int i = 0; i < 15; i++) {
            data[i] = (byte) (0xff - 1);
        }
        payload = data;
        index = 0;
    }
}
