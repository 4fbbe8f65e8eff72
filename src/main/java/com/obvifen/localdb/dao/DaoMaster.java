/*
 * Builds greenDAO sessions for the app's database at schema version 1, registering six DAO
 * classes. createAllTables and dropAllTables call each DAO's static DDL in the same order.
 * OpenHelper creates the tables only when the database file is first made, and subclasses decide
 * what happens on an upgrade.
 */
package com.obvifen.localdb.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs (written by hand in the form greenDAO's
 * generator gives).
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both AbstractDaoMaster and DatabaseOpenHelper, so raising it makes the open helper
     * run its upgrade path.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        EcgRecordDao.createTable(db, ifNotExists);
        EcgEventDao.createTable(db, ifNotExists);
        EventAlarmDao.createTable(db, ifNotExists);
        DBFitPatchDao.createTable(db, ifNotExists);
        DBRecordDao.createTable(db, ifNotExists);
        DBStatisticTotalDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        EcgRecordDao.dropTable(db, ifExists);
        EcgEventDao.dropTable(db, ifExists);
        EventAlarmDao.dropTable(db, ifExists);
        DBFitPatchDao.dropTable(db, ifExists);
        DBRecordDao.dropTable(db, ifExists);
        DBStatisticTotalDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DAO configuration in daoConfigMap, which every new session
        // is built from.
        registerDaoClass(EcgRecordDao.class);
        registerDaoClass(EcgEventDao.class);
        registerDaoClass(EventAlarmDao.class);
        registerDaoClass(DBFitPatchDao.class);
        registerDaoClass(DBRecordDao.class);
        registerDaoClass(DBStatisticTotalDao.class);
    }

    public DaoSession newSession() {
        // Session scope makes each session keep an identity cache for its entities.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false gives plain CREATE TABLE, which is enough because onCreate runs only
            // on a new database.
            createAllTables(db, false);
        }
    }
}
