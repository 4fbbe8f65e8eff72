/*
 * Exercises the local database operations for ECG records, events, patches, record pieces and
 * statistics against Robolectric's SQLite, through the DbManager session. Each test first clears
 * the five tables, stores rows through the op classes, and detaches the DAO cache so that reads
 * come from the table. It then checks what the queries return.
 */
package com.obvifen.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local database through the real DbManager session on Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {

    /**
     * Rows left in the same database by an earlier test would otherwise change counts such as the
     * size of queryAll.
     */
    @Before
    public void emptyTables() {
        DaoSession session = DbManager.getDaoSession();
        session.getEcgRecordDao().deleteAll();
        session.getEcgEventDao().deleteAll();
        session.getDBFitPatchDao().deleteAll();
        session.getDBStatisticTotalDao().deleteAll();
        session.getDBRecordDao().deleteAll();
    }

    @Test
    public void ecgRecordKeepsAndUpdatesUploadPositionAndClosedFlag() {
        EcgRecord record = new EcgRecord();
        record.ecgId = "1201";
        EcgRecordOp.insertEcgRecord(record);

        // The callers' update: a new object carrying only ecgId, position and the closed flag.
        EcgRecord update = new EcgRecord();
        update.ecgId = "1201";
        update.position = 750L;
        update.isClose = true;
        // The update is matched to the stored row by ecgId; the checks below show the position and
        // the closed flag landing on that row.
        EcgRecordOp.updateEcgRecord(update);

        DbManager.getDaoSession().getEcgRecordDao().detachAll(); // read back from the table, not the cache
        // The lookup takes the id as a number, while ecgId was set as the text "1201"; the test
        // relies on the two matching.
        EcgRecord stored = EcgRecordOp.queryEcgRecord(1201);
        assertEquals(750L, stored.getPosition());
        assertTrue(stored.isClose);
        // Only one row exists, so the update changed the stored record instead of adding another.
        assertEquals(1, EcgRecordOp.queryAll().size());

        EcgRecordOp.deleteByRecordId(1201);
        // After the delete by record id, the lookup has nothing to return.
        assertNull(EcgRecordOp.queryEcgRecord(1201));
    }

    @Test
    public void physiologicalQueryReturnsTypesUpTo34InOffsetOrder() {
        // Four events of record 8 (types 35, 34, 1 and 40) and one of record 9 go in one call for
        // record 8. Because queryEvents(8) later finds four, the record-9 event is not counted
        // under 8.
        EcgEventOpe.insertEvents(Arrays.asList(event(8, 35, 100), event(8, 34, 300), event(8, 1, 200),
                event(8, 40, 50), event(9, 2, 10)), 8);

        List<EcgEvent> events = EcgEventOpe.queryPhysiologicalEvents(8);

        // Only types 1 and 34 are 34 or less; they come back ordered by initoffset, 200 before
        // 300, although they were inserted in the other order.
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getEventtype().shortValue());
        assertEquals(200, events.get(0).getInitoffset());
        assertEquals(34, events.get(1).getEventtype().shortValue());
        assertEquals(4, EcgEventOpe.queryEvents(8).size());
    }

    @Test
    public void aRecordsEventsStayWhenItsNewListCannotBeStored() {
        EcgEventOpe.insertEvents(Arrays.asList(event(8, 1, 200), event(8, 2, 400)), 8);
        // two entries with one id: the insert breaks the table's key
        EcgEvent first = event(8, 3, 100), second = event(8, 4, 300);
        first.id = 900L;
        second.id = 900L;
        try {
            EcgEventOpe.insertEvents(Arrays.asList(first, second), 8);
            fail("the insert should break the key");
        } catch (RuntimeException expected) {
        }

        DbManager.getDaoSession().getEcgEventDao().detachAll();
        List<EcgEvent> events = EcgEventOpe.queryEvents(8);
        // The two earlier events of record 8 survive the failed insert, still in offset order 200,
        // 400.
        assertEquals(2, events.size());
        assertEquals(200, events.get(0).getInitoffset());
        assertEquals(400, events.get(1).getInitoffset());
    }

    @Test
    public void recordPiecesAreFoundUploadedOrNotAsAsked() {
        RecordDaoOpe.insertData(RuntimeEnvironment.getApplication(), piece(41, 0, true));
        RecordDaoOpe.insertData(RuntimeEnvironment.getApplication(), piece(41, 250, false));

        DbManager.getDaoSession().getDBRecordDao().detachAll();
        // Two pieces of ecg 41 are stored: an uploaded one at offset 0 and an unsent one at 250.
        // Each flag value picks out exactly one of them.
        List<DBRecord> uploaded = RecordDaoOpe.queryForIsUpdated(RuntimeEnvironment.getApplication(), true);
        assertEquals(1, uploaded.size());
        assertEquals(0, uploaded.get(0).initOffset);
        List<DBRecord> unsent = RecordDaoOpe.queryForIsUpdated(RuntimeEnvironment.getApplication(), false);
        assertEquals(1, unsent.size());
        assertEquals(250, unsent.get(0).initOffset);
    }

    @Test
    public void fitpatchIsFoundByItsAddress() {
        FitpatchDaoOpe.insertData(RuntimeEnvironment.getApplication(), patch("C0:00:00:00:00:01", "SN-1"));
        FitpatchDaoOpe.insertData(RuntimeEnvironment.getApplication(), patch("C0:00:00:00:00:02", "SN-2"));

        DbManager.getDaoSession().getDBFitPatchDao().detachAll();
        DBFitPatch found = FitpatchDaoOpe.queryByMac("C0:00:00:00:00:02");
        // The second address returns its own row, with the serial number, firmware text and filter
        // strength read back as stored; an unknown address returns null.
        assertEquals("SN-2", found.serialNumber);
        assertEquals("V2.1", found.getFirmwareVersion());
        assertEquals((byte) 1, found.ecgFilterStrength);
        assertNull(FitpatchDaoOpe.queryByMac("C0:00:00:00:00:03"));
    }

    @Test
    public void statisticsAreFoundByRecordId() {
        StatisticTotalOpe.insertData(statistic(31, "{\"hr\":72}", "[A, B]"));
        StatisticTotalOpe.insertData(statistic(32, "{\"hr\":90}", "[]"));

        DbManager.getDaoSession().getDBStatisticTotalDao().detachAll();
        // Only record 31 matches, so record 32's row is left out, and the JSON and abnormal texts
        // come back unchanged.
        List<DBStatisticTotal> list = StatisticTotalOpe.queryForRecordId(31);
        assertEquals(1, list.size());
        assertEquals("{\"hr\":72}", list.get(0).getTotalStatistic());
        assertEquals("[A, B]", list.get(0).getAbnormal());
        assertEquals(31, list.get(0).recordId);
    }

    private static EcgEvent event(long recordId, int type, int initoffset) {
        EcgEvent event = new EcgEvent();
        event.setRecordid(recordId);
        event.setEventtype((short) type);
        event.setInitoffset(initoffset);
        // Each event ends 1000 after its start, for example 200 to 1200.
        event.setTermoffset(initoffset + 1000);
        return event;
    }

    private static DBRecord piece(long ecgId, long initOffset, boolean uploaded) {
        DBRecord piece = new DBRecord();
        piece.ecgId = ecgId;
        piece.initOffset = initOffset;
        piece.uploaded = uploaded;
        piece.userId = 7;
        return piece;
    }

    /**
     * A patch row at the given address and serial number, with firmware "V2.1" and filter strength
     * 1.
     */
    private static DBFitPatch patch(String address, String serialNumber) {
        DBFitPatch patch = new DBFitPatch();
        patch.setDeviceAdress(address);
        patch.setSerialNumber(serialNumber);
        patch.setFirmwareVersion("V2.1");
        patch.setEcgFilterStrength((byte) 1);
        return patch;
    }

    /**
     * A statistics row of user 7 whose report text is "report " followed by the record id, for
     * example "report 31".
     */
    private static DBStatisticTotal statistic(long recordId, String json, String abnormal) {
        DBStatisticTotal total = new DBStatisticTotal();
        total.setRecordId(recordId);
        total.setUserId(7);
        total.setTotalStatistic(json);
        total.setReportContent("report " + recordId);
        total.setAbnormal(abnormal);
        return total;
    }
}
