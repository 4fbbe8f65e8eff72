/*
 * Stores the events that belong to one ECG record in the EcgEvent table through the shared DAO
 * session. insertEventList turns incoming EcgRecordEvent objects into EcgEvent rows stamped with
 * the local record id and hands them to insertEvents, which swaps every earlier row of that record
 * for the new set. Readers fetch a record's events in ascending start offset, either all of them
 * or only those with event type 34 or below. Single rows can also be inserted, updated or deleted
 * on their own.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgEventDao;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgRecordEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class EcgEventOpe {

    static String TAG = "EcgEventOpe";

    public static void insertEvent(EcgEvent ecgEvent) {
        try {
            // insert returns the new row id, which is logged with the start offset.
            long insertResult = DbManager.getDaoSession().getEcgEventDao().insert(ecgEvent);
            Log.d(TAG, "Insert event " + ecgEvent.getInitoffset() + " result " + " " + insertResult);
        } catch (Exception ex) {
            // Any exception is logged and swallowed here, so the caller is not told that the row
            // was not written.
            Log.e(TAG, "Insert event error " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * 插入事件
     */
    public static void insertEventList(List<EcgRecordEvent> ecgEventList, long dbRecordId) {
        try {
            // Copies each source field across, but recordid comes from the argument rather than
            // the source event, so every row lands under dbRecordId. An empty input list still
            // reaches insertEvents and clears the record's old rows.
            List<EcgEvent> otherEcgEventList = new ArrayList();
            for (EcgRecordEvent event : ecgEventList) {
                EcgEvent ecgEvent = new EcgEvent();
                ecgEvent.setRecordid(dbRecordId);
                ecgEvent.setInitoffset(event.getInitoffset());
                ecgEvent.setTermoffset(event.getTermoffset());
                ecgEvent.setEditflag(event.getEditflag());
                ecgEvent.setEventtype(event.getEventtype());
                ecgEvent.setAvgheartrate(event.getAvgheartrate());
                ecgEvent.setChanneltype(event.getChanneltype());
                ecgEvent.setComment(event.getComment());
                ecgEvent.setCount(event.getCount());
                ecgEvent.setDoctorid(event.getDoctorid());
                ecgEvent.setReservedbyte(event.getReservedbyte());
                ecgEvent.setStslope(event.getStslope());
                ecgEvent.setValue(event.getValue());
                otherEcgEventList.add(ecgEvent);
            }

            insertEvents(otherEcgEventList, dbRecordId);
        } catch (Exception ex) {
            // Failures from the copy or from the transaction are logged and swallowed, so the
            // caller cannot tell whether the old rows were replaced.
            Log.e(TAG, "Insert event error " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * 插入事件
     */
    public static void insertEvents(final List<EcgEvent> ecgEventList, final long recordId) {
        // The caller must set recordid on each entry; this method does not. The deletes and the
        // batch insert run in one transaction, so the deletes are rolled back if the insert throws.
        DbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                QueryBuilder<EcgEvent> queryBuilder = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
                List<EcgEvent> list = queryBuilder.where(EcgEventDao.Properties.Recordid.eq(recordId)).list();
                for (EcgEvent ecgEvent : list) {
                    // Rows are deleted one at a time by their primary key; a record with no stored
                    // events skips straight to the insert.
                    DbManager.getDaoSession().getEcgEventDao().delete(ecgEvent);
                }

                DbManager.getDaoSession().getEcgEventDao().insertInTx(ecgEventList);
            }
        });
    }

    /**
     * 查询事件
     */
    public static List<EcgEvent> queryEvents(long recordId) {
        QueryBuilder<EcgEvent> queryBuilder = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
        // Ascending initoffset, so the list comes back in offset order within the record.
        queryBuilder.where(EcgEventDao.Properties.Recordid.eq(recordId)).orderAsc(EcgEventDao.Properties.Initoffset);

        return queryBuilder.list();
    }

    /**
     * 查询生理事件
     */
    public static List<EcgEvent> queryPhysiologicalEvents(long recordId) {
        QueryBuilder<EcgEvent> queryBuilder = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
        // Both conditions must hold, and type 34 itself is included.
        queryBuilder.where(EcgEventDao.Properties.Recordid.eq(recordId),
                EcgEventDao.Properties.Eventtype.le(34)).orderAsc(EcgEventDao.Properties.Initoffset);

        return queryBuilder.list();
    }

    /**
     * 更新事件
     * */
    public static void updateEvent(EcgEvent ecgEvent){
        // update matches the row by primary key, so the object must come from the database or
        // already carry its id.
        DbManager.getDaoSession().getEcgEventDao().update(ecgEvent);
    }

    /**
     * 删除事件
     * */
    public static void delEvent(EcgEvent ecgEvent){
        DbManager.getDaoSession().getEcgEventDao().delete(ecgEvent);
    }
}
