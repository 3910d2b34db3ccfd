/*
 * Wraps a shared ORMLite Dao for Holiday rows so callers can count, list, look up by date, insert
 * and clear them without handling SQLException. The single instance is created on the first
 * getInstance call from the application's database helper. Failed queries print a stack trace and
 * yield 0 or null instead of throwing.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.Holiday;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class HolidayRepo {
    public static final String TAG = "HolidayRepo";
    private static HolidayRepo instance;
    Dao<Holiday, Integer> dao;

    public static HolidayRepo getInstance() {
        if (instance == null) {
            instance = new HolidayRepo();
        }
        return instance;
    }


    private HolidayRepo() {
        try {
            dao = new DaoUtils<>(BaseApplication.getDatabaseHelper(), Holiday.class).getDao();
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

    public List<Holiday> findByDate(String date) {
        List<Holiday> holidays = null;
        try {
            // date is compared as a string with the date column, so the caller's text must equal
            // the stored value character for character; an empty list means no holiday, null means
            // the query failed.
            holidays = dao.queryBuilder().where().eq("date", date).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return holidays;
    }

    public List<Holiday> findAll() {
        List<Holiday> holidays = null;

        try {
            holidays = dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return holidays;
    }

    public void save(Holiday holiday) {
        try {
            dao.create(holiday);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(List<Holiday> holidays) {
        try {
            // Null or empty lists are skipped, so create(Collection) is reached only with rows to
            // insert.
            if (holidays != null && holidays.size() > 0) {
                dao.create(holidays);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
