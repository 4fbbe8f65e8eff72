/*
 * Maps EcgEvent objects to rows of the ECG_EVENT table for greenDAO's AbstractDao, which calls the
 * bind and read methods during insert, update and query. Column position is the contract that ties
 * the file together: Properties ordinal n, createTable column n, bind index n + 1 and cursor
 * offset + n all name the same field, so all four must change together. The id is a nullable Long
 * that SQLite's AUTOINCREMENT fills on insert and updateKeyAfterInsert writes back. DaoSession
 * builds one instance per session from a cloned DaoConfig.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgEvent;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_EVENT" (written by hand in the form greenDAO's generator gives).
 */
public class EcgEventDao extends AbstractDao<EcgEvent, Long> {

    /**
     * Same name as the quoted identifier used in createTable and dropTable.
     */
    public static final String TABLENAME = "ECG_EVENT";

    /** Properties of entity EcgEvent. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, read from the _id column; a null value means the row has
         * not been inserted yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Recordid = new Property(1, long.class, "recordid", false, "RECORDID");
        public final static Property Initoffset = new Property(2, int.class, "initoffset", false, "INITOFFSET");
        public final static Property Termoffset = new Property(3, int.class, "termoffset", false, "TERMOFFSET");
        public final static Property Editflag = new Property(4, int.class, "editflag", false, "EDITFLAG");
        /**
         * eventtype is the only nullable numeric field: Short.class here, an INTEGER column
         * without NOT NULL, and null-checked on both bind and read.
         */
        public final static Property Eventtype = new Property(5, Short.class, "eventtype", false, "EVENTTYPE");
        public final static Property Avgheartrate = new Property(6, int.class, "avgheartrate", false, "AVGHEARTRATE");
        public final static Property Channeltype = new Property(7, int.class, "channeltype", false, "CHANNELTYPE");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
        public final static Property Count = new Property(9, int.class, "count", false, "COUNT");
        public final static Property Doctorid = new Property(10, String.class, "doctorid", false, "DOCTORID");
        public final static Property Reservedbyte = new Property(11, int.class, "reservedbyte", false, "RESERVEDBYTE");
        public final static Property Stslope = new Property(12, int.class, "stslope", false, "STSLOPE");
        public final static Property Value = new Property(13, int.class, "value", false, "VALUE");
    }

    public EcgEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the SQL begins CREATE TABLE IF NOT EXISTS "ECG_EVENT", so the call
     * does nothing on a database that already has the table; with false it fails if the table
     * exists. Columns for primitive fields carry NOT NULL, while those for Long, Short and String
     * fields do not.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_EVENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"RECORDID\" INTEGER NOT NULL ," +
                "\"INITOFFSET\" INTEGER NOT NULL ," +
                "\"TERMOFFSET\" INTEGER NOT NULL ," +
                "\"EDITFLAG\" INTEGER NOT NULL ," +
                "\"EVENTTYPE\" INTEGER," +
                "\"AVGHEARTRATE\" INTEGER NOT NULL ," +
                "\"CHANNELTYPE\" INTEGER NOT NULL ," +
                "\"COMMENT\" TEXT," +
                "\"COUNT\" INTEGER NOT NULL ," +
                "\"DOCTORID\" TEXT," +
                "\"RESERVEDBYTE\" INTEGER NOT NULL ," +
                "\"STSLOPE\" INTEGER NOT NULL ," +
                "\"VALUE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_EVENT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgEvent entity) {
        // Clearing first means a nullable field skipped below is bound as NULL instead of keeping
        // the value the previous entity left on this reused statement.
        stmt.clearBindings();
        // A null id leaves parameter 1 NULL, so SQLite picks the next AUTOINCREMENT value.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // Bind indexes are 1-based: the field with Properties ordinal n goes to index n + 1, e.g.
        // recordid (ordinal 1) goes to index 2 and value (ordinal 13) to index 14.
        stmt.bindLong(2, entity.recordid);
        stmt.bindLong(3, entity.initoffset);
        stmt.bindLong(4, entity.termoffset);
        stmt.bindLong(5, entity.editflag);
        if (entity.eventtype != null) {
            stmt.bindLong(6, entity.eventtype);
        }
        stmt.bindLong(7, entity.avgheartrate);
        stmt.bindLong(8, entity.channeltype);
        if (entity.comment != null) {
            stmt.bindString(9, entity.comment);
        }
        stmt.bindLong(10, entity.count);
        if (entity.doctorid != null) {
            stmt.bindString(11, entity.doctorid);
        }
        stmt.bindLong(12, entity.reservedbyte);
        stmt.bindLong(13, entity.stslope);
        stmt.bindLong(14, entity.value);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgEvent entity) {
        // Wraps the platform statement so both statement types share the binding code above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, which is where this entity's columns start in the
        // cursor and not necessarily 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public EcgEvent readEntity(Cursor cursor, int offset) {
        EcgEvent entity = new EcgEvent();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EcgEvent entity, int offset) {
        // Cursor columns follow createTable order starting at offset, so offset + n holds the
        // field with Properties ordinal n; the four nullable columns are checked with isNull, and
        // the NOT NULL ones are read directly.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.recordid = cursor.getLong(offset + 1);
        entity.initoffset = cursor.getInt(offset + 2);
        entity.termoffset = cursor.getInt(offset + 3);
        entity.editflag = cursor.getInt(offset + 4);
        entity.eventtype = cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5);
        entity.avgheartrate = cursor.getInt(offset + 6);
        entity.channeltype = cursor.getInt(offset + 7);
        entity.comment = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.count = cursor.getInt(offset + 9);
        entity.doctorid = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        entity.reservedbyte = cursor.getInt(offset + 11);
        entity.stslope = cursor.getInt(offset + 12);
        entity.value = cursor.getInt(offset + 13);
    }

    @Override
    protected final Long updateKeyAfterInsert(EcgEvent entity, long rowId) {
        // Writes the SQLite row id back into the entity so a later update or delete can locate the
        // row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(EcgEvent entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(EcgEvent entity) {
        // greenDAO's save() uses this to pick update for an entity with an id and insert for one
        // without.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refill an existing EcgEvent in place through
        // readEntity(cursor, entity, offset).
        return true;
    }
}
