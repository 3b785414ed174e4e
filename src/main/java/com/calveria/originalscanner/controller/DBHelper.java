/*
 * Owns one lazily created greenDAO session on the database "hbt.db" and exposes record queries,
 * inserts, deletes and a state update through its RecordDao. Four of the six list queries sort by
 * Time, newest first. All of them except queryRecordsByTime turn a null result into an empty list.
 * Each query logs the size of its result.
 */
package com.calveria.originalscanner.controller;

import android.database.sqlite.SQLiteDatabase;

import com.calveria.originalscanner.MyApplication;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.greendao.DaoMaster;
import com.calveria.originalscanner.greendao.DaoSession;
import com.calveria.originalscanner.greendao.RecordDao;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: dao_master的辅助类,Helper,单例模式,调用时请用getInstance()相关方法获得对象
 */
public class DBHelper {

    private static final String TAG = "Main_" + DBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "hbt.db";

    private static DBHelper helper = null;

    private final RecordDao recordDao;

    private DBHelper() {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises,
        // so stored records do not survive such an upgrade.
        DaoMaster.DevOpenHelper daoHelper = new DaoMaster.DevOpenHelper(MyApplication.get(), DATABASE_NAME, null);
        // The database is opened inside the constructor, so the first getInstance call does disk
        // I/O on whatever thread calls it.
        SQLiteDatabase db = daoHelper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        recordDao = daoSession.getRecordDao();
    }

    //Tip: 为了防止同时创建多个Helper实例 请用单例模式调用此类
    public static DBHelper getInstance() {
        if (helper == null) {
            helper = new DBHelper();
        }
        return helper;
    }

    public void insertRecord(Record model) {
        // Records whose primary key already exists are overwritten. MainController uses the scan
        // time as the id, so two scans in the same millisecond keep only the later one.
        recordDao.insertOrReplace(model);
        L.e(TAG, "insertRecord: " + model.toString());
    }


    public List<Record> queryRecords() {
        List<Record> recordList = recordDao.queryBuilder()
                .orderDesc(RecordDao.Properties.Time)
                .list();
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        L.e(TAG,"queryRecords: size="+recordList.size());
        return recordList;
    }

    public List<Record> queryRecordByCode(String code) {
        List<Record> recordList = recordDao.queryBuilder()
                .where(RecordDao.Properties.Code.like("%" + code + "%"))
                .orderDesc(RecordDao.Properties.Time)
                .list();
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        L.e(TAG, "queryRecordByCode: size="+recordList.size());
        return recordList;
    }

    public List<Record> queryRecordNotCommitSuccess() {
        List<Record> recordList = recordDao.queryBuilder()
                .where(RecordDao.Properties.State.like("%已拍照%"))
                .where(RecordDao.Properties.Time.gt(DateTimeUtil.getTodayStartTime()))
                .orderDesc(RecordDao.Properties.Time)
                .list();
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        L.e(TAG, "queryRecordNotCommitSuccess: " + "size=" + recordList.size());
        return recordList;
    }

    /**
     * 查询时间戳之前的扫描记录
     * @param time 查询的时间戳
     */
    public List<Record> queryBeforeRecordByTime(long time) {
        List<Record> recordList = recordDao.queryBuilder()
                .where(RecordDao.Properties.Time.lt(time))
                .list();
        if (recordList == null)
            recordList = new ArrayList<>();
        L.e(TAG, "queryBeforeRecordByTime: size=" + recordList.size());
        return recordList;
    }

    /**
     * 查询时间戳之后的扫描记录
     * @param oldestTime 查询所有大于此时间戳的扫描记录
     */
    public List<Record> queryAfterRecordByTime(long oldestTime) {
        List<Record> recordList = recordDao.queryBuilder()
                .where(RecordDao.Properties.Time.gt(oldestTime))
                .list();
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        L.e(TAG, "queryAfterRecordByTime: size=" + recordList.size());
        return recordList;
    }

    /**
     * 删除指定记录
     */
    public void delRecord(Record record) {
        recordDao.delete(record);
    }

    /**
     * 删除列表中的所有记录
     */
    public boolean delRecordByTime(List<Record> recordList) {
        L.e(TAG, "delRecordByTime: size=" + recordList.size());
        boolean isSuccess = false;
        // Returns true only for a non-empty list. Rows are deleted one by one, so a failure
        // partway through leaves the earlier rows already deleted.
        if (recordList != null && recordList.size() > 0) {
            for (Record record : recordList) {
                recordDao.delete(record);
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    public boolean updateRecordState(String code, String state) {
        boolean isSuccess = false;
        List<Record> recordList = queryRecordByCode(code);
        // The state changes only when the substring query finds exactly one row. If codes "12" and
        // "123" both exist, updating "12" finds two rows, nothing changes, and false is returned.
        if (recordList.size() == 1) {
            Record record = recordList.get(0);
            record.setState(state);
            recordDao.update(record);
            isSuccess = true;
            // This second query only feeds the log line below.
            recordList = queryRecordByCode(code);
            L.e(TAG, recordList.get(0).toString());
        }
        return isSuccess;
    }

    public List<Record> queryRecordsByTime(long startTime, long endTime) {
        List<Record> recordList = recordDao.queryBuilder()
                .where(RecordDao.Properties.Time.between(startTime, endTime))
                .orderDesc(RecordDao.Properties.Time)
                .list();
        L.e(TAG, "queryRecordsByTime: size="+recordList.size());
        return recordList;
    }
}
