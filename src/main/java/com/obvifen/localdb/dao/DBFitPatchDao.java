/*
 * Maps DBFitPatch entities to the DBFIT_PATCH table for greenDAO. Properties gives each column's
 * ordinal, Java type, field name and column name. createTable and dropTable issue the DDL,
 * bindValues fills an insert or update statement, and readEntity fills an entity from a cursor
 * row. The positions must stay in step: property ordinal n is bind index n + 1 and cursor column
 * offset + n. An entity whose id is null gets its key from AUTOINCREMENT, and updateKeyAfterInsert
 * writes that key back.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBFitPatch;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBFIT_PATCH" (written by hand in the form greenDAO's generator gives).
 */
public class DBFitPatchDao extends AbstractDao<DBFitPatch, Long> {

    /**
     * Must match the table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "DBFIT_PATCH";

    /** Properties of entity DBFitPatch. Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        /**
         * The first argument is the column position; Id is the primary key and maps to the _id
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceName = new Property(1, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceAdress = new Property(2, String.class, "deviceAdress", false, "DEVICE_ADRESS");
        public final static Property SerialNumber = new Property(3, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property Model = new Property(4, String.class, "model", false, "MODEL");
        public final static Property FirmwareVersion = new Property(5, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        /**
         * Columns backed by primitive fields are declared NOT NULL, since those fields are always
         * bound.
         */
        public final static Property EcgType = new Property(6, int.class, "ecgType", false, "ECG_TYPE");
        public final static Property EcgResolution = new Property(7, int.class, "ecgResolution", false, "ECG_RESOLUTION");
        public final static Property EcgSampeRate = new Property(8, int.class, "ecgSampeRate", false, "ECG_SAMPE_RATE");
        /**
         * A byte stored as INTEGER: bindLong sign-extends it, and readEntity reads a short and
         * casts it back, so -3 round-trips as -3.
         */
        public final static Property EcgFilterStrength = new Property(9, byte.class, "ecgFilterStrength", false, "ECG_FILTER_STRENGTH");
        public final static Property EcgPACEState = new Property(10, int.class, "ecgPACEState", false, "ECG_PACESTATE");
        public final static Property UsedTime = new Property(11, long.class, "usedTime", false, "USED_TIME");
    }

    public DBFitPatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets the create run on an existing database without an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBFIT_PATCH\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"DEVICE_NAME\" TEXT," +
                "\"DEVICE_ADRESS\" TEXT," +
                "\"SERIAL_NUMBER\" TEXT," +
                "\"MODEL\" TEXT," +
                "\"FIRMWARE_VERSION\" TEXT," +
                "\"ECG_TYPE\" INTEGER NOT NULL ," +
                "\"ECG_RESOLUTION\" INTEGER NOT NULL ," +
                "\"ECG_SAMPE_RATE\" INTEGER NOT NULL ," +
                "\"ECG_FILTER_STRENGTH\" INTEGER NOT NULL ," +
                "\"ECG_PACESTATE\" INTEGER NOT NULL ," +
                "\"USED_TIME\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBFIT_PATCH\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBFitPatch entity) {
        // Clears the previous bindings, so a null id or string left unbound here becomes NULL
        // instead of a value from an earlier entity.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.deviceName != null) {
            stmt.bindString(2, entity.deviceName);
        }
        if (entity.deviceAdress != null) {
            stmt.bindString(3, entity.deviceAdress);
        }
        if (entity.serialNumber != null) {
            stmt.bindString(4, entity.serialNumber);
        }
        if (entity.model != null) {
            stmt.bindString(5, entity.model);
        }
        if (entity.firmwareVersion != null) {
            stmt.bindString(6, entity.firmwareVersion);
        }
        // Primitive fields are bound every time, matching their NOT NULL columns.
        stmt.bindLong(7, entity.ecgType);
        stmt.bindLong(8, entity.ecgResolution);
        stmt.bindLong(9, entity.ecgSampeRate);
        stmt.bindLong(10, entity.ecgFilterStrength);
        stmt.bindLong(11, entity.ecgPACEState);
        stmt.bindLong(12, entity.usedTime);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBFitPatch entity) {
        // Wraps the platform statement so both overloads share the one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A null key column gives null, which means the row has no id.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBFitPatch readEntity(Cursor cursor, int offset) {
        DBFitPatch entity = new DBFitPatch();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBFitPatch entity, int offset) {
        // The order of reads mirrors the order of bindings; column offset + n holds property n.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.deviceName = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.deviceAdress = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.serialNumber = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.model = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.firmwareVersion = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.ecgType = cursor.getInt(offset + 6);
        entity.ecgResolution = cursor.getInt(offset + 7);
        entity.ecgSampeRate = cursor.getInt(offset + 8);
        // A stored value outside the byte range is truncated by the cast; for example, 300 comes
        // back as 44.
        entity.ecgFilterStrength = (byte) cursor.getShort(offset + 9);
        entity.ecgPACEState = cursor.getInt(offset + 10);
        entity.usedTime = cursor.getLong(offset + 11);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBFitPatch entity, long rowId) {
        // Puts the row id that SQLite assigned into the entity, so the object now carries its key.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBFitPatch entity) {
        // Returns null for a null entity, whereas hasKey dereferences its argument.
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(DBFitPatch entity) {
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows existing rows to be updated through this DAO.
        return true;
    }
}
