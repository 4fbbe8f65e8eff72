package com.lien.ecg;

/**
 * Stand-in for the settings of the Lien ECG analysis library (com.lien.ecg, served by no
 * registry): only the fields the app sets. The stand-in (see Ecg) evaluates TH_TAC and TH_BRD.
 */
public class EcgParameters {
    /** Arrhythmia classes to look for (1 = on). */
    public static class StrArrhythmiaEnable {
        public int bAF, bST, bPACE, bAsys, bSinus, bVentricular, bSupraVentricular, bAll;
    }

    public static class StrSinusEventSetting {
        public StrTH_TAC TH_TAC;
        public StrTH_BRD TH_BRD;
        public StrTH_IREG TH_IREG;
        public short nFs;
    }

    /** Tachycardia: heart rate above nMinHR for nMinNum beats in a row. */
    public static class StrTH_TAC {
        public short nMinHR, nMinNum;
    }

    /** Bradycardia: heart rate below nMaxHR for nMinNum beats in a row. */
    public static class StrTH_BRD {
        public short nMaxHR, nMinNum;
    }

    /** Sinus irregularity (RR change of nMinDRR ms, nMinNum times). */
    public static class StrTH_IREG {
        public short nMinDRR, nMinNum;
    }

    /** ST measuring points; the app passes null. */
    public static class StrEJSTpos {
    }
}
