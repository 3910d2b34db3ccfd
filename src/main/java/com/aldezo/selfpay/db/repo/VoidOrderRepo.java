/*
 * Keeps one shared ORMLite Dao for VoidOrder rows, used to count, clear, insert and update them
 * and to fetch the newest row with a given statu. Each SQLException is printed and not rethrown,
 * so a failed lookup reads as null.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.VoidOrder;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VoidOrderRepo {
    public static final String TAG = "VoidOrderRepo";
    private static VoidOrderRepo instance;
    Dao<VoidOrder, Integer> dao;

    public static VoidOrderRepo getInstance() {
        if (instance == null) {
            instance = new VoidOrderRepo();
        }
        return instance;
    }


    private VoidOrderRepo() {
        try {
            dao = new DaoUtils<>(BaseApplication.getDatabaseHelper(), VoidOrder.class).getDao();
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

    /**
     * 取指定状态中创建时间最新的一条记录
     */
    public VoidOrder findByStatu(int statu) {
        VoidOrder voidOrder = null;
        try {
            // Sorting createDate descending before limit(1) makes the single returned row the
            // newest one; the limit keeps the database from returning every row with that statu.
            List<VoidOrder> list = dao.queryBuilder().orderBy("createDate", false).limit(1l).where().eq("statu", statu).query();
            if (list != null && list.size() > 0) {
                voidOrder = list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return voidOrder;
    }


    public void save(VoidOrder voidOrder) {
        try {
            dao.create(voidOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void update(VoidOrder voidOrder) {
        try {
            // The stored row is matched by id, so an object returned by findByStatu can be edited
            // and passed straight back here.
            dao.update(voidOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
