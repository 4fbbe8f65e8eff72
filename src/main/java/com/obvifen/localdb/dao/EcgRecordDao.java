/*
 * Maps EcgRecord objects to the ECG_RECORD table for greenDAO's AbstractDao, using the same
 * column-position contract as the other DAOs here: Properties ordinal n, createTable column n,
 * bind index n + 1 and cursor offset + n refer to one field. Only id and ecgId can be NULL, while
 * position and isClose are NOT NULL. The id stays null until insert, when updateKeyAfterInsert
 * stores the row id SQLite assigned.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_RECORD" (written by hand in the form greenDAO's generator gives).
 */
public class EcgRecordDao extends AbstractDao<EcgRecord, Long> {

    public static final String TABLENAME = "ECG_RECORD";

    /** Properties of entity EcgRecord. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EcgId = new Property(1, String.class, "ecgId", false, "ECG_ID");
        public final static Property Position = new Property(2, long.class, "position", false, "POSITION");
        /**
         * isClose is a boolean held in an INTEGER column as 1 or 0.
         */
        public final static Property IsClose = new Property(3, boolean.class, "isClose", false, "IS_CLOSE");
    }

    public EcgRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement gains IF NOT EXISTS, so the call does nothing when
     * ECG_RECORD already exists; with false it fails in that case.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"ECG_ID\" TEXT," +
                "\"POSITION\" INTEGER NOT NULL ," +
                "\"IS_CLOSE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_RECORD\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgRecord entity) {
        // Clearing first keeps a null id or ecgId from inheriting the previous binding on this
        // reused statement, and a null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.ecgId != null) {
            stmt.bindString(2, entity.ecgId);
        }
        stmt.bindLong(3, entity.position);
        // true is bound as 1 and false as 0, the form that readEntity turns back into a boolean
        // with != 0.
        stmt.bindLong(4, entity.isClose ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public EcgRecord readEntity(Cursor cursor, int offset) {
        EcgRecord entity = new EcgRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EcgRecord entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        // offset is the first cursor column of this entity, so with offset 0 ecgId is column 1 and
        // isClose column 3.
        entity.ecgId = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.position = cursor.getLong(offset + 2);
        // Any non-zero stored value reads as true, so a stored 2 still gives isClose == true.
        entity.isClose = cursor.getShort(offset + 3) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(EcgRecord entity, long rowId) {
        // Stores the new row id on the entity so later updates hit the same row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(EcgRecord entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(EcgRecord entity) {
        // greenDAO's save() uses this to choose update when id is set and insert when it is null.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
