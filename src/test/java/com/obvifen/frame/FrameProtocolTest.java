/*
 * Checks the 20-byte BLE frame format from both sides: BleCommand encoding and BleResponse
 * validation. A frame starts with 0xff, 1, and byte 3 packs the type in the high nibble and the
 * subtype in the low one. The payload is bytes 4 to 18, and byte 19 is the byte sum of bytes 0 to
 * 18.
 */
package com.obvifen.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameProtocolTest {

    /**
     * Builds a frame whose checksum is correct, so each test breaks it on purpose by bumping byte
     * 19.
     */
    private static byte[] frame(int type, int subtype, int firstPayloadByte) {
        byte[] dat = new byte[20];
        dat[0] = (byte) 0xff;
        dat[1] = 1;
        dat[3] = (byte) (type << 4 | subtype);
        dat[4] = (byte) firstPayloadByte;
        byte sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += dat[i];
        }
        dat[19] = sum;
        return dat;
    }

    @Test
    public void handshakeCommandEncodesAndParsesBack() {
        BleCommand command = new BleCommand();
        command.initCommandA();
        byte[] dat = command.encode();

        assertEquals(20, dat.length);
        assertEquals((byte) 0xff, dat[0]);
        assertEquals(1, dat[1]);
        assertEquals(0, dat[2]);
        assertEquals(0x11, dat[3]);
        assertEquals((byte) 0xfe, dat[4]);
        // 0xff + 0x01 + 0x11 plus fifteen 0xfe payload bytes is 4083 = 15 × 256 + 243, whose low
        // byte is 0xf3.
        assertEquals((byte) 0xf3, dat[19]);

        BleResponse response = new BleResponse(dat);
        assertTrue(response.isValid());
        assertEquals(1, response.getType());
        assertEquals(1, response.getSubtype());
        assertEquals(15, response.getPayload().length);
    }

    @Test
    public void zeroPayloadBytesAreSentAsFeAndCountInTheSum() {
        BleCommand command = new BleCommand();
        command.initCommandC();
        command.payload = new byte[]{0, 5};
        byte[] dat = command.encode();

        // The zero first byte goes out as 0xfe and the frame still validates, so the sum covers
        // the replaced byte.
        assertEquals((byte) 0xfe, dat[4]);
        assertEquals(5, dat[5]);
        assertTrue(new BleResponse(dat).isValid());
    }

    @Test
    public void checksumDecidesExceptForTheThreeExemptReplies() {
        byte[] good = frame(1, 1, 7);
        assertTrue(new BleResponse(good).isValid());
        good[19]++;
        assertFalse(new BleResponse(good).isValid());

        byte[] list = frame(1, 2, 7);
        list[19]++;
        assertTrue(new BleResponse(list).isValid());

        // Type 2 subtype 1 skips the checksum only when its first payload byte is 0; with 3 the
        // check applies and the frame fails.
        byte[] infoOk = frame(2, 1, 0);
        infoOk[19]++;
        assertTrue(new BleResponse(infoOk).isValid());
        byte[] infoError = frame(2, 1, 3);
        infoError[19]++;
        assertFalse(new BleResponse(infoError).isValid());

        // Type 2 subtype 2 is exempt when its first payload byte is 0x30 but not when it is 0x32.
        byte[] testOk = frame(2, 2, 0x30);
        testOk[19]++;
        assertTrue(new BleResponse(testOk).isValid());
        byte[] testError = frame(2, 2, 0x32);
        testError[19]++;
        assertFalse(new BleResponse(testError).isValid());
    }

    @Test
    public void shortOrUnmarkedFramesAreInvalid() {
        assertFalse(new BleResponse(new byte[]{(byte) 0xff, 1, 0}).isValid());
        byte[] unmarked = frame(1, 1, 7);
        unmarked[0] = 0x7f;
        BleResponse response = new BleResponse(unmarked);
        assertFalse(response.isValid());
        assertArrayEquals(null, response.getPayload());
    }
}
