/*
 * Holds the screenshot table's schema and the SQL operations on it: inserts, updates, deletes, and
 * queries that rebuild Screenshot objects from rows. An instance wraps an open SQLiteDatabase
 * handed in by its creator, plus a Context used when image files are deleted along with rows.
 * Delete, bulk remove and the date-ordered query also touch image files through SDCardManager, so
 * database and file state change together. Rows are read back by column position, so the index
 * constants, the column order in the CREATE statement and BDD_ParseScreenShot must stay aligned.
 */
package com.ca.x1146.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.ca.x1146.models.Screenshot;
import com.ca.x1146.utils.SDCardManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseStructure {

	private static final String TAG = DatabaseStructure.class.getSimpleName();

	/**
	 * These are positions in a SELECT * row and follow the column order in
	 * CREATE_TABLE_SCREENSHOT.
	 */
	private static final int NUM_COL_SCREENSHOT_NAME = 0;
	private static final int NUM_COL_COMMENT = 1;
	private static final int NUM_COL_DATE = 2;
	private static final int NUM_COL_IMAGE_PATH = 3;
	private static final int NUM_COL_SERIAL_NUMBER = 4;
	private static final int NUM_COL_BT_NAME = 5;

	private static final String COL_SCREENSHOT_NAME = "ss_name";
	private static final String COL_SCREENSHOT_COMMENT = "ss_comment";
	private static final String COL_SCREENSHOT_DATE = "ss_date";
	private static final String COL_SCREENSHOT_IMAGE_PATH = "ss_image_path";
	private static final String COL_SCREENSHOT_SERIAL_NUMBER = "ss_serial_number";
	private static final String COL_SCREENSHOT_BT_NAME = "ss_bluetooth_name";

	public static final String TABLE_SCREENSHOT = "table_screenshot";
	public static final String SELECT_ALL_SCREENSHOTS = " SELECT * FROM "
			+ TABLE_SCREENSHOT;
	/**
	 * ss_name is the primary key, so names must be unique; ss_date holds epoch milliseconds in a
	 * TEXT column.
	 */
	public static String CREATE_TABLE_SCREENSHOT = "CREATE TABLE "
			+ TABLE_SCREENSHOT + " ("
			+ COL_SCREENSHOT_NAME + " TEXT PRIMARY KEY NOT NULL,"
			+ COL_SCREENSHOT_COMMENT + " TEXT,"
			+ COL_SCREENSHOT_DATE + " TEXT NOT NULL,"
			+ COL_SCREENSHOT_IMAGE_PATH + " TEXT,"
			+ COL_SCREENSHOT_SERIAL_NUMBER + " TEXT,"
			+ COL_SCREENSHOT_BT_NAME + " TEXT"
			+ ");";

	private SQLiteDatabase mDatabase;
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param db
	 * 
	 * @param context
	 */
	public DatabaseStructure(SQLiteDatabase db, Context context) {
		mDatabase = db;
		mContext = context;
	}

	/* **************************************************
	 * 				SCREENSHOTS STATEMENTS
	 * **************************************************/

	/**
	 * Add a new Screenshot to the database
	 * 
	 * @param r
	 *            Screenshot
	 */
	public static long BDD_InsertScreenshot(Screenshot r, SQLiteDatabase db) {

		// Writes only name, comment, date and image path into the given database, leaving serial
		// number and Bluetooth name null. Returns the new row id, or -1 when the insert fails, for
		// example on a duplicate name.
		ContentValues values = new ContentValues();
		values.put(COL_SCREENSHOT_NAME, r.getScreenshotName());
		values.put(COL_SCREENSHOT_COMMENT, r.getComment());
		values.put(COL_SCREENSHOT_DATE, r.getDate().getTime());// Store it in
																// milliseconds
		values.put(COL_SCREENSHOT_IMAGE_PATH, r.getImagepath());

		return db.insert(TABLE_SCREENSHOT, null, values);
	}

	/**
	 * Add a new Screenshot to the database
	 * 
	 * @param r
	 *            Screenshot
	 */
	public long BDD_InsertScreenshot(Screenshot r) {

		// Unlike the static overload, this one fills all six columns and writes to the wrapped
		// database.
		ContentValues values = new ContentValues();
		values.put(COL_SCREENSHOT_NAME, r.getScreenshotName());
		values.put(COL_SCREENSHOT_COMMENT, r.getComment());
		// getTime() gives epoch milliseconds; the TEXT column keeps them as digits, which
		// BDD_ParseScreenShot parses back with Long.parseLong.
		values.put(COL_SCREENSHOT_DATE, r.getDate().getTime());// Store it in
																// milliseconds
		values.put(COL_SCREENSHOT_IMAGE_PATH, r.getImagepath());
		values.put(COL_SCREENSHOT_SERIAL_NUMBER, r.getSerialNumber());
		values.put(COL_SCREENSHOT_BT_NAME, r.getBluetoothName());

		return mDatabase.insert(TABLE_SCREENSHOT, null, values);
	}

	/**
	 * Edit a Screenshot User Comment
	 * 
	 * @param comment
	 * @param imagePath
	 *            image path of the Screenshot
	 */
	public int BDD_UpdateScreenshotComment(String comment, String imagePath) {

		ContentValues values = new ContentValues();
		values.put(COL_SCREENSHOT_COMMENT, comment);

		// Rows are matched by image path rather than by name, so every row that shares the path
		// gets the comment, and the return is the number of rows changed. A null path becomes the
		// text null through String.valueOf.
		return mDatabase.update(TABLE_SCREENSHOT, values, COL_SCREENSHOT_IMAGE_PATH + " = ?",
				new String[] { String.valueOf(imagePath) });
	}

	/**
	 * Update a Screenshot in the database
	 *
	 */
	public int BDD_UpdateScreenshot(Screenshot s) {

		// -1 marks a null argument and is distinct from 0, which means no row had this name.
		if(null == s) return -1;

		ContentValues values = new ContentValues();

		values.put(COL_SCREENSHOT_COMMENT, s.getComment());
		values.put(COL_SCREENSHOT_DATE, s.getDate().getTime());
		values.put(COL_SCREENSHOT_IMAGE_PATH, s.getImagepath());
		values.put(COL_SCREENSHOT_SERIAL_NUMBER, s.getSerialNumber());
		values.put(COL_SCREENSHOT_BT_NAME, s.getBluetoothName());

		// The name is the match key and is never changed here.
		return mDatabase.update(TABLE_SCREENSHOT, values, COL_SCREENSHOT_NAME + " = ?",
				new String[] { String.valueOf(s.getScreenshotName()) });
	}

	/**
	 * Delete a Screenhsot from the database
	 * 
	 * @param name
	 *            Screenshot
	 */
	public int BDD_DeleteScreenShot(String name) {

		// The file removed is rebuilt from the name as DCIM/<name>.png, not read from the row's
		// ss_image_path.
		String imgPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ "/"
				+ name + ".png";

		// The file is removed before the row, and the return value counts only deleted rows.
		SDCardManager.deleteFile(this.mContext, imgPath);

		return mDatabase.delete(TABLE_SCREENSHOT, COL_SCREENSHOT_NAME + " = ?",
				new String[] { String.valueOf(name) });
	}

	/**
	 * Get a Screenshot by its name
	 * 
	 * @return Screenshot, or null if not found
	 */
	public Screenshot BDD_GetScreenshotWithName(String name) {

		// The name is the primary key, so at most one row matches.
		Cursor cursor = mDatabase.query(TABLE_SCREENSHOT, null,
				COL_SCREENSHOT_NAME + " = ?", new String[] { String.valueOf(name) },
				null, null, null);
		Screenshot screenShot;

		if ((cursor != null) && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			screenShot = BDD_ParseScreenShot(cursor);
			cursor.close();

			return screenShot;

		} else {
			Log.e(TAG, "BDD_GetScreenshotWithName : cursor not valid " + cursor);
			if (cursor != null) cursor.close();
		}

		return null;
	}

	/**
	 * Get a Screenshot by its image path
	 * 
	 * @return Screenshot, or null if not found
	 */
	public Screenshot BDD_GetScreenshotWithImagePath(String imgPath) {

		// The image path is not unique; when several rows share it, only the first row the query
		// returns is parsed.
		Cursor cursor = mDatabase.query(TABLE_SCREENSHOT, null,
				COL_SCREENSHOT_IMAGE_PATH + " = ?", new String[] { String.valueOf(imgPath) },
				null, null, null);

		Screenshot screenShot;

		if ((cursor != null) && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			screenShot = BDD_ParseScreenShot(cursor);
			cursor.close();

			return screenShot;

		} else {
			Log.e(TAG, "BDD_GetScreenshotWithImagePath : cursor not valid " + cursor);
			if (cursor != null) cursor.close();
		}

		return null;
	}

	/**
	 * Get a list of all Screenshots ordered by date, newest first,
	 * deleting those whose image file no longer exists
	 * 
	 * @return List<Screenshot>
	 */
	public List<Screenshot> BDD_GetAllScreenshotOrdredByDate() {

		List<Screenshot> screenList = new ArrayList<Screenshot>();

		// Sorting ss_date as TEXT compares digit strings, which matches numeric order only while
		// every millisecond value has the same number of digits.
		Cursor cursor = mDatabase.query(TABLE_SCREENSHOT, null, null, null,
				null, null, COL_SCREENSHOT_DATE + " DESC", null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			do {
				Screenshot s = BDD_ParseScreenShot(cursor);

				// Rows whose image file is missing are deleted while the cursor is still open, so
				// the returned list holds only screenshots whose files exist.
				if (SDCardManager.fileExists(s.getImagepath())) {
					Log.e(TAG, "file exists !!! ");
					screenList.add(s);
				} else {
					Log.e(TAG, "file not exists so delete screenshot !!! ");
					BDD_DeleteScreenShot(s.getScreenshotName());
				}

			} while (cursor.moveToNext());

			cursor.close();

		} else {
			Log.e(TAG, "BDD_GetAllScreenshots : cursor not valid " + cursor);
			if (cursor != null) cursor.close();
		}

		return screenList;
	}

	/**
	 * Get a list of all Screenshots
	 * 
	 * @return List<Screenshot>
	 */
	public List<Screenshot> BDD_GetAllScreenshots() {
		List<Screenshot> screenList = new ArrayList<Screenshot>();
		// This query neither orders rows nor checks files; an empty table gives an empty list.
		Cursor cursor = mDatabase.rawQuery(SELECT_ALL_SCREENSHOTS, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			do {
				screenList.add(BDD_ParseScreenShot(cursor));
			} while (cursor.moveToNext());
			cursor.close();

		} else {
			Log.e(TAG, "BDD_GetAllScreenshots : cursor not valid " + cursor);
			if (cursor != null) cursor.close();
		}

		Log.e(TAG, "GGG BDD_GetAllScreenshots size:" + screenList.size());

		return screenList;
	}

	/**
	 * Remove all Screenshots in the database
	 * @return
	 */
	public int BDD_RemoveAllScreenshots() {

		List<String> screenImgList = new ArrayList<String>();

		// Image paths are collected from every row first, so the files can be deleted before the
		// rows disappear.
		for(Screenshot s : BDD_GetAllScreenshots()) {
			screenImgList.add(s.getImagepath());
		}

		SDCardManager.deleteImages(mContext, screenImgList);

		// A null where clause deletes every row, and the return is how many were removed.
		return mDatabase.delete(TABLE_SCREENSHOT, null, null);
	}

	/**
	 * Parse a screenshot from a cursor
	 * 
	 * @param cursor
	 */
	protected Screenshot BDD_ParseScreenShot(Cursor cursor) {

		Screenshot s = new Screenshot();

		s.setScreenshotName(cursor.getString(NUM_COL_SCREENSHOT_NAME));
		s.setComment(cursor.getString(NUM_COL_COMMENT));
		// The date comes back as text and is parsed as milliseconds; the NOT NULL constraint keeps
		// parseLong from ever receiving null.
		s.setDate(new Date(Long.parseLong(cursor.getString(NUM_COL_DATE))));
		s.setImagepath(cursor.getString(NUM_COL_IMAGE_PATH));
		s.setSerialNumber(cursor.getString(NUM_COL_SERIAL_NUMBER));
		s.setBluetoothName(cursor.getString(NUM_COL_BT_NAME));

		return s;
	}
}
