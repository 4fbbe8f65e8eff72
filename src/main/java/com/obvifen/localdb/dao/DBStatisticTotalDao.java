/*
 * Maps DBStatisticTotal entities to the DBSTATISTIC_TOTAL table for greenDAO. The five numeric
 * fields are primitives in NOT NULL columns, and the three text fields are nullable TEXT.
 * bindValues binds property n at index n + 1, skipping null strings, and readEntity reads property
 * n from column offset + n, turning SQL NULL into a null string. The _id key comes from
 * AUTOINCREMENT when the entity's id is null, and updateKeyAfterInsert copies it back into the
 * entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBSTATISTIC_TOTAL" (written by hand in the form greenDAO's generator gives).
 */
public class DBStatisticTotalDao extends AbstractDao<DBStatisticTotal, Long> {

    public static final String TABLENAME = "DBSTATISTIC_TOTAL";

    /** Properties of entity DBStatisticTotal. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        /**
         * Ordinals give the column positions that bindValues and readEntity rely on; reordering
         * them would shift every column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property RecordId = new Property(2, long.class, "recordId", false, "RECORD_ID");
        public final static Property StartTime = new Property(3, long.class, "startTime", false, "START_TIME");
        public final static Property TotalTime = new Property(4, long.class, "totalTime", false, "TOTAL_TIME");
        /**
         * An int field stored in an INTEGER column and read back with getInt.
         */
        public final static Property WorkModel = new Property(5, int.class, "workModel", false, "WORK_MODEL");
        /**
         * The three text properties map to nullable TEXT columns, the only nullable columns apart
         * from _id.
         */
        public final static Property TotalStatistic = new Property(6, String.class, "totalStatistic", false, "TOTAL_STATISTIC");
        public final static Property ReportContent = new Property(7, String.class, "reportContent", false, "REPORT_CONTENT");
        public final static Property Abnormal = new Property(8, String.class, "abnormal", false, "ABNORMAL");
    }

    public DBStatisticTotalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order in this DDL matches the property ordinals one to one.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_TOTAL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"USER_ID\" INTEGER NOT NULL ," +
                "\"RECORD_ID\" INTEGER NOT NULL ," +
                "\"START_TIME\" INTEGER NOT NULL ," +
                "\"TOTAL_TIME\" INTEGER NOT NULL ," +
                "\"WORK_MODEL\" INTEGER NOT NULL ," +
                "\"TOTAL_STATISTIC\" TEXT," +
                "\"REPORT_CONTENT\" TEXT," +
                "\"ABNORMAL\" TEXT );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_TOTAL\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticTotal entity) {
        // Clearing the bindings first means the null strings skipped below are stored as NULL, not
        // as values from an earlier entity.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // The numeric fields are always bound, so these columns never receive NULL.
        stmt.bindLong(2, entity.userId);
        stmt.bindLong(3, entity.recordId);
        stmt.bindLong(4, entity.startTime);
        stmt.bindLong(5, entity.totalTime);
        stmt.bindLong(6, entity.workModel);
        // An empty string is still bound and stored as empty text; only null is left as NULL.
        if (entity.totalStatistic != null) {
            stmt.bindString(7, entity.totalStatistic);
        }
        if (entity.reportContent != null) {
            stmt.bindString(8, entity.reportContent);
        }
        if (entity.abnormal != null) {
            stmt.bindString(9, entity.abnormal);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticTotal entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key column at offset, giving null when the row has no id.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBStatisticTotal readEntity(Cursor cursor, int offset) {
        DBStatisticTotal entity = new DBStatisticTotal();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBStatisticTotal entity, int offset) {
        // Reads in the same order as the binding; a NULL text column comes back as a null field.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.userId = cursor.getLong(offset + 1);
        entity.recordId = cursor.getLong(offset + 2);
        entity.startTime = cursor.getLong(offset + 3);
        entity.totalTime = cursor.getLong(offset + 4);
        entity.workModel = cursor.getInt(offset + 5);
        entity.totalStatistic = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.reportContent = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.abnormal = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBStatisticTotal entity, long rowId) {
        // Stores the generated row id in the entity, so later updates and deletes can find it.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBStatisticTotal entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(DBStatisticTotal entity) {
        // True once the entity has been inserted or loaded with an id.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows updates to existing rows.
        return true;
    }
}
