/*
 * Maps EventAlarm objects, each holding 23 boolean alarm switches plus an id, to the EVENT_ALARM
 * table for greenDAO's AbstractDao. Every switch is an INTEGER NOT NULL column storing 1 or 0:
 * bindValues writes it and readEntity turns it back into a boolean. Properties ordinal n,
 * createTable column n, bind index n + 1 and cursor offset + n all refer to the same switch, so
 * adding, removing or reordering one means editing all four places in step. DaoSession builds one
 * instance per session from a cloned DaoConfig.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EventAlarm;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT_ALARM" (written by hand in the form greenDAO's generator gives).
 */
public class EventAlarmDao extends AbstractDao<EventAlarm, Long> {

    /**
     * Same name as the quoted identifier in createTable and dropTable.
     */
    public static final String TABLENAME = "EVENT_ALARM";

    /** Properties of entity EventAlarm. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        /**
         * Ordinal 0 is the nullable key in column _id; ordinals 1 to 23 are the switches, in the
         * same order as EventAlarm's fields.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Asys = new Property(1, boolean.class, "asys", false, "ASYS");
        public final static Property Vfvta = new Property(2, boolean.class, "vfvta", false, "VFVTA");
        public final static Property Tac = new Property(3, boolean.class, "tac", false, "TAC");
        public final static Property Brd = new Property(4, boolean.class, "brd", false, "BRD");
        public final static Property Vta = new Property(5, boolean.class, "vta", false, "VTA");
        public final static Property Vbrd = new Property(6, boolean.class, "vbrd", false, "VBRD");
        public final static Property Nsvt = new Property(7, boolean.class, "nsvt", false, "NSVT");
        public final static Property Vrt = new Property(8, boolean.class, "vrt", false, "VRT");
        public final static Property Run = new Property(9, boolean.class, "run", false, "RUN");
        public final static Property Cpt = new Property(10, boolean.class, "cpt", false, "CPT");
        public final static Property Mti = new Property(11, boolean.class, "mti", false, "MTI");
        public final static Property Bgm = new Property(12, boolean.class, "bgm", false, "BGM");
        public final static Property Tgm = new Property(13, boolean.class, "tgm", false, "TGM");
        public final static Property Vpb = new Property(14, boolean.class, "vpb", false, "VPB");
        public final static Property Ireg = new Property(15, boolean.class, "ireg", false, "IREG");
        public final static Property Af = new Property(16, boolean.class, "af", false, "AF");
        public final static Property Pas = new Property(17, boolean.class, "pas", false, "PAS");
        public final static Property Mis = new Property(18, boolean.class, "mis", false, "MIS");
        public final static Property Pns = new Property(19, boolean.class, "pns", false, "PNS");
        public final static Property Pnp = new Property(20, boolean.class, "pnp", false, "PNP");
        public final static Property Pnc = new Property(21, boolean.class, "pnc", false, "PNC");
        public final static Property Stealert = new Property(22, boolean.class, "stealert", false, "STEALERT");
        public final static Property Stdalert = new Property(23, boolean.class, "stdalert", false, "STDALERT");
    }

    public EventAlarmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement is CREATE TABLE IF NOT EXISTS "EVENT_ALARM", so an
     * existing table is kept as it is, even one created with fewer columns; a newly added switch
     * column therefore needs its own schema change on databases that already hold the table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT_ALARM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"ASYS\" INTEGER NOT NULL ," +
                "\"VFVTA\" INTEGER NOT NULL ," +
                "\"TAC\" INTEGER NOT NULL ," +
                "\"BRD\" INTEGER NOT NULL ," +
                "\"VTA\" INTEGER NOT NULL ," +
                "\"VBRD\" INTEGER NOT NULL ," +
                "\"NSVT\" INTEGER NOT NULL ," +
                "\"VRT\" INTEGER NOT NULL ," +
                "\"RUN\" INTEGER NOT NULL ," +
                "\"CPT\" INTEGER NOT NULL ," +
                "\"MTI\" INTEGER NOT NULL ," +
                "\"BGM\" INTEGER NOT NULL ," +
                "\"TGM\" INTEGER NOT NULL ," +
                "\"VPB\" INTEGER NOT NULL ," +
                "\"IREG\" INTEGER NOT NULL ," +
                "\"AF\" INTEGER NOT NULL ," +
                "\"PAS\" INTEGER NOT NULL ," +
                "\"MIS\" INTEGER NOT NULL ," +
                "\"PNS\" INTEGER NOT NULL ," +
                "\"PNP\" INTEGER NOT NULL ," +
                "\"PNC\" INTEGER NOT NULL ," +
                "\"STEALERT\" INTEGER NOT NULL ," +
                "\"STDALERT\" INTEGER NOT NULL );");
    }

    /**
     * With ifExists false the DROP fails when the table is missing.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT_ALARM\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EventAlarm entity) {
        // Clearing first makes a null id bind as NULL, so SQLite assigns a new AUTOINCREMENT key
        // instead of reusing the last id bound on this statement.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // Each switch binds as 1 for true and 0 for false at index ordinal + 1, e.g. asys (ordinal
        // 1) goes to index 2 and stdalert (ordinal 23) to index 24.
        stmt.bindLong(2, entity.asys ? 1L : 0L);
        stmt.bindLong(3, entity.vfvta ? 1L : 0L);
        stmt.bindLong(4, entity.tac ? 1L : 0L);
        stmt.bindLong(5, entity.brd ? 1L : 0L);
        stmt.bindLong(6, entity.vta ? 1L : 0L);
        stmt.bindLong(7, entity.vbrd ? 1L : 0L);
        stmt.bindLong(8, entity.nsvt ? 1L : 0L);
        stmt.bindLong(9, entity.vrt ? 1L : 0L);
        stmt.bindLong(10, entity.run ? 1L : 0L);
        stmt.bindLong(11, entity.cpt ? 1L : 0L);
        stmt.bindLong(12, entity.mti ? 1L : 0L);
        stmt.bindLong(13, entity.bgm ? 1L : 0L);
        stmt.bindLong(14, entity.tgm ? 1L : 0L);
        stmt.bindLong(15, entity.vpb ? 1L : 0L);
        stmt.bindLong(16, entity.ireg ? 1L : 0L);
        stmt.bindLong(17, entity.af ? 1L : 0L);
        stmt.bindLong(18, entity.pas ? 1L : 0L);
        stmt.bindLong(19, entity.mis ? 1L : 0L);
        stmt.bindLong(20, entity.pns ? 1L : 0L);
        stmt.bindLong(21, entity.pnp ? 1L : 0L);
        stmt.bindLong(22, entity.pnc ? 1L : 0L);
        stmt.bindLong(23, entity.stealert ? 1L : 0L);
        stmt.bindLong(24, entity.stdalert ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EventAlarm entity) {
        // Adapts the platform statement to DatabaseStatement so both paths share the binding
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column at offset and returns null for a NULL _id.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public EventAlarm readEntity(Cursor cursor, int offset) {
        EventAlarm entity = new EventAlarm();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EventAlarm entity, int offset) {
        // offset is the cursor column where this entity starts: with offset 0 the key is column 0
        // and stdalert column 23, and with offset 5 they are columns 5 and 28.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        // Any non-zero stored value reads as true, so 1 gives true and 0 gives false; NOT NULL on
        // every switch column means no isNull check is needed.
        entity.asys = cursor.getShort(offset + 1) != 0;
        entity.vfvta = cursor.getShort(offset + 2) != 0;
        entity.tac = cursor.getShort(offset + 3) != 0;
        entity.brd = cursor.getShort(offset + 4) != 0;
        entity.vta = cursor.getShort(offset + 5) != 0;
        entity.vbrd = cursor.getShort(offset + 6) != 0;
        entity.nsvt = cursor.getShort(offset + 7) != 0;
        entity.vrt = cursor.getShort(offset + 8) != 0;
        entity.run = cursor.getShort(offset + 9) != 0;
        entity.cpt = cursor.getShort(offset + 10) != 0;
        entity.mti = cursor.getShort(offset + 11) != 0;
        entity.bgm = cursor.getShort(offset + 12) != 0;
        entity.tgm = cursor.getShort(offset + 13) != 0;
        entity.vpb = cursor.getShort(offset + 14) != 0;
        entity.ireg = cursor.getShort(offset + 15) != 0;
        entity.af = cursor.getShort(offset + 16) != 0;
        entity.pas = cursor.getShort(offset + 17) != 0;
        entity.mis = cursor.getShort(offset + 18) != 0;
        entity.pns = cursor.getShort(offset + 19) != 0;
        entity.pnp = cursor.getShort(offset + 20) != 0;
        entity.pnc = cursor.getShort(offset + 21) != 0;
        entity.stealert = cursor.getShort(offset + 22) != 0;
        entity.stdalert = cursor.getShort(offset + 23) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(EventAlarm entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity so a later update or delete
        // targets that row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(EventAlarm entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(EventAlarm entity) {
        // greenDAO's save() uses this to pick update for an entity with an id and insert for one
        // without.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class overwrite the fields of an existing EventAlarm
        // through readEntity(cursor, entity, offset).
        return true;
    }
}
