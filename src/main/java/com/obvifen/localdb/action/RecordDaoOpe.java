/*
 * Stores DBRecord rows, each tied to an ECG record by ecgId and placed within it by initOffset,
 * with a userId and an uploaded flag. insertData for one row first deletes an earlier row at the
 * same ecgId and initOffset, so that pair stays unique on that path; the list insert and saveData
 * skip the check. Queries select by record, record and offset, user, or upload state.
 * queryEcgIdGroup collapses the table to one row per ecgId.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.util.Log;

import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.model.DBRecord;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class RecordDaoOpe {

    public static final String DB_NAME = "record.db";

    public static void insertData(Context context, DBRecord record) {
        // 先删除已经存在的数据
        List<DBRecord> recordList = queryForRecordId(context, record.ecgId, record.initOffset);
        // Only the first match is deleted, so if two rows already share the pair, one remains
        // beside the new row. The delete and the insert are separate statements, not one
        // transaction.
        if(recordList.size() > 0){
            deleteData(context, recordList.get(0));
        }

        DbManager.getDaoSession().getDBRecordDao().insert(record);
    }

    public static void insertData(Context context, List<DBRecord> recordList) {
        if (recordList == null || recordList.size() <= 0) {
            return;
        }

        // The whole list is inserted in one transaction, with no check for rows already at the
        // same ecgId and initOffset.
        DbManager.getDaoSession().getDBRecordDao().insertInTx(recordList);
    }

    public static void saveData(Context context, DBRecord record) {
        // save inserts when the key is null and otherwise updates the row with that key.
        DbManager.getDaoSession().getDBRecordDao().save(record);
    }

    public static void deleteData(Context context, DBRecord record) {
        DbManager.getDaoSession().getDBRecordDao().delete(record);
    }

    public static void deleteByKeyData(Context context, long key) {
        DbManager.getDaoSession().getDBRecordDao().deleteByKey(key);
    }

    public static void deleteByRecordId(Context context, long ecgRecordId){
        DBRecordDao dao = DbManager.getDaoSession().getDBRecordDao();
        QueryBuilder<DBRecord> queryBuilder = dao.queryBuilder();
        List<DBRecord> list = queryBuilder.where(DBRecordDao.Properties.EcgId.eq(ecgRecordId)).list();
        // All rows of the record go in one transaction; when none match, nothing is deleted.
        dao.deleteInTx(list);
        Log.d("RecordDaoOpe","删除补全数据 " + ecgRecordId);
    }

    public static void deleteByRecordIdAndInitOffset(Context context, long ecgRecordId, int initOffset){
        DBRecordDao dao = DbManager.getDaoSession().getDBRecordDao();
        QueryBuilder<DBRecord> queryBuilder = dao.queryBuilder();
        List<DBRecord> list = queryBuilder.where(DBRecordDao.Properties.EcgId.eq(ecgRecordId),
                DBRecordDao.Properties.InitOffset.eq(initOffset)).list();
        // Removes every row at the pair, unlike insertData, which removes only the first.
        dao.deleteInTx(list);
    }

    public static void deleteAllData(Context context) {
        DbManager.getDaoSession().getDBRecordDao().deleteAll();
    }

    public static void updateData(Context context, DBRecord record) {
        DbManager.getDaoSession().getDBRecordDao().update(record);
    }

    public static List<DBRecord> queryAll() {
        QueryBuilder<DBRecord> builder = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
        return builder.build().list();
    }

    public static List<DBRecord> queryEcgIdGroup() {
        QueryBuilder<DBRecord> builder = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
        // group by EcgId, 去除ecgId重复数据
        String groupByEcgId = "1 GROUP BY " + DBRecordDao.Properties.EcgId.columnName;
        builder.where(new WhereCondition.StringCondition(groupByEcgId));
        return builder.build().list();
    }

    public static List<DBRecord> queryForRecordId(Context context, long recordId, long initOffset) {
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId),
                DBRecordDao.Properties.InitOffset.eq(initOffset)).list();
    }

    public static List<DBRecord> queryForRecordId(Context context, long recordId) {
        QueryBuilder<DBRecord> queryBuilder = DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId));
        // Sorted by initOffset ascending, so a record's rows come back in offset order.
        return queryBuilder.orderAsc(DBRecordDao.Properties.InitOffset).list();
    }

    public static List<DBRecord> queryForIsUpdated(Context context, long recordId, boolean isUpdated) {
        // Both the record id and the upload flag must match.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId), DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    /**
     * 查询指定用户下的已上传或未上传的文件
     * @param context 上下文
     * @param isUpdated true:查询已经上传的数据 false:查询未上传的数据
     */
    public static List<DBRecord> queryForIsUpdated(Context context, boolean isUpdated, long userId) {
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.UserId.eq(userId), DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    public static List<DBRecord> queryForIsUpdated(Context context, boolean isUpdated) {
        // Filters on the upload flag alone, across all users and records.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    public static List<DBRecord> queryForPackIndex(Context context, long recordId, int packIndex) {
        // packIndex is matched against the InitOffset column, so this returns the same rows as the
        // three-argument queryForRecordId given that value.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId), DBRecordDao.Properties.InitOffset.eq(packIndex)).list();
    }

    public static List<DBRecord> queryForUserId(Context context, long userId) {
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.UserId.eq(userId)).list();
    }

    public static List<DBRecord> queryBetween(Context context, long start, long end) {
        // Both bounds are inclusive, as in SQL between.
        QueryBuilder<DBRecord> builder = DbManager.getDaoSession().getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.Id.between(start, end));
        return builder.list();
    }
}
