/*
 * Gives the app one shared ORMLite Dao for Garage rows, built from the application's database
 * helper on the first getInstance call. Each method wraps one Dao call and prints any SQLException
 * instead of throwing, returning 0, null or nothing, so callers must handle a null result. Garages
 * can be looked up by id or parentId, listed, counted, inserted singly or as a batch, and cleared.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.Garage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class GarageRepo {
    public static final String TAG = "GarageRepo";
    private static GarageRepo instance;
    Dao<Garage, Integer> dao;

    public static GarageRepo getInstance() {
        if (instance == null) {
            instance = new GarageRepo();
        }
        return instance;
    }


    private GarageRepo() {
        try {
            // If getDao throws, dao stays null; count then still returns 0 because it catches any
            // Exception.
            dao = new DaoUtils<>(BaseApplication.getDatabaseHelper(), Garage.class).getDao();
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
            // Loads every row first, then deletes that whole list in one call.
            dao.delete(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Garage find(long id) {
        try {
            // eq matches the column named id; the first match is returned, and null means either
            // no row or a query error.
            List<Garage> garages = dao.queryBuilder().where().eq("id", id).query();
            if (garages != null && garages.size() > 0) {
                return garages.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<Garage> findByParentId(long pid) {
        List<Garage> garages = null;

        try {
            garages = dao.queryBuilder().where().eq("parentId", pid).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return garages;
    }

    public List<Garage> findAll() {
        List<Garage> garages = null;

        try {
            garages = dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return garages;
    }

    public void save(Garage garage) {
        try {
            dao.create(garage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(List<Garage> garages) {
        try {
            if (garages != null && garages.size() > 0) {
                dao.create(garages);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
