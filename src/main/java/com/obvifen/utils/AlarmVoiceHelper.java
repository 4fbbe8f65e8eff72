package com.obvifen.utils;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.ui.component.BaseApplication;

/**
 * Whether the alarm at an index of the alarm-flag list plays its sound. The list has the layout
 * MainActivity.requestAlarmSetting builds: 23 alarms for VIP users, 7 otherwise.
 */
public class AlarmVoiceHelper {

    /**
     * @return false for no model, an index outside the list, or a voice flag that is off or absent
     */
    public static boolean isVoiceEnabled(AlarmSettingModel m, int index) {
        if (m == null || index < 0) {
            return false;
        }
        Boolean[] voices = PrefStore.isVip(BaseApplication.getInstance())
                ? new Boolean[]{m.asysVoice, m.vfvtaVoice, m.tacVoice, m.brdVoice, m.vtaVoice, m.vbrdVoice,
                m.nsvtVoice, m.vrtVoice, m.runVoice, m.cptVoice, m.mtiVoice, m.bgmVoice, m.tgmVoice,
                m.vpbVoice, m.iregVoice, m.afVoice, m.pasVoice, m.misVoice, m.pnsVoice, m.pnpVoice,
                m.pncVoice, m.stealertVoice, m.stdalertVoice}
                : new Boolean[]{m.tacVoice, m.brdVoice, m.iregVoice, m.afVoice, m.vpbVoice, m.pasVoice,
                m.misVoice};
        return index < voices.length && Boolean.TRUE.equals(voices[index]);
    }
}
