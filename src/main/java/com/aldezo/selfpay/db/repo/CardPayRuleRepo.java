/*
 * Singleton repository over stored card payment rules, built like the other repositories here. It
 * uses one ORMLite DAO from the application's database helper and catches and prints each
 * SQLException. Callers can count, list, insert one or many, and clear the table.
 */
package com.aldezo.selfpay.db.repo;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.DaoUtils;
import com.aldezo.selfpay.db.entity.CardPayRule;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CardPayRuleRepo {

	public static final String TAG = "CardPayRuleRepo";
	private static CardPayRuleRepo instance = null;
	Dao<CardPayRule, Integer> dao;

	public static CardPayRuleRepo getInstance(){
		if(instance == null){
			instance = new CardPayRuleRepo();
		}
		return instance;
	}

	private CardPayRuleRepo() {
		try {
			dao = new DaoUtils<CardPayRule>(BaseApplication.getDatabaseHelper(), CardPayRule.class).getDao();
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
	
	public List<CardPayRule> findAll(){
		List<CardPayRule> res = null;
		try {
			res = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void save(CardPayRule rule){
		try {
			dao.create(rule);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the list save in ApsAdvertisingRepo, the rows are inserted without an explicit
	 * transaction.
	 */
	public void save(List<CardPayRule> data){
		try {
			// Null or empty input is ignored.
			if(data != null && data.size() > 0){
				dao.create(data);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
