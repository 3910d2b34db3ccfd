/*
 * Stores RechargeRecord rows through one shared ORMLite Dao and lets callers count, clear, insert,
 * update and list them. The list is capped and sorted newest first by the time column.
 * SQLExceptions are printed and not rethrown, which leaves 0, null or an unchanged table.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RechargeRecordRepo {
    public static final String TAG = "RechargeRecordRepo";
    private static RechargeRecordRepo instance;
    Dao<RechargeRecord, Integer> dao;

    public static RechargeRecordRepo getInstance() {
        if (instance == null) {
            instance = new RechargeRecordRepo();
        }
        return instance;
    }


    private RechargeRecordRepo() {
        try {
            dao = new DaoUtils<>(BaseApplication.getDatabaseHelper(), RechargeRecord.class).getDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public long count() {
        long data = 0;
        try {
            data = dao.queryBuilder().countOf();
        } catch (Exception e) {

        }
        return data;
    }

    public void deleteAll() {
        try {
            dao.delete(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public List<RechargeRecord> findAll() {
        List<RechargeRecord> rechargeRecords = null;

        try {
            // orderBy with false sorts time descending and limit keeps the first 1000, so with
            // 1500 stored records the 500 oldest are left out.
            rechargeRecords = dao.queryBuilder().orderBy("time",false).limit(1000L).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rechargeRecords;
    }

    public void save(RechargeRecord rechargeRecord) {
        try {
            dao.create(rechargeRecord);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(RechargeRecord rechargeRecord) {
        try {
            // update writes the columns of the row whose id matches this object, so the object
            // must already have been saved and carry that id.
            dao.update(rechargeRecord);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
