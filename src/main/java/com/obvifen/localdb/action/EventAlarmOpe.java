/*
 * Keeps the alarm sound switches as one EventAlarm row with 23 boolean flags. initEventAlarmDB
 * writes a row with every flag off, insertEventAlarm replaces whatever row is stored, and
 * isSoundOpen reads that row and picks a flag by index. The index table depends on the VIP status
 * read from PrefStore: VIP users index all 23 flags, other users a seven-flag subset. As a result
 * the same index can name different flags for the two groups.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.model.EventAlarm;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import org.greenrobot.greendao.query.QueryBuilder;

public class EventAlarmOpe {
    public  static String TAG = EventAlarmOpe.class.getSimpleName();

    /**
     * Goes through insertEventAlarm, so calling it after setup also overwrites any stored settings
     * with all flags off.
     */
    public static void initEventAlarmDB() {
        EventAlarm eventAlarm = new EventAlarm();
        eventAlarm.asys = false;
        eventAlarm.vfvta = false;
        eventAlarm.tac = false;
        eventAlarm.brd = false;
        eventAlarm.vta = false;
        eventAlarm.vbrd = false;
        eventAlarm.nsvt = false;
        eventAlarm.vrt = false;
        eventAlarm.run = false;
        eventAlarm.cpt = false;
        eventAlarm.mti = false;
        eventAlarm.bgm = false;
        eventAlarm.tgm = false;
        eventAlarm.vpb = false;
        eventAlarm.ireg = false;
        eventAlarm.af = false;
        eventAlarm.pas = false;
        eventAlarm.mis = false;
        eventAlarm.pns = false;
        eventAlarm.pnp = false;
        eventAlarm.pnc = false;
        eventAlarm.stealert = false;
        eventAlarm.stdalert = false;
        insertEventAlarm(eventAlarm);

        Log.i(TAG, "Init data " + eventAlarm.toString());
    }

    // 插入数据
    public static void insertEventAlarm(EventAlarm eventAlarm) {
        Log.i(TAG, "Insert data " + eventAlarm.toString());
        DbManager.getDaoSession().getEventAlarmDao().deleteAll();// 先删除全部，再插入
        // Clearing first keeps the table at one row whatever primary key the new object carries.
        // queryEventAlarm relies on this, because unique throws when more than one row is found.
        DbManager.getDaoSession().getEventAlarmDao().insertOrReplace(eventAlarm);
    }

    // 查询数据
    public static EventAlarm queryEventAlarm() {
        QueryBuilder<EventAlarm> builder;
        builder = DbManager.getDaoSession().getEventAlarmDao().queryBuilder();
        // Returns null when the table is empty.
        return builder.build().unique();
    }

    /**
     * Expects a row to exist, as written by initEventAlarmDB or insertEventAlarm, because its
     * flags are read without a null check. Any index outside the active table gives false.
     */
    public static boolean isSoundOpen(int index) {
        EventAlarm eventAlarm = queryEventAlarm();

        boolean result;
        if (PrefStore.isVip(BaseApplication.getInstance())) {
            // VIP order: indices 0 to 22 follow the field order used in initEventAlarmDB, so index
            // 2 reads tac.
            switch (index) {
                case 0:
                    result = eventAlarm.asys;
                    break;
                case 1:
                    result = eventAlarm.vfvta;
                    break;
                case 2:
                    result = eventAlarm.tac;
                    break;
                case 3:
                    result = eventAlarm.brd;
                    break;
                case 4:
                    result = eventAlarm.vta;
                    break;
                case 5:
                    result = eventAlarm.vbrd;
                    break;
                case 6:
                    result = eventAlarm.nsvt;
                    break;
                case 7:
                    result = eventAlarm.vrt;
                    break;
                case 8:
                    result = eventAlarm.run;
                    break;
                case 9:
                    result = eventAlarm.cpt;
                    break;
                case 10:
                    result = eventAlarm.mti;
                    break;
                case 11:
                    result = eventAlarm.bgm;
                    break;
                case 12:
                    result = eventAlarm.tgm;
                    break;
                case 13:
                    result = eventAlarm.vpb;
                    break;
                case 14:
                    result = eventAlarm.ireg;
                    break;
                case 15:
                    result = eventAlarm.af;
                    break;
                case 16:
                    result = eventAlarm.pas;
                    break;
                case 17:
                    result = eventAlarm.mis;
                    break;
                case 18:
                    result = eventAlarm.pns;
                    break;
                case 19:
                    result = eventAlarm.pnp;
                    break;
                case 20:
                    result = eventAlarm.pnc;
                    break;
                case 21:
                    result = eventAlarm.stealert;
                    break;
                case 22:
                    result = eventAlarm.stdalert;
                    break;
                default:
                    result = false;
            }
        }else{
            // Non-VIP order: 0 is tac, 1 brd, 2 vpb, 3 ireg, 4 af, 5 pas, 6 mis. Index 2 therefore
            // reads vpb here but tac for a VIP user, and indices 7 and up give false.
            switch (index) {
                case 0:
                    result = eventAlarm.tac;
                    break;
                case 1:
                    result = eventAlarm.brd;
                    break;
                case 2:
                    result = eventAlarm.vpb;
                    break;
                case 3:
                    result = eventAlarm.ireg;
                    break;
                case 4:
                    result = eventAlarm.af;
                    break;
                case 5:
                    result = eventAlarm.pas;
                    break;
                case 6:
                    result = eventAlarm.mis;
                    break;
                default:
                    result = false;
            }
        }

        return result;
    }
}
