/*
 * Gives the app one shared access point to the stored advertising rows, letting callers count,
 * list, insert and clear them. The singleton builds its ORMLite DAO once from the application's
 * database helper, and all methods go through that DAO. Database errors are caught and printed
 * rather than thrown, so callers see 0, null or no change instead of an exception.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.util.Logcat;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ApsAdvertisingRepo {

	public static final String TAG = "ApsAdvertisingRepo";
	private static ApsAdvertisingRepo instance = null;
	Dao<ApsAdvertising, Integer> dao;

	/**
	 * Creates the repository on the first call and returns that same instance on later calls.
	 */
	public static ApsAdvertisingRepo getInstance(){
		if(instance == null){
			instance = new ApsAdvertisingRepo();
		}
		return instance;
	}

	private ApsAdvertisingRepo() {
		try {
			// If the DAO cannot be obtained, the exception is only printed and dao stays null.
			dao = new DaoUtils<ApsAdvertising>(BaseApplication.getDatabaseHelper(), ApsAdvertising.class).getDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception yields 0, so 0 means either an empty table or a failed count.
	 */
	public long count(){
		try {
			return dao.queryBuilder().countOf();
		} catch (Exception e) {
			return 0;
		}
	}
	
	public void deleteAll(){
		try {
			// Loads every row first and then deletes those objects, so the table is cleared in two
			// round trips.
			dao.delete(dao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	public List<ApsAdvertising> findAll(){
		List<ApsAdvertising> res = null;
		try {
			res = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	public void save(ApsAdvertising data){
		try {
			dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save(final List<ApsAdvertising> items){
		try {
			// A null or empty list is skipped, so no transaction is opened.
			if(items != null && items.size() > 0){
				// insert the whole list in one transaction
				TransactionManager.callInTransaction(BaseApplication.getDatabaseHelper().getConnectionSource(),
						new Callable<Void>(){
							@Override
							public Void call() throws Exception {
								dao.create(items);
								return null;
							}
						}
				);
			}
		} catch (SQLException e) {
			Logcat.sendLog("adtest", "error on save adlist "+e.getMessage());
			e.printStackTrace();
		}
	}
}
