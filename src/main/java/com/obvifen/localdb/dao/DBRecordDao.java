/*
 * Maps DBRecord entities to the DBRECORD table for greenDAO, with a nullable auto-increment _id
 * and four NOT NULL columns. bindValues and readEntity keep one order: property n is bind index n
 * + 1 and cursor column offset + n. The uploaded flag is stored as 1 or 0 and read back as
 * nonzero. updateKeyAfterInsert stores the generated row id in the entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBRECORD" (written by hand in the form greenDAO's generator gives).
 */
public class DBRecordDao extends AbstractDao<DBRecord, Long> {

    public static final String TABLENAME = "DBRECORD";

    /** Properties of entity DBRecord. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinals 1 to 4 are the bind indexes minus one and the cursor offsets from the key
         * column.
         */
        public final static Property EcgId = new Property(1, long.class, "ecgId", false, "ECG_ID");
        public final static Property InitOffset = new Property(2, long.class, "initOffset", false, "INIT_OFFSET");
        public final static Property Uploaded = new Property(3, boolean.class, "uploaded", false, "UPLOADED");
        public final static Property UserId = new Property(4, long.class, "userId", false, "USER_ID");
    }

    public DBRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column apart from _id is NOT NULL, because each is backed by a primitive field.
        db.execSQL("CREATE TABLE " + constraint + "\"DBRECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"ECG_ID\" INTEGER NOT NULL ," +
                "\"INIT_OFFSET\" INTEGER NOT NULL ," +
                "\"UPLOADED\" INTEGER NOT NULL ," +
                "\"USER_ID\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBRECORD\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBRecord entity) {
        // Clears the last bindings, so a null id is inserted as NULL and AUTOINCREMENT assigns the
        // key.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        stmt.bindLong(2, entity.ecgId);
        stmt.bindLong(3, entity.initOffset);
        // The boolean is stored as 1 for true and 0 for false.
        stmt.bindLong(4, entity.uploaded ? 1L : 0L);
        stmt.bindLong(5, entity.userId);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBRecord readEntity(Cursor cursor, int offset) {
        DBRecord entity = new DBRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBRecord entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.ecgId = cursor.getLong(offset + 1);
        entity.initOffset = cursor.getLong(offset + 2);
        // Any nonzero value reads as true, so a stored 2 would also mean uploaded.
        entity.uploaded = cursor.getShort(offset + 3) != 0;
        entity.userId = cursor.getLong(offset + 4);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBRecord entity, long rowId) {
        // Writes the new row id into the entity after insert.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBRecord entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(DBRecord entity) {
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite existing rows.
        return true;
    }
}
