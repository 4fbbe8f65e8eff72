/*
 * Saves device records looked up by their deviceAdress text, keeping one row per address on the
 * single-record insert path. insertData for one record replaces every row with the same address
 * inside one transaction. The list variant, saveData and the delete methods write straight through
 * the DAO without that check. queryByMac returns the first row for an address or null, and
 * updateData uses it to carry the stored primary key onto the caller's object.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.model.DBFitPatch;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class FitpatchDaoOpe {

    private static final String DB_NAME = "fitpatch.db";

    public static void insertData(final Context context, final DBFitPatch fitPatch) {
        // One transaction, so that a reader on another thread never finds the address without a row.
        DbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // 根据mac删除所有旧数据

                List<DBFitPatch> list = queryForMac(context, fitPatch.deviceAdress);
                // Every row with the address is removed, so duplicates written by the other insert
                // paths are cleared as well.
                if(list.size() > 0){
                    for(DBFitPatch dbFitPatch : list){
                        DbManager.getDaoSession().getDBFitPatchDao().delete(dbFitPatch);
                    }
                }

                // 插入新的数据
                DbManager.getDaoSession().getDBFitPatchDao().insert(fitPatch);
            }
        });
    }

    public static void insertData(Context context, List<DBFitPatch> fitPatchs) {
        // A null or empty list returns without touching the database; otherwise all rows go in one
        // transaction.
        if (fitPatchs == null || fitPatchs.size() <= 0) {
            return;
        }
        DbManager.getDaoSession().getDBFitPatchDao().insertInTx(fitPatchs);
    }

    public static void saveData(Context context, DBFitPatch record) {
        // insertOrReplace matches on primary key, not on address, so a record with a new id but a
        // known address adds a second row for that address.
        DbManager.getDaoSession().getDBFitPatchDao().insertOrReplace(record);
    }

    public static void deleteData(Context context, DBFitPatch record) {
        DbManager.getDaoSession().getDBFitPatchDao().delete(record);
    }

    public static void deleteData(Context context, List<DBFitPatch> records) {
        DbManager.getDaoSession().getDBFitPatchDao().deleteInTx(records);
    }

    public static void deleteByKeyData(Context context, long key) {
        DbManager.getDaoSession().getDBFitPatchDao().deleteByKey(key);
    }

    public static void deleteAllData(Context context) {
        DbManager.getDaoSession().getDBFitPatchDao().deleteAll();
    }

    public static void updateData(DBFitPatch fitPatch) {
        // A row with this address must already exist, because queryByMac gives null for an empty
        // address or no match and its id is read directly. Copying that id makes update target the
        // stored row.
        DBFitPatch fitPatchTmp = queryByMac(fitPatch.deviceAdress);
        fitPatch.id = fitPatchTmp.id;
        DbManager.getDaoSession().getDBFitPatchDao().update(fitPatch);
    }

    public static List<DBFitPatch> queryAll(Context context) {
        QueryBuilder<DBFitPatch> builder = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder();
        return builder.build().list();
    }

    public static List<DBFitPatch> queryForMac(Context context, String mac) {
        return DbManager.getDaoSession().getDBFitPatchDao().queryBuilder().where(DBFitPatchDao.Properties.DeviceAdress.eq(mac)).list();
    }

    public static DBFitPatch queryByMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            Log.e("FitPatchDB","Can not query by empty value");
            return null;
        }
        List<DBFitPatch> list = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder().where(DBFitPatchDao.Properties.DeviceAdress.eq(mac)).list();
        if(list == null || list.size() == 0) {
            return null;
        } else{
            // With duplicate addresses the first row returned wins; the query sets no order.
            return list.get(0);
        }
    }

    public static List<DBFitPatch> queryBetween(Context context, long start, long end) {
        // between includes both ends, so start 3 and end 5 returns ids 3, 4 and 5.
        QueryBuilder<DBFitPatch> builder = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder().where(DBFitPatchDao.Properties.Id.between(start, end));
        return builder.list();
    }
}
