/*
 * Singleton repository for cash operation records that counts, lists, inserts and clears rows
 * through one ORMLite DAO, printing any SQLException instead of throwing it. Unlike a plain full
 * listing, findAll here returns a capped, newest-first slice.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CashOptRecordRepo {

	public static final String TAG = "CashOptRecordRepo";
	private static CashOptRecordRepo instance = null;
	Dao<CashOptRecord, Integer> dao;

	public static CashOptRecordRepo getInstance(){
		if(instance == null){
			instance = new CashOptRecordRepo();
		}
		return instance;
	}

	private CashOptRecordRepo() {
		try {
			dao = new DaoUtils<CashOptRecord>(BaseApplication.getDatabaseHelper(), CashOptRecord.class).getDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public long count(){
		try {
			return dao.queryBuilder().countOf();
		} catch (Exception e) {
			return 0;
		}
	}
	
	public void deleteAll(){
		try {
			dao.delete(dao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public List<CashOptRecord> findAll(){
		List<CashOptRecord> res = null;
		try {
			// Descending by the time column with at most 1000 rows, so with 1500 stored records
			// the oldest 500 are not returned; null on query failure.
			res = dao.queryBuilder().orderBy("time", false).limit(1000L).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void save(CashOptRecord record){
		try {
			dao.create(record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
