/*
 * Creates and upgrades the alarm.sqlite schema through OrmLite, one table per class in entities,
 * with Alarm as the only one added.
 */
package com.bratezo.alarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;

public class AlarmOpenHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "alarm.sqlite";
	private static final int DB_VERSION = 1;
	/**
	 * Each class here gets a table on create and is dropped and recreated on upgrade.
	 */
	private static final HashSet<Class> entities;
	
	static {
		entities = new HashSet<Class>();
		entities.add(Alarm.class);
	}

	public AlarmOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			for(Class c : entities) {
				TableUtils.createTable(connectionSource, c);
			}
			return;
		} catch (SQLException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		// Reached only when createTable threw: the error is logged and creation fails with an
		// unchecked exception.
		throw new RuntimeException();
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int prevVersion, int newVersion) {
		for(Class c : entities) {
			try {
				// Upgrading discards every stored row: the table is dropped, ignoring errors if it
				// is absent, and then recreated empty.
				TableUtils.dropTable(connectionSource, c, true);
				TableUtils.createTable(connectionSource, c);
			} catch (SQLException e) {
				Log.e(getClass().getName(), e.getMessage());
				throw new RuntimeException();
			}
		}
	}
}
