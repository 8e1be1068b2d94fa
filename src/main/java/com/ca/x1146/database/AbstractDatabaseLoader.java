/*
 * Runs batches of screenshot database operations off the UI thread as an AsyncTask. A static table
 * maps each long operation code to a public DatabaseStructure method found by reflection.
 * doInBackground looks up each DatabaseOperation's code and invokes that method with the
 * operation's parameters. The constructor opens the database, onPreExecute calls the receiver's
 * onStart, and onPostExecute closes the database before passing the collected results to
 * onResponseReceived.
 */
package com.ca.x1146.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.ca.x1146.models.Screenshot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AbstractDatabaseLoader extends AsyncTask<DatabaseOperation, Void, List> {

	/**
	 * These are the keys into bddMethods; a DatabaseOperation's what value must be one of them to
	 * be dispatched.
	 */
	public static final long BDD_INSERT_SCREENSHOT = 1;
	public static final long BDD_GET_ALL_SCREENSHOTS = 6;
	public static final long BDD_GET_ALL_SCREENSHOTS_ORDRERBY_DATE = 7;
	public static final long BDD_DELETE_ALL_SCREENSHOT = 9;
	public static final long BDD_UPDATE_SCREENSHOT_COMMENT = 4;
	public static final long BDD_UPDATE_SCREENSHOT = 5;
	public static final long BDD_DELETE_SCREENSHOT = 8;
	public static final long BDD_GET_SCREENSHOT_WITH_NAME = 2;
	public static final long BDD_GET_SCREENSHOT_WITH_IMAGE_PATH = 3;

	private static final String TAG = AbstractDatabaseLoader.class.getSimpleName();

	private static LongSparseArray<Method> bddMethods = new LongSparseArray<Method>();
	private DatabaseManager mDatabaseManager;
	private DatabaseStructure mDatabaseStructure;
	private Context mContext;
	private ResponseReceiver mReceiver;

	static {

		// Each getMethod lookup must name the exact parameter types. If one fails, the exception
		// ends the block and the codes after it stay unmapped.
		try {

			// This lookup matches the one-argument instance overload; the static overload that
			// also takes an SQLiteDatabase is not reachable through this table.
			bddMethods.put(BDD_INSERT_SCREENSHOT,
					DatabaseStructure.class.getMethod("BDD_InsertScreenshot",
							Screenshot.class));

			bddMethods.put(BDD_GET_ALL_SCREENSHOTS,
					DatabaseStructure.class.getMethod("BDD_GetAllScreenshots"));

			bddMethods.put(BDD_GET_ALL_SCREENSHOTS_ORDRERBY_DATE,
					DatabaseStructure.class
							.getMethod("BDD_GetAllScreenshotOrdredByDate"));

			bddMethods.put(BDD_DELETE_ALL_SCREENSHOT,
					DatabaseStructure.class
							.getMethod("BDD_RemoveAllScreenshots"));

			bddMethods.put(BDD_UPDATE_SCREENSHOT_COMMENT,
					DatabaseStructure.class
							.getMethod("BDD_UpdateScreenshotComment", String.class, String.class));

			bddMethods.put(BDD_UPDATE_SCREENSHOT,
					DatabaseStructure.class
							.getMethod("BDD_UpdateScreenshot", Screenshot.class));

			bddMethods.put(BDD_DELETE_SCREENSHOT,
					DatabaseStructure.class
							.getMethod("BDD_DeleteScreenShot", String.class));

			bddMethods.put(BDD_GET_SCREENSHOT_WITH_NAME,
					DatabaseStructure.class
							.getMethod("BDD_GetScreenshotWithName", String.class));

			bddMethods.put(BDD_GET_SCREENSHOT_WITH_IMAGE_PATH,
					DatabaseStructure.class
							.getMethod("BDD_GetScreenshotWithImagePath", String.class));

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public AbstractDatabaseLoader(Context context,
			ResponseReceiver receiver) {

		super();
		mContext = context;
		mReceiver = receiver;

		// Every loader re-initialises the shared DatabaseManager with a helper on the application
		// context, then opens the database that onPostExecute closes.
		DatabaseManager.initializeInstance(new DatabseHelper(
				mContext.getApplicationContext(), null));

		mDatabaseManager = DatabaseManager.getInstance();

		mDatabaseStructure = new DatabaseStructure(
				mDatabaseManager.openDatabase(),
				mContext.getApplicationContext());
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		mReceiver.onStart();
	}

	@Override
	protected List doInBackground(DatabaseOperation... params) {

		List dblist = new ArrayList();

		Log.e("Task", "params " + params.length);

		for (int i = 0; i < params.length; i++) {

			DatabaseOperation op = params[i];
			Log.e("Task", "op " + op);

			try {

				// An unregistered code gives a null Method, and the NullPointerException that
				// invoke then throws is not among the exceptions caught below.
				Method methoToExecute = bddMethods.get(op.getWhat());
				Log.e("Task", "methoToExecute " + methoToExecute);

				// The params array is passed as the varargs array, so its length and types must
				// match the target method; a mismatch raises IllegalArgumentException.
				Object result = methoToExecute.invoke(mDatabaseStructure,
						op.getParams());

				Log.e(TAG, "operation.getWhat " + op.getWhat());
				Log.e(TAG, "operation param " + op.getParams());
				Log.e(TAG, "result " + result);

				// Primitive returns arrive boxed, so an insert yields a Long. Failed operations
				// add nothing, so the list can be shorter than params and its positions need not
				// match the operations.
				dblist.add(result);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		return dblist;
	}

	@Override
	protected void onPostExecute(List list) {
		super.onPostExecute(list);
		// The database opened in the constructor is closed before the receiver sees the results.
		mDatabaseManager.closeDatabase();
		mReceiver.onResponseReceived(list);
	}

	/**
	 * This is a thin wrapper over AsyncTask.execute, so as with execute each loader instance can
	 * run only once.
	 */
	public void doExecute(DatabaseOperation... params) {
		super.execute(params);
	}
}
