/*
 * Singleton repository for charge schemes, stored through one ORMLite DAO with any SQLException
 * caught and printed. Besides counting, listing, inserting and clearing, it selects the schemes of
 * one garage. It returns either all of them in descending id order or only those filtered by car
 * type, charge type and state.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.ChargeScheme;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ChargeSchemeRepo {

	public static final String TAG = "ChargeSchemeRepo";
	private static ChargeSchemeRepo instance = null;
	Dao<ChargeScheme, Integer> dao;

	public static ChargeSchemeRepo getInstance(){
		if(instance == null){
			instance = new ChargeSchemeRepo();
		}
		return instance;
	}

	private ChargeSchemeRepo() {
		try {
			dao = new DaoUtils<ChargeScheme>(BaseApplication.getDatabaseHelper(), ChargeScheme.class).getDao();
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
	
	/**
	 * carType and chargeType are passed to SQL LIKE as given, so callers must supply any
	 * wildcards. For example, '%2%' matches a stored '1,2,3', while a bare '2' matches only '2'.
	 * garageId and state must match exactly, and all four conditions are joined with AND; null on
	 * query failure.
	 */
	public List<ChargeScheme> findByCarTypeLikeAndChargeTypeLikeAndGarageIdAndState(String carType,String chargeType, long garageId, int state){
		List<ChargeScheme> res = null;
		try {
			res = dao.queryBuilder().where().like("carType",  carType).and().like("chargeType",  chargeType).and().eq("garageId", garageId).and().eq("state", state).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public List<ChargeScheme> findAll(){
		List<ChargeScheme> res = null;
		try {
			res = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void save(ChargeScheme scheme){
		try {
			dao.create(scheme);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save(List<ChargeScheme> list){
		try {
			// Null or empty input is skipped; the list is inserted without an explicit
			// transaction.
			if(list != null && list.size()>0){
				dao.create(list);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<ChargeScheme> findByGarageId(long garageId){
		List<ChargeScheme> res = null;
		try {
			// Sorted by id, highest first; null on query failure.
			res = dao.queryBuilder().orderBy("id", false).where().eq("garageId", garageId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
}
