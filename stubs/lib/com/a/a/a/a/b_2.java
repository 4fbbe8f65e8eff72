package com.a.a.a.a;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * Stand-in for GreenDaoUpgradeHelper's MigrationHelper (com.github.yuweiguocn.library.greendao,
 * imported under its obfuscated name; no registry serves it): a(...) = migrate, a_2 =
 * ReCreateAllTableListener. Unlike the library it keeps no rows: it drops every table and
 * creates them again through the listener.
 */
public class b_2 {

    public interface a_2 {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void a(Database db, a_2 listener, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
    }
}
