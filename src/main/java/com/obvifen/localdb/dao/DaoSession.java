/*
 * Builds one DAO per entity type from greenDAO's per-class DaoConfig map and registers each with
 * the base session, so generic calls that name an entity class, such as insert or load, reach the
 * right DAO. Each DAO gets its own copy of the config with an identity scope of the requested
 * type, so entities cached by this session are not shared with another session built from the same
 * map. All six DAOs are created in the constructor and afterwards are only read through the
 * getters.
 */
package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.localdb.model.EventAlarm;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity, sharing the session's identity scope (written by hand in the form
 * greenDAO's generator gives).
 */
public class DaoSession extends AbstractDaoSession {

    private final EcgRecordDao ecgRecordDao;
    private final EcgEventDao ecgEventDao;
    private final EventAlarmDao eventAlarmDao;
    private final DBFitPatchDao dBFitPatchDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;

    /**
     * daoConfigMap must hold an entry for each of the six DAO classes; for a missing one, get
     * returns null and the clone call in config throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        ecgRecordDao = new EcgRecordDao(config(daoConfigMap, EcgRecordDao.class, type), this);
        ecgEventDao = new EcgEventDao(config(daoConfigMap, EcgEventDao.class, type), this);
        eventAlarmDao = new EventAlarmDao(config(daoConfigMap, EventAlarmDao.class, type), this);
        dBFitPatchDao = new DBFitPatchDao(config(daoConfigMap, DBFitPatchDao.class, type), this);
        dBRecordDao = new DBRecordDao(config(daoConfigMap, DBRecordDao.class, type), this);
        dBStatisticTotalDao = new DBStatisticTotalDao(config(daoConfigMap, DBStatisticTotalDao.class, type), this);

        // Maps each entity class to its DAO in the base session; the session's generic methods
        // that take an entity class look the DAO up in this mapping.
        registerDao(EcgRecord.class, ecgRecordDao);
        registerDao(EcgEvent.class, ecgEventDao);
        registerDao(EventAlarm.class, eventAlarmDao);
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
    }

    /**
     * Clones the shared DaoConfig before calling initIdentityScope, so the identity scope created
     * here belongs to this session alone and the config held in the map stays unchanged.
     */
    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        DaoConfig daoConfig = daoConfigMap.get(daoClass).clone();
        daoConfig.initIdentityScope(type);
        return daoConfig;
    }

    public EcgRecordDao getEcgRecordDao() {
        return ecgRecordDao;
    }

    public EcgEventDao getEcgEventDao() {
        return ecgEventDao;
    }

    public EventAlarmDao getEventAlarmDao() {
        return eventAlarmDao;
    }

    public DBFitPatchDao getDBFitPatchDao() {
        return dBFitPatchDao;
    }

    public DBRecordDao getDBRecordDao() {
        return dBRecordDao;
    }

    public DBStatisticTotalDao getDBStatisticTotalDao() {
        return dBStatisticTotalDao;
    }
}
