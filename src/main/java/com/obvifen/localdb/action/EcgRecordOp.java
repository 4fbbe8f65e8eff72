/*
 * Keeps ECG record rows found by their ecgId field, which is separate from the table's own primary
 * key id. Lookups, deletes and updates all select by ecgId, and updateEcgRecord bridges the two
 * keys by copying the stored id onto the caller's object before writing.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.model.EcgRecord;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class EcgRecordOp {

    private static EcgRecord record=null;

    public static void insertEcgRecord(EcgRecord ecgRecord){
        EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
        dao.insert(ecgRecord);
    }

    public static void updateEcgRecord(EcgRecord ecgRecord){
        // The incoming object may lack an id, so the stored row's id is copied over to make update
        // hit that row. If no row has this ecgId, nothing is written.
        EcgRecord dbEcgRecord = queryEcgRecord(Long.valueOf(ecgRecord.ecgId));
        if(dbEcgRecord != null) {
            Log.d("EcgRecordOp", ecgRecord.ecgId + " update id " + dbEcgRecord.id + ",pos " + ecgRecord.position);
            ecgRecord.id = dbEcgRecord.id;
            EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
            dao.update(ecgRecord);
        }
    }

    public static void deleteByRecordId(long ecgRecordId){
        EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> queryBuilder = dao.queryBuilder();
        List<EcgRecord> list = queryBuilder.where(EcgRecordDao.Properties.EcgId.eq(ecgRecordId)).list();
        // Every row sharing the ecgId goes in one transaction; an empty list deletes nothing.
        dao.deleteInTx(list);
        Log.d("EcgRecordOp","删除数据 " + ecgRecordId);
    }

    public static List<EcgRecord> queryAll() {
        EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
        return dao.queryBuilder().build().list();
    }

    public static List<EcgRecord> queryForRecordId(long ecgRecordId) {
        EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> builder = dao.queryBuilder().where(EcgRecordDao.Properties.EcgId.eq(ecgRecordId));
        return builder.list();
    }

    public static EcgRecord queryEcgRecord(long ecgId){
        EcgRecordDao dao = DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> queryBuilder = dao.queryBuilder();
        queryBuilder.where(EcgRecordDao.Properties.EcgId.eq(ecgId));
        // unique returns null when no row matches and throws when more than one row has the ecgId.
        return queryBuilder.unique();
    }
}
