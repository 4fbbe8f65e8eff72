/*
 * Round-trips a WebCommand.StreamCommand through its wire bytes and WebCommand.WebDataPack, and
 * checks that its numeric fields are written big-endian.
 */
package com.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utils.BytesReader;

public class StreamProtocolTest {

    @Test
    public void streamCommandReadsBackThroughWebDataPack() {
        // 250 varied sample bytes, so a shift or truncation of the payload shows up in the final
        // array comparison.
        byte[] samples = new byte[250];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        WebCommand.StreamCommand sent = new WebCommand.StreamCommand(0x0102030405L, 9, samples, true);
        byte[] wire = sent.toBytes();

        WebCommand.WebDataPack pack = new WebCommand.WebDataPack(wire);
        assertTrue(pack.isAck());
        assertEquals(sent.getPackIndex(), pack.getPackIndex());
        assertEquals(WebCommand.CMD_TYPE_STREAM_PACK, pack.getCmdType());
        // Re-encoding the parsed pack must give identical bytes, so parsing loses no field.
        assertArrayEquals(wire, pack.toBytes());

        WebCommand.StreamCommand received = new WebCommand.StreamCommand(pack.getData());
        assertEquals(sent, received);
        assertEquals(9, received.getTimeIndex());
        assertArrayEquals(samples, received.getData());
    }

    @Test
    public void valuesAreBigEndian() {
        // readBytes(3, 12) must equal the long and then the int, each most significant byte first.
        byte[] wire = new WebCommand.StreamCommand(0x0102030405060708L, 0x0a0b0c0d, new byte[0], false).toBytes();
        assertEquals(0, wire[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0x0a, 0x0b, 0x0c, 0x0d},
                new BytesReader(wire).readBytes(3, 12));
    }
}
