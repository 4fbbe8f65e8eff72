/*
 * Opens the database through DaoMaster.OpenHelper and replaces how a change of schema version is
 * handled.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.a.a.a.a.b_2;
import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.EcgEventDao;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {

    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("MyOpenHelper", "onUpgrade === oldVersion=" + oldVersion + ",newVersion=" + newVersion);
        // The version pair is logged, then the database goes to b_2.a together with
        // EcgEventDao.class and a callback whose two methods create or drop every table through
        // DaoMaster, passing the existence flags through unchanged.
        b_2.a(db, new b_2.a_2() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, EcgEventDao.class);
    }
}
