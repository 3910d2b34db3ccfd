/*
 * Wraps one entity class and the shared helper so callers can ask for that entity's ORMLite dao
 * without passing the class each time.
 */
package com.aldezo.selfpay.db;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Hands out the ORMLite dao of one entity class from the shared DatabaseHelper.
 */
public class DaoUtils<T> {

	private DatabaseHelper<?> helper;
	private Class<T> clazz;

	public DaoUtils(DatabaseHelper<?> helper, Class<T> clazz) {
		this.helper = helper;
		this.clazz = clazz;
	}

	/**
	 * Every call asks the helper again; the key type is fixed at Integer.
	 */
	public Dao<T, Integer> getDao() throws SQLException {
		return helper.getDao(clazz);
	}
}
