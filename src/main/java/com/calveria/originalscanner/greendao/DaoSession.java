/*
 * Builds a greenDAO session that owns one RecordDao, made from the config DaoMaster registered for
 * it. Callers reach the DAO through getRecordDao, and the session also maps Record to that DAO for
 * its generic entity calls.
 */
package com.calveria.originalscanner.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.calveria.originalscanner.model.Record;

// In the form greenDAO 3.3.0 generates; no generator runs in this build.

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig recordDaoConfig;

    private final RecordDao recordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session gets its own identity scope instead of sharing the
        // master's; the scope type chosen in newSession is applied to that copy.
        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);

        recordDao = new RecordDao(recordDaoConfig, this);

        registerDao(Record.class, recordDao);
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

}
