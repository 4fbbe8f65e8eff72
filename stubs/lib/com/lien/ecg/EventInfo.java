package com.lien.ecg;

/**
 * Stand-in for the Lien ECG library's event (see Ecg): its type (23 tachycardia, 24 bradycardia,
 * 48 lead-off) and its begin and end in ms from the start of the analysed samples.
 */
public class EventInfo {
    public int eventType, initOffset, termOffset;

    EventInfo(int eventType, int initOffset, int termOffset) {
        this.eventType = eventType;
        this.initOffset = initOffset;
        this.termOffset = termOffset;
    }
}
