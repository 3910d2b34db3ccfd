/*
 * Keeps one lazily created ORMLite Dao for Passage rows and offers counting, listing, inserting,
 * clearing and a lookup by the code column. Each SQLException is printed and turned into a null, 0
 * or no-op result. A failed findByCode therefore looks the same to the caller as a code that is
 * not stored.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.Passage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class PassageRepo {
    public static final String TAG = "PassageRepo";
    private static PassageRepo instance;
    Dao<Passage, Integer> dao;

    public static PassageRepo getInstance() {
        if (instance == null) {
            instance = new PassageRepo();
        }
        return instance;
    }


    private PassageRepo() {
        try {
            dao = new DaoUtils<>(BaseApplication.getDatabaseHelper(), Passage.class).getDao();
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
            // The delete covers only the rows that existed when queryForAll ran.
            dao.delete(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Passage findByCode(int code) {
        try {
            // When several rows share a code only the first is returned, and since no order is
            // set, which one comes first is not fixed.
            List<Passage> list = dao.queryBuilder().where().eq("code", code).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<Passage> findAll() {
        List<Passage> passages = null;

        try {
            passages = dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return passages;
    }

    public void save(Passage passages) {
        try {
            dao.create(passages);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(List<Passage> passages) {
        try {
            if (passages != null && passages.size() > 0) {
                dao.create(passages);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
