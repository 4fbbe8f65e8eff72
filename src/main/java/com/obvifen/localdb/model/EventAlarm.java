/*
 * Plain data holder for one alarm-switch row, which EventAlarmDao stores in EVENT_ALARM with each
 * boolean as a 1 or 0 INTEGER column. The field order here is the column order the DAO uses.
 * toString prints every field, including a null id.
 */
package com.obvifen.localdb.model;

/**
 * 报警声音开关 (one settings row): one switch per alarm event, in the order of the VIP list.
 */
public class EventAlarm {
    /**
     * Stays null until the DAO's first insert writes back the row id SQLite assigns.
     */
    public Long id;
    public boolean asys;
    public boolean vfvta;
    public boolean tac;
    public boolean brd;
    public boolean vta;
    public boolean vbrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    public boolean cpt;
    public boolean mti;
    public boolean bgm;
    public boolean tgm;
    public boolean vpb;
    public boolean ireg;
    public boolean af;
    public boolean pas;
    public boolean mis;
    public boolean pns;
    public boolean pnp;
    public boolean pnc;
    public boolean stealert;
    public boolean stdalert;

    @Override
    public String toString() {
        return "EventAlarm{id=" + id + ", asys=" + asys + ", vfvta=" + vfvta + ", tac=" + tac + ", brd=" + brd
                + ", vta=" + vta + ", vbrd=" + vbrd + ", nsvt=" + nsvt + ", vrt=" + vrt + ", run=" + run
                + ", cpt=" + cpt + ", mti=" + mti + ", bgm=" + bgm + ", tgm=" + tgm + ", vpb=" + vpb
                + ", ireg=" + ireg + ", af=" + af + ", pas=" + pas + ", mis=" + mis + ", pns=" + pns
                + ", pnp=" + pnp + ", pnc=" + pnc + ", stealert=" + stealert + ", stdalert=" + stdalert + "}";
    }
}
