/*
 * Reads and writes DBStatisticTotal rows, each tagged with a recordId and a userId, through the
 * shared DAO session. Single and batch inserts, deletes by key or by record, and queries by
 * record, user or primary-key range all go straight to the DAO. Nothing here checks for an
 * existing row before inserting, so repeated inserts for one record add more rows.
 */
package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.model.DBStatisticTotal;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class StatisticTotalOpe {
    // 插入数据
    public static void insertData(DBStatisticTotal record) {
        DbManager.getDaoSession().getDBStatisticTotalDao().insert(record);
    }

    public static void insertData(List<DBStatisticTotal> records) {
        // A null or empty list returns without a DAO call; a non-empty list is inserted in one
        // transaction.
        if(records == null || records.size() <= 0){
            return;
        }

        DbManager.getDaoSession().getDBStatisticTotalDao().insertInTx(records);
    }

    public static void saveData(DBStatisticTotal record) {
        // save inserts when the key is null and otherwise updates the row with that key.
        DbManager.getDaoSession().getDBStatisticTotalDao().save(record);
    }

    public static void deleteData(DBStatisticTotal record) {
        DbManager.getDaoSession().getDBStatisticTotalDao().delete(record);
    }

    public static void deleteByKeyData(long key) {
        DbManager.getDaoSession().getDBStatisticTotalDao().deleteByKey(key);
    }

    public static void deleteByRecordId(long recordId) {
        DBStatisticTotalDao dao = DbManager.getDaoSession().getDBStatisticTotalDao();
        QueryBuilder<DBStatisticTotal> queryBuilder = dao.queryBuilder();
        List<DBStatisticTotal> list = queryBuilder.where(DBStatisticTotalDao.Properties.RecordId.eq(recordId)).list();
        // All rows of the record are removed in one transaction; when none match, nothing is
        // deleted.
        dao.deleteInTx(list);
    }

    public static void deleteAllData() {
        DbManager.getDaoSession().getDBStatisticTotalDao().deleteAll();
    }

    public static void updateData(DBStatisticTotal records) {
        // update matches by primary key, so the object must already carry its id.
        DbManager.getDaoSession().getDBStatisticTotalDao().update(records);
    }

    public static List<DBStatisticTotal> queryAll() {
        QueryBuilder<DBStatisticTotal> builder = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
        // Returns every row, with no order set.
        return builder.build() != null ? builder.build().list() : null;
    }

    public static List<DBStatisticTotal> queryForRecordId(long recordId) {
        return DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder().where(DBStatisticTotalDao.Properties.RecordId.eq(recordId)).list();
    }

    public static List<DBStatisticTotal> queryForUserId(long userId) {
        return DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder().where(DBStatisticTotalDao.Properties.UserId.eq(userId)).list();
    }

    public static List<DBStatisticTotal> queryBetween(long start, long end) {
        // Both bounds are inclusive, so start 10 and end 12 returns ids 10, 11 and 12.
        QueryBuilder<DBStatisticTotal> builder = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder().where(DBStatisticTotalDao.Properties.Id.between(start, end));
        return builder.list();
    }
}
