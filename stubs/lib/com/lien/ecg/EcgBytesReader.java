package com.lien.ecg;

/**
 * Stand-in for the Lien ECG library's sample decoder (see Ecg). The patch sends each point of
 * each channel as one big-endian 16-bit word:
 * bit 15 pacemaker pulse, bit 14 bad signal quality (lead off), bits 13..0 the sample as a
 * signed 14-bit number (-8192..8191, 4.8828 uV a step). So 0x0000 is the baseline, 0x00CD is
 * +1 mV, 0x3FFF is -1 step, 0x4000 is a lead-off point at 0 and 0x8000 a paced point at 0.
 */
public class EcgBytesReader {
    static final int PACE = 0x8000;
    static final int BAD_SIGNAL = 0x4000;

    private final byte[] data;
    private final int channels;
    private int pos;

    public EcgBytesReader(byte[] data, int channels) {
        this.data = data == null ? new byte[0] : data;
        this.channels = Math.max(1, channels);
    }

    /** Whether one more whole point (2 bytes for each channel) is left. */
    public boolean readAvailable(Class<?> type) {
        return pos + 2 * channels <= data.length;
    }

    public OutPointsInfo readEcgPoint() {
        short[] samples = new short[channels];
        byte[] quality = new byte[channels];
        boolean pace = false;
        for (int c = 0; c < channels; c++) {
            int word = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
            pos += 2;
            samples[c] = (short) sample(word);
            quality[c] = (byte) ((word & BAD_SIGNAL) != 0 ? 1 : 0);
            pace |= (word & PACE) != 0;
        }
        return new OutPointsInfo(samples, quality, pace);
    }

    static int sample(int word) {
        return (word << 18) >> 18;
    }

    static int word(int sample, boolean badSignal, boolean pace) {
        int s = Math.max(-8192, Math.min(8191, sample));
        return (s & 0x3FFF) | (badSignal ? BAD_SIGNAL : 0) | (pace ? PACE : 0);
    }
}
