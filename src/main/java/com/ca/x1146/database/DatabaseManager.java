/*
 * Shares one SQLiteDatabase among callers through a static singleton, and initializeInstance must
 * run before getInstance or getInstance throws. Callers pair each openDatabase with a
 * closeDatabase: mOpenCounter decides when the helper's writable database is fetched and when it
 * is closed.
 */
package com.ca.x1146.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared database connection, counted: the first openDatabase opens it and the last
 * closeDatabase closes it. A new helper is taken only while no connection is open.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter = 0;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		synchronized (instance) {
			// A new helper passed in while a connection is open is ignored, which keeps the open
			// database matched to the helper that created it.
			if (instance.mOpenCounter == 0) {
				instance.mDatabaseHelper = helper;
			}
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		// Only the first of several nested opens calls getWritableDatabase. Later opens return the
		// same object.
		if (mOpenCounter == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
