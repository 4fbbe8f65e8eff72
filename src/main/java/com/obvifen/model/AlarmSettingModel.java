package com.obvifen.model;

/**
 * 报警设置. cpt is the only alarm flag that may be absent (null-checked by its reader); the voice flags
 * may all be absent.
 */
public class AlarmSettingModel {
    public boolean asys;
    public boolean vfvta;
    public boolean tac;
    public boolean brd;
    public boolean vta;
    public boolean vbrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    public Boolean cpt;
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
    /** 报警声音 per alarm (<name>Voice); null counts as off */
    public Boolean asysVoice;
    public Boolean vfvtaVoice;
    public Boolean tacVoice;
    public Boolean brdVoice;
    public Boolean vtaVoice;
    public Boolean vbrdVoice;
    public Boolean nsvtVoice;
    public Boolean vrtVoice;
    public Boolean runVoice;
    public Boolean cptVoice;
    public Boolean mtiVoice;
    public Boolean bgmVoice;
    public Boolean tgmVoice;
    public Boolean vpbVoice;
    public Boolean iregVoice;
    public Boolean afVoice;
    public Boolean pasVoice;
    public Boolean misVoice;
    public Boolean pnsVoice;
    public Boolean pnpVoice;
    public Boolean pncVoice;
    public Boolean stealertVoice;
    public Boolean stdalertVoice;
    public int heartRateLimitMax;
    public int heartRateLimitMin;
}
