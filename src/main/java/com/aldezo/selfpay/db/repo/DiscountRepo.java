/*
 * Singleton repository for discounts that counts, lists, inserts and clears rows through one
 * ORMLite DAO, printing any SQLException instead of throwing it. It can also select the discounts
 * of one business by its byte identifier.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.Discount;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DiscountRepo {

	public static final String TAG = "DiscountRepo";
	private static DiscountRepo instance = null;
	Dao<Discount, Integer> dao;

	public static DiscountRepo getInstance(){
		if(instance == null){
			instance = new DiscountRepo();
		}
		return instance;
	}

	private DiscountRepo() {
		try {
			dao = new DaoUtils<Discount>(BaseApplication.getDatabaseHelper(), Discount.class).getDao();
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
	 * Matches businessesID exactly; the byte parameter limits callers to values from -128 to 127,
	 * and the result is null, not an empty list, when the query fails.
	 */
	public List<Discount> findByBusinessesID(byte businessesID){
		List<Discount> list = null;
		try {
			list = dao.queryBuilder().where().eq("businessesID", businessesID).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public List<Discount> findAll(){
		List<Discount> res = null;
		try {
			res = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void save(Discount discount){
		try {
			dao.create(discount);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save(List<Discount> discount){
		try {
			// Null or empty input is skipped, and the list is inserted without an explicit
			// transaction.
			if(discount != null && discount.size() > 0){
				dao.create(discount);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
