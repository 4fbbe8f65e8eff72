package com.lien.ecg;

import com.obvifen.utils.IirFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for com.lien.ecg.Ecg, the patch vendor's ECG analysis library, which no registry
 * serves (this package holds only the members the app uses). It computes plainly from the
 * samples it is given: a 50/60 Hz notch (com.obvifen.utils.IirFilter), R peaks (slope |x[n]-x[n-2]| summed
 * over 12 samples against half a decaying peak, 200 ms refractory), the heart rate of the last
 * 8 RR intervals, tachycardia (23) and bradycardia (24) events against the thresholds set,
 * lead-off (48) after 1 s of points flagged bad, and on close() the total statistic.
 */
public class Ecg {
    static final int EVENT_TAC = 23, EVENT_BRD = 24, EVENT_LEAD_OFF = 48;
    private static final int WINDOW = 12, MIN_THRESHOLD = 150;

    private final int fs;
    private final List<DetectHandler> handlers = new CopyOnWriteArrayList<>();
    private IirFilter notch;
    private EcgParameters.StrSinusEventSetting sinus;
    private volatile long n, lastBeat = -1;
    private volatile int averageHR;
    private volatile long lastResultMs;
    private final int[] last = new int[2], slopes = new int[WINDOW], rates = new int[8];
    private int slopeSum, prevSum, rateCount, badRun, goodRun, rateMax, rateMin;
    private double peak;
    private long rateSum, rateN;
    private boolean closed;
    private final Run tac = new Run(EVENT_TAC), brd = new Run(EVENT_BRD), off = new Run(EVENT_LEAD_OFF);

    /** A condition that holds for some beats or points in a row, reported as an event. */
    private class Run {
        final int type;
        int count;
        long start;
        boolean on;

        Run(int type) {
            this.type = type;
        }

        void step(boolean holds, int needed, long i) {
            if (!holds) {
                count = 0;
                stop(i);
            } else if (count++ == 0) {
                start = i;
            }
            if (holds && !on && count >= Math.max(1, needed)) begin(start);
        }

        void begin(long from) {
            on = true;
            start = from;
            for (DetectHandler h : handlers) h.onDetectEventBegin(new EventInfo(type, ms(from), ms(from)));
        }

        void stop(long i) {
            if (!on) return;
            on = false;
            for (DetectHandler h : handlers) h.onDetectEventEnd(new EventInfo(type, ms(start), ms(i)));
        }
    }

    /** Quick test: 125 Hz, one channel, no notch until setACF0. */
    public Ecg(int channels, long startMs, boolean pacer, EcgParameters.StrArrhythmiaEnable enable) {
        this((short) 125, 4.8828f, (short) channels, pacer, (short) 0, 0.5f, (byte) 0, startMs, false, null);
    }

    public Ecg(short fs, float resolution, short channels, boolean pacer, short acF0, float highPass,
               byte filterType, long startMs, boolean st, EcgParameters.StrEJSTpos stPos) {
        this.fs = fs > 0 ? fs : 125;
        this.lastResultMs = startMs;
        setACF0(acF0);
    }

    /** Mains frequency to notch out: 50 or 60 at 125 Hz; anything else turns the notch off. */
    public void setACF0(short acF0) {
        notch = newNotch(fs, acF0);
    }

    private static IirFilter newNotch(int fs, int acF0) {
        if (fs != 125 || (acF0 != 50 && acF0 != 60)) return null;
        IirFilter filter = new IirFilter();
        filter.configure(fs, acF0);
        return filter;
    }

    public void setSinusEventPara(EcgParameters.StrSinusEventSetting setting) {
        this.sinus = setting;
    }

    public void addDetectHandler(DetectHandler handler) {
        handlers.add(handler);
    }

    public void removeDetectHandler(DetectHandler handler) {
        handlers.remove(handler);
    }

    /** Filters one point and analyses it; the result carries the filtered sample. */
    public synchronized OutPointsInfo addPoint(int sqa, boolean pace, short[] pts) {
        int x = notch == null ? pts[0] : notch.filter(pts[0]);
        long i = n++;
        badRun = sqa != 0 ? badRun + 1 : 0;
        goodRun = sqa != 0 ? 0 : goodRun + 1;
        if (!off.on && badRun >= fs) {
            long from = i - badRun + 1;
            tac.step(false, 0, from); // the rhythm starts afresh once the leads are back
            brd.step(false, 0, from);
            lastBeat = -1;
            rateCount = 0;
            off.begin(from);
        } else if (off.on && goodRun >= fs) {
            off.stop(i - goodRun + 1);
        }
        if (sqa == 0) detect(i, x);
        last[1] = last[0];
        last[0] = x;
        short[] out = pts.clone();
        out[0] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, x));
        return new OutPointsInfo(out, new byte[]{(byte) sqa}, pace);
    }

    private void detect(long i, int x) {
        int slope = Math.abs(x - last[1]);
        slopeSum += slope - slopes[(int) (i % WINDOW)];
        slopes[(int) (i % WINDOW)] = slope;
        double threshold = Math.max(MIN_THRESHOLD, peak / 2);
        boolean rising = slopeSum > threshold && prevSum <= threshold;
        prevSum = slopeSum;
        peak = Math.max(peak * 0.998, slopeSum);
        if (!rising || (lastBeat >= 0 && i - lastBeat < fs / 5)) return;
        long rr = lastBeat < 0 ? 0 : i - lastBeat;
        lastBeat = i;
        lastResultMs = System.currentTimeMillis();
        for (DetectHandler h : handlers) h.onDetectQRS(new QrsInfo());
        if (rr < fs * 60 / 300 || rr > fs * 60 / 20) return; // first beat, or a gap
        int hr = (int) Math.round(60.0 * fs / rr);
        rates[rateCount++ % rates.length] = hr;
        int k = Math.min(rateCount, rates.length), sum = 0;
        for (int j = 0; j < k; j++) sum += rates[j];
        averageHR = Math.round((float) sum / k);
        rateMax = rateN == 0 ? averageHR : Math.max(rateMax, averageHR);
        rateMin = rateN == 0 ? averageHR : Math.min(rateMin, averageHR);
        rateSum += hr;
        rateN++;
        if (sinus != null && sinus.TH_TAC != null)
            tac.step(sinus.TH_TAC.nMinHR > 0 && hr > sinus.TH_TAC.nMinHR, sinus.TH_TAC.nMinNum, i);
        if (sinus != null && sinus.TH_BRD != null)
            brd.step(sinus.TH_BRD.nMaxHR > 0 && hr < sinus.TH_BRD.nMaxHR, sinus.TH_BRD.nMinNum, i);
    }

    private int ms(long sample) {
        return (int) (sample * 1000 / fs);
    }

    /** Heart rate of the last 8 beats; 0 before the first, after 3 s without a beat, or while off. */
    public int getAverageHR() {
        long beat = lastBeat;
        return off.on || beat < 0 || n - beat > 3L * fs ? 0 : averageHR;
    }

    /** Milliseconds since the last heart-rate result (or since the start, before any). */
    public long getCostTime() {
        return System.currentTimeMillis() - lastResultMs;
    }

    /** Ends open events and reports the total statistic (mean, max, min rate); once. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        tac.stop(n);
        brd.stop(n);
        off.stop(n);
        StatisticElement total = new StatisticElement();
        if (rateN > 0) {
            total.ListHR.nMeanHR = (int) Math.round((double) rateSum / rateN);
            total.ListHR.nMaxHR = rateMax;
            total.ListHR.nMinHR = rateMin;
        }
        for (DetectHandler h : handlers) h.onGetTotalStatistic(total);
    }

    /** The points of data (EcgBytesReader's encoding) with the mains notch applied, flags kept. */
    public static byte[] filter(byte[] data, short fs, short acF0, byte pace) {
        byte[] out = data.clone();
        IirFilter notch = newNotch(fs, acF0);
        for (int i = 0; notch != null && i + 1 < out.length; i += 2) {
            int word = ((out[i] & 0xff) << 8) | (out[i + 1] & 0xff);
            int w = EcgBytesReader.word(notch.filter(EcgBytesReader.sample(word)),
                    (word & EcgBytesReader.BAD_SIGNAL) != 0, (word & EcgBytesReader.PACE) != 0);
            out[i] = (byte) (w >> 8);
            out[i + 1] = (byte) w;
        }
        return out;
    }
}
