package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.ui.component.BaseApplication;

/**
 * Holds the one DaoSession of the app's database, opened on first use (nothing calls an init).
 */
public class DbManager {

    private static final String DB_NAME = "obvifen.db";

    private static DaoSession daoSession;

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            MyOpenHelper helper = new MyOpenHelper(BaseApplication.getInstance(), DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }
}
