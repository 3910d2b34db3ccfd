/*
 * Opens the app's SQLite database through ORMLite and makes sure each entity table exists.
 * onCreate and onUpgrade call createTableIfNotExists for the same eleven entity classes. An
 * upgrade from any older version therefore also gains every table added since, and existing rows
 * are not dropped. The only in-place schema change is the payChannel column added to charge_record
 * for stored versions below 3. SQL errors are printed and not rethrown, so opening the database
 * still succeeds.
 */
package com.aldezo.selfpay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.db.entity.CardPayRule;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.ChargeScheme;
import com.aldezo.selfpay.db.entity.Discount;
import com.aldezo.selfpay.db.entity.Garage;
import com.aldezo.selfpay.db.entity.Holiday;
import com.aldezo.selfpay.db.entity.Passage;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.db.entity.VoidOrder;
import com.aldezo.selfpay.util.Logcat;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens aldezo.db through ORMLite. onCreate runs on a fresh install. onUpgrade runs when the
 * stored version is below DATABASE_VERSION.
 */
public class DatabaseHelper<T> extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "aldezo.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs with the stored number passed
	 * as oldVersion; the payChannel step keys off the value 3.
	 */
	public static final int DATABASE_VERSION = 3;

	public DatabaseHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursor.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		Logcat.i("DatabaseHelper", "onCreate");
		try {
			TableUtils.createTableIfNotExists(connectionSource,
                    ApsAdvertising.class);
			TableUtils.createTableIfNotExists(connectionSource,
					ChargeRecord.class);
			TableUtils.createTableIfNotExists(connectionSource,
					RechargeRecord.class);
			TableUtils.createTableIfNotExists(connectionSource,
					ChargeScheme.class);
			TableUtils.createTableIfNotExists(connectionSource, Discount.class);
			TableUtils.createTableIfNotExists(connectionSource, Garage.class);
			TableUtils.createTableIfNotExists(connectionSource, Holiday.class);
			TableUtils.createTableIfNotExists(connectionSource, Passage.class);
            TableUtils.createTableIfNotExists(connectionSource, CardPayRule.class);//延时缴费
            TableUtils.createTableIfNotExists(connectionSource, CashOptRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, VoidOrder.class);
		} catch (SQLException e) {
			// The exception is swallowed, so onCreate returns normally and the version is still
			// recorded; tables not created here are attempted again only when a later version bump
			// runs onUpgrade.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Logcat.i("DatabaseHelper", "onUpgrade");
        try {
            TableUtils.createTableIfNotExists(connectionSource, ApsAdvertising.class);

            // charge_record has to exist before the ALTER below; if it is created here from the
            // current ChargeRecord class it already has payChannel, so the ALTER fails and is
            // caught.
            TableUtils.createTableIfNotExists(connectionSource, ChargeRecord.class);

            // Example: a stored version of 2 runs the ALTER once; after that the stored version is
            // 3 and this block is skipped.
            if(oldVersion < 3) {
                Logcat.i("sqLiteDatabase.onUpgrade", "add charge_record.payChannel column");

                // SQLite has no IF NOT EXISTS for ADD COLUMN; an existing column makes this fail
                try {
                    // DEFAULT -1 fills rows written before the upgrade, while new ChargeRecord
                    // objects carry 0 unless setPayChannel is called.
                    sqLiteDatabase.execSQL("ALTER TABLE charge_record ADD COLUMN payChannel INTEGER DEFAULT -1;");
                } catch (android.database.SQLException e) {
                    e.printStackTrace();
                }
            }

            TableUtils.createTableIfNotExists(connectionSource, RechargeRecord.class);

            TableUtils.createTableIfNotExists(connectionSource, ChargeScheme.class);

            TableUtils.createTableIfNotExists(connectionSource, Discount.class);

            TableUtils.createTableIfNotExists(connectionSource, Garage.class);

            TableUtils.createTableIfNotExists(connectionSource, Holiday.class);

            TableUtils.createTableIfNotExists(connectionSource, Passage.class);

            TableUtils.createTableIfNotExists(connectionSource, CardPayRule.class);

            TableUtils.createTableIfNotExists(connectionSource, CashOptRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, VoidOrder.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

}
