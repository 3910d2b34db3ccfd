/*
 * Singleton repository for charge records that reads, inserts, updates and deletes rows through
 * one ORMLite DAO. Besides a capped full listing, several lookups return the single newest row by
 * time that matches an upload state, an extData value, or an external upload state with extData
 * present. It can also fetch a record by id and remove rows older than a cut-off. SQLExceptions
 * are caught and printed, so a failed read shows up as null and a failed write only prints a stack
 * trace.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ChargeRecordRepo {

	public static final String TAG = "ChargeRecordRepo";
	private static ChargeRecordRepo instance = null;
	Dao<ChargeRecord, Integer> dao;

	public static ChargeRecordRepo getInstance(){
		if(instance == null){
			instance = new ChargeRecordRepo();
		}
		return instance;
	}

	private ChargeRecordRepo() {
		try {
			dao = new DaoUtils<ChargeRecord>(BaseApplication.getDatabaseHelper(), ChargeRecord.class).getDao();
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
	
	public List<ChargeRecord> findAll(){
		List<ChargeRecord> res = null;
		try {
			// Newest 1000 rows by time, descending; older rows are left out.
			res = dao.queryBuilder().orderBy("time", false).limit(1000L).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Finds the rows below the cut-off and then deletes those objects, so a row whose time equals
	 * the cut-off is kept.
	 */
	public void deleteBeforeTime(long time){
		try {
			List<ChargeRecord> records = findBeforeTime(time);
			dao.delete(records);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public List<ChargeRecord> findBeforeTime(long time){
		List<ChargeRecord> res = null;
		try {
			// lt is a strict less-than, e.g. cut-off 1000 matches time 999 but not 1000; null on
			// query failure.
			res = dao.queryBuilder().where().lt("time", time).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public ChargeRecord findByUploadState(int state){
		ChargeRecord record = null;
		try {
			// Ordering by time descending with a limit of one returns the most recent record among
			// those with the given state; null when none match or the query fails.
			List<ChargeRecord> list = dao.queryBuilder().orderBy("time", false).limit(1L).where().eq("uploadState", state).query();
			if(list != null && list.size() > 0){
				record = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public ChargeRecord find(long id){
		try {
			// Returns the first row with this id, or null when there is none or the query fails.
			List<ChargeRecord> list = dao.queryBuilder().where().eq("id", id).query();
			if(list != null && list.size() > 0){
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ChargeRecord findByExtData(String extData){
		ChargeRecord record = null;
		try {
			// When several records share an extData value, only the newest by time is returned.
			List<ChargeRecord> list = dao.queryBuilder().orderBy("time", false).limit(1L).where().eq("extData", extData).query();
			if(list != null && list.size() > 0){
				record = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public ChargeRecord findByExtUploadState(int state){
		ChargeRecord record = null;
		try {
			// Rows whose extData is null are excluded even when their extUploadState matches.
			List<ChargeRecord> list = dao.queryBuilder().orderBy("time", false).limit(1L).where().eq("extUploadState", state).and().isNotNull("extData").query();
			if(list != null && list.size() > 0){
				record = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public void save(ChargeRecord record){
		try {
			dao.create(record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void update(ChargeRecord record){
		try {
			// ORMLite updates the row that has this record's id, so the record must have been
			// saved or loaded first.
			dao.update(record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
