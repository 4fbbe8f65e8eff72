package com.lien.ecg;

/**
 * Stand-in for the Lien ECG library's point (see Ecg): one sample per channel (signed,
 * 4.8828 uV a step, 0 = baseline), its signal-quality flag per channel (1 = bad: lead off or
 * noise) and whether a pacemaker pulse was marked.
 */
public class OutPointsInfo {
    public short[] ecgPoint;
    public byte[] pnSQA;
    public boolean nIsPACE;

    OutPointsInfo(short[] ecgPoint, byte[] pnSQA, boolean nIsPACE) {
        this.ecgPoint = ecgPoint;
        this.pnSQA = pnSQA;
        this.nIsPACE = nIsPACE;
    }
}
